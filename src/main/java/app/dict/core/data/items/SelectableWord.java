package app.dict.core.data.items;

import app.dict.core.data.model.Favorite;
import app.dict.core.data.model.Word;

/**
 * Head of a word group: the main word and the favorite it is saved into.
 */
public class SelectableWord implements ListItem {
    private Word word;
    private Favorite favorite;

    public SelectableWord(Word word, Favorite favorite) {
        this.word = word;
        this.favorite = favorite;
    }

    public Word getWord() {
        return word;
    }

    public Favorite getFavorite() {
        return favorite;
    }
}
