package app.dict.core.data.items;

/**
 * An entry of a selection list: a word, or the selectable head of a word group.
 */
public interface ListItem {
}
