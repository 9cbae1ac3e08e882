/*
 * Holds one playlist video as five strings, namely title, video id, success rate, watch status and
 * note, set once in the constructor and only read afterwards.
 */
package zalrivel.benimhocam.models;

/**
 * One playlist video; a title of "Load" marks the load-more row.
 */
public class VideoItem {
    private String videoTitle;
    private String videoId;
    private String successRate;
    private String watchStatus;
    private String videoNote;

    /**
     * The arguments are stored as given with no checks, so a null passed here comes back out of
     * the matching getter.
     */
    public VideoItem(String videoTitle, String videoId, String successRate, String watchStatus, String videoNote) {
        this.videoTitle = videoTitle;
        this.videoId = videoId;
        this.successRate = successRate;
        this.watchStatus = watchStatus;
        this.videoNote = videoNote;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getSuccessRate() {
        return successRate;
    }

    public String getWatchStatus() {
        return watchStatus;
    }

    public String getVideoNote() {
        return videoNote;
    }
}
