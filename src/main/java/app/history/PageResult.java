/*
 * Mutable holder for one page of results: an id, a long timestamp, a title and url, a raw list of
 * items, and the page index and size. Every field is public and the setters store values without
 * checks.
 */
package app.history;

import java.util.ArrayList;

public class PageResult {
	public int id;
	public long time;
	
	public String title;
	public String url;
	/**
	 * Raw ArrayList, so the element type is not fixed here and callers must cast each item.
	 */
	public ArrayList items;
	public int pageIndex;
	public int pageSize;
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}
	
	public void setItems(ArrayList items) {
		this.items = items;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList getItems() {
		return items;
	}

	public long getTime() {
		return time;
	}

}
