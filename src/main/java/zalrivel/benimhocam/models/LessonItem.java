package zalrivel.benimhocam.models;

/**
 * One lesson note; a name of "Load" marks the load-more row. The note is kept but never read back.
 */
public class LessonItem {
    private String videoName;
    private String videoLink;
    private String successRate;
    private String readStatus;
    private String note;

    public LessonItem(String videoName, String videoLink, String successRate, String readStatus, String note) {
        this.videoName = videoName;
        this.videoLink = videoLink;
        this.successRate = successRate;
        this.readStatus = readStatus;
        this.note = note;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public String getSuccessRate() {
        return successRate;
    }

    public String getReadStatus() {
        return readStatus;
    }
}
