package zalrivel.benimhocam.models;

/**
 * Immutable value holder for a lesson row; the count is stored exactly as given, without checks.
 */
public class LessonInfo {
    private String title;
    private String subtitle;
    private int count;

    public LessonInfo(String title, String subtitle, int count) {
        this.title = title;
        this.subtitle = subtitle;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCount() {
        return count;
    }
}
