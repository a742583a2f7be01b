/*
 * Holds one player row: an int id, a label, and a position that may be null, which PlayerDao
 * stores as SQL NULL.
 */
package app.history;

public class PlayerRecord {
    public Integer position;
    public int id;
    public String label;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getPosition() {
        return position;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
