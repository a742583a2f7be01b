/*
 * Holds one skip row: an int id, a name, and a time that may be null, which SkipDao writes as SQL
 * NULL.
 */
package app.history;

public class SkipRecord {
    public Integer time;
    public int id;
    public String name;

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getTime() {
        return time;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
