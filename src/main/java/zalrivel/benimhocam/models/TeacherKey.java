package zalrivel.benimhocam.models;

/**
 * Wraps a teacher id as an immutable value; no equals or hashCode is defined, so comparison is by
 * identity.
 */
public class TeacherKey {
    private int teacherId;

    public TeacherKey(int teacherId) {
        this.teacherId = teacherId;
    }

    public int getTeacherId() {
        return this.teacherId;
    }
}
