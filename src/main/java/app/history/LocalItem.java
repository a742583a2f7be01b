/*
 * Holds one row of the local table for LocalDao: its id, name, source and item. The strings start
 * null and id starts at 0 until the setters are called.
 */
package app.history;

public class LocalItem {

    public String item;
    public String source;
    public int id;
    public String name;

    public void setId(int id) {
        this.id = id;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getItem() {
        return item;
    }
}
