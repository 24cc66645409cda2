package app.dict.core.data.model;

/**
 * A word and one translation of it.
 */
public class WordPair {
    private Word first;
    private Word second;

    public WordPair(Word first, Word second) {
        this.first = first;
        this.second = second;
    }

    public Word getFirst() {
        return first;
    }

    public Word getSecond() {
        return second;
    }
}
