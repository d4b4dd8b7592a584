/*
 * Plain mutable holder for a tab's index, title and subtitle; the fields stay 0 and null until
 * their setters are called.
 */
package app.ui;

public class TabItem  {

    int index;
    String title,subtitle;

    public String getSubtitle() {
        return subtitle;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TabItem() {

    }
}
