package app.favorites.db;

import android.content.Context;

import app.dict.core.data.model.Word;

import com.prodict.ptes.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Everyday words of each language, read from the word lists shipped in res/raw, that top up the
 * choices of an exercise.
 */
public class RandomWordSource {
    private static final int[] WORD_LISTS = {R.raw.words_pt, R.raw.words_es};
    private static RandomWordSource instance;
    private final Context context;

    private RandomWordSource(Context context) {
        this.context = context.getApplicationContext();
    }

    public static RandomWordSource getInstance(Context context) {
        if (instance == null) {
            instance = new RandomWordSource(context);
        }
        return instance;
    }

    /**
     * Up to count distinct words of the language, in random order.
     */
    public List<Word> getRandomWords(int langId, int count) {
        List<Word> words = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(WORD_LISTS[langId]), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    words.add(new Word(0, line.trim(), langId, null));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Collections.shuffle(words);
        return words.subList(0, Math.min(count, words.size()));
    }
}
