/*
 * Carries one jump row for JumpDao; time is an Integer so it can be null, matching the null that
 * getTimeByName returns.
 */
package app.history;

public class JumpItem {

    public String name;
    public Integer time;
    public int id;

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTime(Integer time) {
        this.time = time;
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
