/*
 * Holds one search row: its int id and the info text that SearchDao stores and looks up by.
 */
package app.history;

public class SearchRecord {
    public int id;
    public String info;

    public void setInfo(String info) {
        this.info = info;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }
}
