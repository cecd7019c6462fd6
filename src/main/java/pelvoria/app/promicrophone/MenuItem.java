/*
 * Holds a menu entry's integer id and label; the constructor upper-cases the label, but setText
 * stores it unchanged.
 */
package pelvoria.app.promicrophone;

public class MenuItem {
    private int id;
    private String text;

    public MenuItem(int id, String text) {
        this.id = id;
        this.text = text.toUpperCase();
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
