package zalrivel.benimhocam.models;

/**
 * Immutable value holder for a row: a title, a subtitle and the drawable id of its image, stored
 * exactly as given, without checks.
 */
public class LessonInfo {
    private String title;
    private String subtitle;
    private int image;

    public LessonInfo(String title, String subtitle, int image) {
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getImage() {
        return image;
    }
}
