package zalrivel.benimhocam.models;

/**
 * One lesson card: the card image and the lesson's video count, watched count and success rate,
 * all kept as the text they are shown with.
 */
public class CourseItem {
    private int image;
    private String videoCount;
    private String viewCount;
    private String successRate;

    public CourseItem(int image, String videoCount, String viewCount, String successRate) {
        this.image = image;
        this.videoCount = videoCount;
        this.viewCount = viewCount;
        this.successRate = successRate;
    }

    public int getImage() {
        return image;
    }

    public String getVideoCount() {
        return videoCount;
    }

    public String getViewCount() {
        return viewCount;
    }

    public String getSuccessRate() {
        return successRate;
    }
}
