package zalrivel.benimhocam.models;

/**
 * Wraps the drawable id of a teacher image as an immutable value; no equals or hashCode is
 * defined, so comparison is by identity.
 */
public class TeacherKey {
    private int imageId;

    public TeacherKey(int imageId) {
        this.imageId = imageId;
    }

    public int getImageId() {
        return this.imageId;
    }
}
