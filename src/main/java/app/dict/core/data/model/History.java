package app.dict.core.data.model;

/**
 * A looked-up word with the number of times it was looked up.
 */
public class History {
    private int id;
    private String name;
    private int langId;
    private int count;

    public History(int id, String name, int langId, int count) {
        this.id = id;
        this.name = name;
        this.langId = langId;
        this.count = count;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
