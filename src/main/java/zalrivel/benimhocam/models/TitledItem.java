/*
 * Holds a title and subtitle, set once in the constructor with no setters and no null checks.
 */
package zalrivel.benimhocam.models;

public class TitledItem {
    private String title;
    private String subtitle;

    public TitledItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
