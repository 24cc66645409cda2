package app.dict.core.data.model;

/**
 * The order or filter a list is shown in.
 */
public class SortOrder {
    public enum SortKey {
        NAME_DOWN, NAME_UP, DATE_DOWN, DATE_UP, RANDOM, LABEL, POPULARITY_DOWN, LEARN, LEARNED, ERRORS
    }

    private SortKey key;

    public SortOrder(SortKey key) {
        this.key = key;
    }

    public SortKey getKey() {
        return key;
    }
}
