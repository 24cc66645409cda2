package app.dict.core.data.model;

/**
 * A dictionary entry: one translation, by id and name, of the looked-up word.
 */
public class WordEntry {
    private Word word;
    private int id;
    private String name;

    public WordEntry(Word word, int id, String name) {
        this.word = word;
        this.id = id;
        this.name = name;
    }

    public Word getWord() {
        return word;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
