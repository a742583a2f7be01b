/*
 * Plain holder for a flit row: an int id, a name, and nullable Long fromTime and toTime. FlitDao
 * fills these from the columns of the same names and writes them back.
 */
package app.history;

public class Flit {

	public int id;
	public String name;
	public Long fromTime;
	public Long toTime;
	
	public void setFromTime(Long fromTime) {
		this.fromTime = fromTime;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setToTime(Long toTime) {
		this.toTime = toTime;
	}
	
	public Long getToTime() {
		return toTime;
	}
	
	public String getName() {
		return name;
	}
	
	public Long getFromTime() {
		return fromTime;
	}
	
	public int getId() {
		return id;
	}
	
	
}
