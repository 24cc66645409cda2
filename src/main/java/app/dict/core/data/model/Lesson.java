package app.dict.core.data.model;

/**
 * One exercise type of a favorite, with its learned flag.
 */
public class Lesson {
    public enum LessonType {
        WORD_CHOOSE_TRANS, LISTEN, WORD_WRITE_TRANS, LISTEN_CHOOSE, LISTEN_WRITE, WORD_WRITE,
        LISTEN_CHOOSE_TRANS, LISTEN_WRITE_TRANS, LISTEN_REPEAT
    }

    private int id;
    private LessonType type;
    private boolean learned;
    private int favoriteId;

    public Lesson(int id, LessonType type, boolean learned, int favoriteId) {
        this(learned, type, favoriteId);
        this.id = id;
    }

    public Lesson(boolean learned, LessonType type, int favoriteId) {
        this.learned = learned;
        this.type = type;
        this.favoriteId = favoriteId;
    }

    public int getId() {
        return id;
    }

    public LessonType getType() {
        return type;
    }

    public boolean isLearned() {
        return learned;
    }

    public int getFavoriteId() {
        return favoriteId;
    }
}
