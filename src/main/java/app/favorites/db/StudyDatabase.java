/*
 * Stores the study data for favorite word lists in one SQLite database: favorites, their words,
 * the links between a word and its translations, one result row per lesson type for each word,
 * lesson switches, search history and downloaded audio. Callers share one instance through
 * getInstance, and each call tries to start a background pass that fills in audio for words that
 * have none. Adding or importing words starts that pass again. Words are stored as primary entries
 * linked to separate translation rows through word_translation, and the pick methods join words to
 * their result rows to choose the next word to ask. Answers update the result counters and a
 * per-word errorCount score, where 6 marks a word as learned.
 */
package app.favorites.db;

import app.dict.core.data.items.ListItem;
import app.dict.core.data.items.SelectableWord;
import app.dict.core.data.model.Favorite;
import app.dict.core.data.model.History;
import app.dict.core.data.model.Lesson;
import app.dict.core.data.model.Lesson.LessonType;
import app.dict.core.data.model.SortOrder;
import app.dict.core.data.model.Word;
import app.dict.core.data.model.WordEntry;
import app.dict.core.data.model.WordPair;

import dordelin.alldict.com.base.ui.activity.PlayerActivity;
import dordelin.alldict.com.base.util.AppSettings;
import dordelin.alldict.com.base.util.AudioRules;
import dordelin.alldict.com.base.util.TimestampPrefs;
import dordelin.alldict.com.base.util.api.RequestEncoder;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.prodict.ptes.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A single shared instance sits in a static field, so all callers use one open connection. Every
 * query builds its SQL text by concatenating ids and strings into it.
 */
public class StudyDatabase {
    /**
     * Created by the first getInstance call and replaced by reopen.
     */
    private static StudyDatabase instance;
    /**
     * The writable handle is opened once in the constructor and closed by close(). After that this
     * object can't query again, and reopen is needed to get a working instance.
     */
    private SQLiteDatabase db;
    /**
     * Each getInstance call replaces this, so dialogs and string lookups use the context of the
     * most recent caller.
     */
    private Context context;
    /**
     * True while a background audio pass is running, and also forced to true by close() so no new
     * pass starts against a closed database. It is written from worker threads, so it is volatile,
     * and startAudioDownload tests and sets it under the instance lock.
     */
    private volatile boolean syncing = false;

    /**
     * Opens the database through the helper, in the usual SQLiteOpenHelper way. Clearing the sync
     * flag lets getInstance start an audio pass on the new instance.
     */
    private StudyDatabase(Context context) {
        StudyDbHelper dbHelper = new StudyDbHelper(context);
        db = dbHelper.getWritableDatabase();
        this.context = context;
        syncing = false;
    }

    /**
     * Removes a favorite's lesson switches. deleteFavorite calls it.
     */
    private void deleteLessons(int id) {
        String sql = "DELETE FROM lesson where favoriteId =" + id;
        db.execSQL(sql);
    }

    /**
     * Reads the link table in the other direction and returns the words whose translation is the
     * given word. getTranslations falls back to this when a word has no outgoing links, so a
     * translation word shows its primary word as its translation.
     */
    private List<Word> findReverseTranslations(Word selectedWord) {
        List<Word> words = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, name, langId, bookmark FROM word WHERE id IN (" +
                "SELECT idWord FROM word_translation WHERE idTranslation =" + selectedWord.getId() + " )", null);
        // This cursor pattern copes with an empty result: with no rows the cursor is already after
        // the last row, so the loop body never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            words.add(new Word(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3)));
            cursor.moveToNext();
        }
        cursor.close();
        return words;
    }

    /**
     * Deletes every link whose source word belongs to the favorite. It must run before
     * deleteWordsByFavorite, because the subquery finds the links through the favorite's word
     * rows.
     */
    private void deleteTranslationsOfFavorite(int id) {
        String sql = "DELETE FROM word_translation where idWord IN(SELECT id from word where favId =" + id + ")";
        db.execSQL(sql);
    }

    /**
     * Writes only the audio blob and leaves the other columns alone. The background audio thread
     * calls it once for each word it encodes.
     */
    private void saveAudio(Word w) {
        ContentValues values = new ContentValues();
        values.put("audio", w.getAudio());
        db.update("word", values, "id =" + w.getId(), null);
    }

    /**
     * Counts only primary words, so translation rows don't add to a favorite's size. count()
     * yields a single row, so the loop reads it once, and the default of 0 stays only if no row
     * comes back.
     */
    private int countPrimaryWords(int id) {
        Cursor cursor = db.rawQuery("SELECT count(id) FROM word where favId =" + id + " AND isPrimary = 1", null);
        cursor.moveToFirst();
        int count = 0;
        while (!cursor.isAfterLast()) {
            count = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        return count;
    }


    /**
     * Lists favorites in table order. Each one gets its number of primary words from a separate
     * count query.
     */
    public List<Favorite> getFavorites() {
        List<Favorite> favorites = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, name, color, image FROM favorite ", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Favorite favorite = new Favorite(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
            int cnt = countPrimaryWords(favorite.getId());
            favorite.setWordCount(cnt);
            favorites.add(favorite);
            cursor.moveToNext();
        }
        cursor.close();
        return favorites;
    }

    /**
     * Also sets date to the current time, which makes this favorite the one getLatestFavorite
     * returns.
     */
    public void updateFavorite(Favorite selected) {
        ContentValues values = new ContentValues();
        values.put("name", selected.getName());
        values.put("color", selected.getColor());
        values.put("image", selected.getImage());
        values.put("date", System.currentTimeMillis());
        db.update("favorite", values, "id =" + selected.getId(), null);
    }

    /**
     * Builds a new instance with the stored context and places it in the static field. This object
     * and its handle are not touched, so callers must fetch the new instance through getInstance.
     */
    public void reopen() {
        instance = new StudyDatabase(context);
    }

    /**
     * Setting audio to NULL makes the word show up again in getWordsWithoutAudio, so the next
     * audio pass fetches sound for the new name.
     */
    public void updateWord(Word word) {
        ContentValues values = new ContentValues();
        values.put("name", word.getName());
        values.put("transcription", word.getTranscription());
        values.putNull("audio");
        db.update("word", values, "id =" + word.getId(), null);
    }

    /**
     * Returns the id of a primary word in the favorite whose stored name equals the lower-cased
     * name, or -1 if there is none. A name stored with capital letters won't match.
     */
    private int findWordId(Word word, int id) {
        Cursor cursor = db.rawQuery("SELECT id FROM word WHERE favId =" + id + " AND isPrimary = 1 AND name ='" +
                AppSettings.escape(word.getName().toLowerCase()) + "' LIMIT 1", null);
        cursor.moveToFirst();
        int ret = -1;
        while (!cursor.isAfterLast()) {
            ret = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        return ret;
    }

    /**
     * Removes the result rows of every word in the favorite, using the favorite id kept in each
     * result row.
     */
    private void deleteResultsByFavorite(int id) {
        String sql = "DELETE FROM result where idFavorite =" + id;
        db.execSQL(sql);
    }

    /**
     * Matches history on exact name and language. If several rows match, the last one read wins;
     * null means no row matched.
     */
    private History findHistory(Word word) {
        Cursor cursor = db.rawQuery("SELECT id, name, langId, count from history where name = '" +
                AppSettings.escape(word.getName()) + "' AND langId =" + word.getLangId()
                , null);
        cursor.moveToFirst();
        History history = null;
        while (!cursor.isAfterLast()) {
            history = new History(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
            cursor.moveToNext();
        }
        cursor.close();
        return history;
    }

    /**
     * Changes only the bookmark column, which searchWords sorts on for SortKey.LABEL.
     */
    public void updateBookmark(Word selected) {
        ContentValues values = new ContentValues();
        values.put("bookmark", selected.getBookmark());
        db.update("word", values, "id =" + selected.getId(), null);
    }

    /**
     * Stores the enum constant's name as text, and getLessons turns it back with valueOf. Renaming
     * a LessonType constant therefore breaks reading rows that already exist.
     */
    private void insertLesson(Lesson lesson) {
        ContentValues values = new ContentValues();
        values.put("type", lesson.getType().toString());
        values.put("isLearn", lesson.isLearned() ? 1 : 0);
        values.put("favoriteId", lesson.getFavoriteId());
        db.insert("lesson", null, values);
    }

    /**
     * Deletes the translation words linked from the given word, then the links themselves. The
     * order matters: the first statement finds the translation ids through the links that the
     * second statement removes.
     */
    private void deleteTranslations(int id) {
        String sql = "DELETE FROM word where id IN( SELECT idTranslation from word_translation where idWord =" + id + " )";
        db.execSQL(sql);
        sql = "DELETE FROM word_translation where idWord =" + id;
        db.execSQL(sql);
    }

    /**
     * Returns the shared instance. It creates it on first use; otherwise it only swaps in the
     * caller's context. Every call also tries to start an audio pass, unless one is already
     * running or close() has set the flag.
     */
    public static StudyDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new StudyDatabase(context);
        } else {
            instance.context = context;
        }
        if (!instance.syncing) {
            instance.startAudioDownload();
        }
        return instance;
    }

    /**
     * Removes every lesson result of one word.
     */
    private void deleteResultsByWord(int id) {
        String sql = "DELETE FROM result where idWord =" + id;
        db.execSQL(sql);
    }

    /**
     * Chooses which words need audio: every word, or only language 0, or only language 1. The
     * branches are tried in order, so the first one that applies wins. If none applies, the query
     * stays empty and so does the returned list, so no pass starts.
     */
    private List<Word> getWordsWithoutAudio() {
        ArrayList<Word> wordList = new ArrayList<>();
        String sql = "";
        if (AppSettings.isAllLanguages()) {
            sql = "SELECT id, name, langId, bookmark from word where audio IS NULL";
        } else if (AppSettings.isLanguageEnabled(0)) {
            sql = "SELECT id, name, langId, bookmark from word where langId = 0 AND audio IS NULL";
        } else if (AppSettings.isLanguageEnabled(1)) {
            sql = "SELECT id, name, langId, bookmark from word where langId = 1 AND audio IS NULL";
        }
        if (sql.length() > 0) {
            Cursor cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                wordList.add(new Word(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3)));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return wordList;
    }

    /**
     * Returns the favorite with the newest date. With an empty table it creates a default
     * favorite, together with its default lessons, and queries again, so an empty table still
     * yields a favorite.
     */
    public Favorite getLatestFavorite() {
        Cursor cursor = db.rawQuery("SELECT id, name, color, image FROM favorite ORDER BY date DESC Limit 1", null);
        cursor.moveToFirst();
        Favorite favorite = null;
        while (!cursor.isAfterLast()) {
            favorite = new Favorite(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
            cursor.moveToNext();
        }
        cursor.close();
        if (favorite == null) {
            Favorite def = new Favorite(context.getString(R.string.my_favorites), "#0a84bc", "ic_folder_special_white_36dp");
            addFavorite(def);
            favorite = getLatestFavorite();
        }
        return favorite;
    }

    /**
     * Stores the current time in isError. That marks the result as a mistake (isError > 0) and
     * also lets pickMistakeWord take the newest mistake first. The word must carry a result id, as
     * the pick methods set it, and updateErrorCount then lowers its score.
     */
    public void markResultWrong(Word word) {
        ContentValues values = new ContentValues();
        values.put("isError", System.currentTimeMillis());
        db.update("result", values, "id =" + word.getResultId(), null);
        updateErrorCount(word, false);
    }

    /**
     * Removes primary and translation words alike, since both kinds carry favId.
     */
    private void deleteWordsByFavorite(int favoriteId) {
        String sql = "DELETE FROM word where favId =" + favoriteId;
        db.execSQL(sql);
    }

    /**
     * Rebuilds lessons from their rows and drops any type that isLessonTypeAvailable rejects under
     * the current language settings. The rows stay in the table, so those lessons come back when
     * the settings change. valueOf throws on type text that matches no LessonType constant.
     */
    public List<Lesson> getLessons(Favorite favorite) {
        List<Lesson> lessons = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, type, isLearn, favoriteId FROM lesson WHERE favoriteId =" + favorite.getId(), null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Lesson.LessonType type = Lesson.LessonType.valueOf(cursor.getString(1));
            if (isLessonTypeAvailable(type)) {
                lessons.add(new Lesson(cursor.getInt(0), type, cursor.getInt(2) != 0, cursor.getInt(3)));
            }

            cursor.moveToNext();
        }
        cursor.close();

        return lessons;
    }

    /**
     * synchronized makes the test and set of syncing one step, so two callers can't both start a
     * pass. The word list is read on the calling thread; the encoding calls and the saves run on
     * the new thread.
     */
    private synchronized void startAudioDownload() {
        if (syncing) {
            return;
        }
        syncing = true;
        final List<Word> words = getWordsWithoutAudio();
        if (words.size() > 0) {
            new Thread() {
                @Override
                public void run() {
                    // The flag stays true for the whole pass, so close() waits for it.
                    syncing = true;
                    for (Word word : words) {
                        try {
                            // A null result skips the word and leaves its audio NULL, so a later
                            // pass tries it again. An exception ends the whole pass and clears the
                            // flag, and the remaining words wait for the next pass.
                            byte[] instructions = RequestEncoder.encode(AppSettings.getLangCode(word.getLangId()), word.getName());
                            if (instructions != null) {
                                word.setAudio(instructions);
                                saveAudio(word);
                            }
                        } catch (Exception e) {
                            syncing = false;
                            e.printStackTrace();
                            return;
                        }
                    }
                    syncing = false;
                }
            }.start();
        } else {
            // There is nothing to fetch, so the flag is cleared at once and close() and later
            // getInstance calls aren't held up.
            syncing = false;
        }
    }

    /**
     * Moving date forward makes this favorite the one getLatestFavorite returns. saveWords and
     * saveWordPair store new words there.
     */
    public void touchFavorite(Favorite favorite) {
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        db.update("favorite", values, "id =" + favorite.getId(), null);
    }

    /**
     * Polls every 100 ms until a running audio pass ends, so the handle isn't closed while the
     * worker uses it. An interrupt stops the wait and the handle is closed anyway. The calling
     * thread blocks for as long as the pass runs.
     */
    public void close() {
        while (syncing) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        syncing = true;
        db.close();
    }

    /**
     * Counts primary words across all favorites, and true needs at least 11. For example, 10 words
     * gives false.
     */
    public boolean hasEnoughWords() {
        Cursor cursor = db.rawQuery("SELECT count(id) from word where isPrimary = 1", null);
        cursor.moveToFirst();
        int cnt = 0;
        while (!cursor.isAfterLast()) {
            cnt = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        return cnt > 10;
    }

    /**
     * Returns null for an unknown id. Otherwise it fills in the transcription and the
     * translations; the translations come from getTranslations, which may fall back to reverse
     * links.
     */
    public Word getWordById(int id) {
        Cursor cursor = db.rawQuery("SELECT id, name, langId, transcription, bookmark from word where id = " + id, null);
        cursor.moveToFirst();
        Word word = null;
        while (!cursor.isAfterLast()) {
            word = new Word(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(4));
            word.setTranscription(cursor.getString(3));
            word.setTranslations(getTranslations(word));
            cursor.moveToNext();
        }
        cursor.close();
        return word;
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 if the insert fails. audio isn't
     * written here, and getWordsWithoutAudio picks up rows whose audio IS NULL.
     */
    private int insertWord(Word word, int favId) {
        ContentValues values = new ContentValues();
        values.put("name", word.getName());
        values.put("langId", word.getLangId());
        values.put("isPrimary", word.isPrimary());
        values.put("favId", favId);
        values.put("transcription", word.getTranscription());
        values.put("bookmark", word.getBookmark());
        return (int) db.insert("word", null, values);
    }

    /**
     * Inserts the favorite, then one enabled lesson row for each listed type, nine in all, keyed
     * by the new id. getLessons later hides the types that the language settings don't allow.
     */
    public void addFavorite(Favorite favorite) {
        ContentValues values = new ContentValues();
        values.put("name", favorite.getName());
        values.put("color", favorite.getColor());
        values.put("image", favorite.getImage());
        values.put("date", System.currentTimeMillis());
        int id = (int) db.insert("favorite", null, values);
        insertLesson(new Lesson(true, LessonType.WORD_CHOOSE_TRANS, id));
        insertLesson(new Lesson(true, LessonType.LISTEN, id));
        insertLesson(new Lesson(true, LessonType.WORD_WRITE_TRANS, id));
        insertLesson(new Lesson(true, LessonType.LISTEN_CHOOSE, id));
        insertLesson(new Lesson(true, LessonType.LISTEN_WRITE, id));
        insertLesson(new Lesson(true, LessonType.WORD_WRITE, id));
        insertLesson(new Lesson(true, LessonType.LISTEN_CHOOSE_TRANS, id));
        insertLesson(new Lesson(true, LessonType.LISTEN_WRITE_TRANS, id));
        insertLesson(new Lesson(true, LessonType.LISTEN_REPEAT, id));
    }

    /**
     * Returns at once, because the words are written on a new thread, each in its own transaction.
     * Each word becomes primary and gets result rows. Each translation is stored as a separate
     * word in the same favorite, with a link and its own result rows. synchronized covers only
     * starting the thread, not the writes.
     */
    public synchronized void importWords(List<Word> words, Favorite favorite) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Word word : words) {
                    try {
                        db.beginTransaction();
                        word.setPrimary(true);
                        int wrdId = insertWord(word, favorite.getId());
                        insertResults(wrdId, favorite.getId());
                        for (Word translation : word.getTranslationList()) {
                            int secondId = insertWord(translation, favorite.getId());
                            insertTranslation(wrdId, secondId);
                            insertResults(secondId, favorite.getId());
                        }
                    } finally {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }

                }
                // Runs on the import thread. If a pass is already running this returns at once,
                // and words added after that pass read its list wait for a later pass.
                startAudioDownload();
            }
        }).start();
    }

    /**
     * Uses the same fallback as getLatestFavorite: an unknown id creates the default favorite and
     * returns it. The caller may therefore get a favorite with a different id from the one it
     * asked for.
     */
    public Favorite getFavorite(int id) {
        Cursor cursor = db.rawQuery("SELECT id, name, color, image FROM favorite WHERE id=" + id, null);
        cursor.moveToFirst();
        Favorite favorite = null;
        while (!cursor.isAfterLast()) {
            favorite = new Favorite(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
            cursor.moveToNext();
        }
        cursor.close();
        if (favorite == null) {
            Favorite def = new Favorite(context.getString(R.string.my_favorites), "#0a84bc", "ic_folder_special_white_36dp");
            addFavorite(def);
            favorite = getLatestFavorite();
        }
        return favorite;
    }

    /**
     * Follows links from the word to its translations. When there are none, it returns the words
     * that link to this word instead, so asking about a translation word gives its primary word.
     */
    public List<Word> getTranslations(Word word) {
        List<Word> words = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, name, langId, bookmark FROM word WHERE id IN (" +
                "SELECT idTranslation FROM word_translation WHERE " +
                "idWord =" + word.getId() + " )", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            words.add(new Word(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3)));
            cursor.moveToNext();
        }
        cursor.close();
        if (words.size() == 0) {
            return findReverseTranslations(word);
        }
        return words;
    }

    /**
     * Each deletion runs as its own statements, with no shared transaction.
     */
    public void deleteWords(List<Word> words) {
        for (Word word : words) {
            deleteWord(word);
        }
    }

    // true when no word of the favorite is still missing its audio; with no language enabled no
    // audio is needed, so nothing is missing
    public boolean isAudioDownloaded(int favId) {
        String sql = "";
        if (AppSettings.isAllLanguages()) {
            sql = "SELECT count(*) from word where favId = " + favId +
                    " AND audio IS NULL";
        } else if (AppSettings.isLanguageEnabled(0)) {
            sql = "SELECT count(*) from word where favId = " + favId +
                    " AND langId = 0 AND audio IS NULL";
        } else if (AppSettings.isLanguageEnabled(1)) {
            sql = "SELECT count(*) from word where favId = " + favId +
                    " AND langId = 1 AND audio IS NULL";
        }
        int cnt = 0;
        if (sql.length() > 0) {
            Cursor cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                cnt = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return cnt == 0;
    }

    /**
     * Adds the words to the latest favorite in one transaction. Unlike importWords, it doesn't
     * mark the words primary, so the caller's isPrimary values are stored as they are, and it
     * starts no audio pass.
     */
    public void saveWords(List<Word> words) {
        Favorite favorite = getLatestFavorite();
        db.beginTransaction();
        try {
            for (Word word : words) {
                int wrdId = insertWord(word, favorite.getId());
                insertResults(wrdId, favorite.getId());
                for (Word translation : word.getTranslationList()) {
                    int secondId = insertWord(translation, favorite.getId());
                    insertTranslation(wrdId, secondId);
                    insertResults(secondId, favorite.getId());
                }
            }
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Deletes one history row per id.
     */
    public void deleteHistory(List<History> histories) {
        for (History history : histories) {
            db.delete("history", "id = " + history.getId(), null);
        }
    }

    /**
     * Removes the favorite and everything keyed by it. Links must be deleted before words, because
     * the link delete finds its rows through the favorite's words.
     */
    public void deleteFavorite(int id) {
        db.delete("favorite", "id = " + id, null);
        deleteLessons(id);
        deleteResultsByFavorite(id);
        deleteTranslationsOfFavorite(id);
        deleteWordsByFavorite(id);
    }

    /**
     * Moves each selected word and its linked translations to the target favorite, updating both
     * the word rows and their result rows, so picks for the new favorite find them. Translations
     * are found only through links that start at the moved word. Moving a translation word
     * therefore leaves its primary word where it was.
     */
    public void moveWords(List<Word> words, Favorite favorite) {
        db.beginTransaction();
        try {
            for (Word word : words) {
                ContentValues values = new ContentValues();
                values.put("favId", favorite.getId());
                db.update("word", values, "id =" + word.getId(), null);
                ContentValues resultValues = new ContentValues();
                resultValues.put("idFavorite", favorite.getId());
                db.update("result", resultValues, "idWord =" + word.getId(), null);
                db.execSQL("UPDATE result set idFavorite=" + favorite.getId() +
                        " WHERE idWord IN(SELECT idTranslation from word_translation WHERE idWord=" + word.getId() + ")");
                db.execSQL("UPDATE word set favId=" + favorite.getId() +
                        " WHERE id IN(SELECT idTranslation from word_translation WHERE idWord=" + word.getId() + ")");
            }
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Stores a new translation word, links it from the existing word id and gives it result rows.
     * It uses no transaction and starts no audio pass.
     */
    public void addTranslation(Word word, int id, int favId) {
        int secondId = insertWord(word, favId);
        insertTranslation(id, secondId);
        insertResults(secondId, favId);
    }

    /**
     * Fills the audio of the given object and returns that same object. An unknown id leaves the
     * object unchanged, and a row whose audio is NULL sets null.
     */
    public Word loadAudio(Word word) {
        Cursor cursor = db.rawQuery("SELECT audio FROM word WHERE id =" + word.getId(), null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            word.setAudio(cursor.getBlob(0));
        }
        cursor.close();
        return word;
    }

    /**
     * Runs on the caller's thread in one transaction. Each pair's first word becomes primary and
     * its second becomes a linked translation, and both get result rows. The audio pass starts
     * after the transaction ends, so it sees the new rows.
     */
    public synchronized void addPairs(final List<WordPair> selection, Favorite favorite) {
        db.beginTransaction();
        try {
            for (WordPair pair : selection) {
                pair.getFirst().setPrimary(true);
                int wordId = insertWord(pair.getFirst(), favorite.getId());
                insertResults(wordId, favorite.getId());
                int wordTranslationId = insertWord(pair.getSecond(), favorite.getId());
                insertTranslation(wordId, wordTranslationId);
                insertResults(wordTranslationId, favorite.getId());
            }
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        startAudioDownload();
    }

    /**
     * Removes the word, the words it links to along with those links, and the word's own result
     * rows.
     */
    public void deleteWord(Word word) {
        db.delete("word", "id = " + word.getId(), null);
        deleteTranslations(word.getId());
        deleteResultsByWord(word.getId());
    }

    /**
     * The condition matches every row with an id of 0 or more, which empties the table of ordinary
     * rows.
     */
    public void clearHistory() {
        db.delete("history", "id >-1", null);
    }

    /**
     * Chooses among the five least-practised results of the lesson type (lowest r.count), skipping
     * results marked as errors and the word just asked (wordId), and returns one of them at
     * random. The first query keeps words scoring under 6, the second drops that limit, and if
     * both are empty it falls back to pickRandomWord. With all set, the global language from the
     * prefs is used, mapped through toDbLangId; otherwise the language stored for this lesson type
     * is used, or no language filter when findLangIndex returns -1. Audio lessons also require
     * stored audio.
     */
    public Word pickWeightedWord(LessonType type, int favId, boolean all, int wordId) {
        String langCond = "";
        if (all) {
            int langId = TimestampPrefs.getInstance(context).getLangId();
            langCond = " AND w.langId = " + AppSettings.toDbLangId(langId);
        } else {
            int langId = TimestampPrefs.getInstance(context).findLangIndex(type.toString());
            if (langId != -1) {
                langCond = " AND w.langId = " + langId;
            }
        }
        if (AudioRules.requiresAudio(type)) {
            langCond += " AND w.audio IS NOT NULL";
        }
        Cursor cursor = db.rawQuery("SELECT w.id, w.name, w.langId, r.id, w.errorCount, w.transcription, w.bookmark from word w " +
                "join result r on w.id=r.idWord " +
                "WHERE r.type = '" + type.toString() + "' AND r.idFavorite = " + favId + langCond + " AND r.isError=0 " +
                "AND w.errorCount<6 AND w.id<>" + wordId + " ORDER BY r.count LIMIT 5", null);

        if (cursor.getCount() == 0) {
            cursor.close();
            cursor = db.rawQuery("SELECT w.id, w.name, w.langId, r.id, w.errorCount, w.transcription, w.bookmark from word w " +
                    "join result r on w.id=r.idWord " +
                    "WHERE r.type = '" + type.toString() + "' AND r.idFavorite = " + favId + langCond + " AND r.isError=0 " +
                    "AND w.id<>" + wordId + " ORDER BY r.count LIMIT 5", null);
        }
        Word word = null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return pickRandomWord(type, favId, all, wordId);
        } else {
            Random rnd = new Random();
            // random falls in [0, count). For example, with 3 rows it is 0, 1 or 2. Only the row
            // at that position builds the word; the other rows are just stepped over.
            int random = rnd.nextInt(cursor.getCount());
            int i = 0;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (random == i) {
                    word = new Word(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(6));
                    word.setTranslations(getTranslations(word));
                    word.setResultId(cursor.getInt(3));
                    word.setErrorCount(cursor.getInt(4));
                    word.setTranscription(cursor.getString(5));
                }
                i++;
                cursor.moveToNext();
            }
        }
        cursor.close();
        return word;
    }

    /**
     * Uses the same language and audio filters as pickWeightedWord, but ignores practice counts
     * and error marks and takes one row ordered by RANDOM(). It returns null when the second query
     * also finds nothing, for example when wordId is the favorite's only word for this lesson.
     */
    public Word pickRandomWord(LessonType type, int favId, boolean all, int wordId) {
        String langCond = "";
        if (all) {
            int langId = TimestampPrefs.getInstance(context).getLangId();
            langCond = " AND w.langId = " + AppSettings.toDbLangId(langId);
        } else {
            int langId = TimestampPrefs.getInstance(context).findLangIndex(type.toString());
            if (langId != -1) {
                langCond = " AND w.langId = " + langId;
            }
        }
        if (AudioRules.requiresAudio(type)) {
            langCond += " AND w.audio IS NOT NULL";
        }
        // first try a word with an error count below 6
        Cursor cursor = db.rawQuery("SELECT w.id, w.name, w.langId, r.id, w.errorCount, w.transcription, w.bookmark from word w " +
                "join result r on w.id=r.idWord " +
                "WHERE r.type = '" + type.toString() + "'" + " AND w.errorCount<6" + " AND r.idFavorite = " + favId + langCond + " AND w.id<>" + wordId + " ORDER BY RANDOM() LIMIT 1", null);
        if (cursor.getCount() == 0) {
            cursor.close();
            // give any other
            cursor = db.rawQuery("SELECT w.id, w.name, w.langId, r.id, w.errorCount, w.transcription, w.bookmark from word w " +
                    "join result r on w.id=r.idWord " +
                    "WHERE r.type = '" + type.toString() + "'" + " AND r.idFavorite = " + favId + langCond + " AND w.id<>" + wordId + " ORDER BY RANDOM() LIMIT 1", null);
        }
        Word word = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            word = new Word(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(6));
            word.setTranslations(getTranslations(word));
            word.setResultId(cursor.getInt(3));
            word.setErrorCount(cursor.getInt(4));
            word.setTranscription(cursor.getString(5));
            cursor.moveToNext();
        }
        cursor.close();
        return word;
    }

    /**
     * Adds a history row with count 1, or raises the count and date of the existing row with the
     * same name and language.
     */
    public void recordHistory(Word w) {
        History history = findHistory(w);
        if (history == null) {
            ContentValues values = new ContentValues();
            values.put("name", w.getName());
            values.put("langId", w.getLangId());
            values.put("count", 1);
            values.put("date", System.currentTimeMillis());
            db.insert("history", null, values);
        } else {
            incrementHistory(history);
        }

    }

    /**
     * Writes isLearn as a quoted '1' or '0'. getLessons reads it with getInt and treats any
     * non-zero value as learned.
     */
    public void updateLesson(Lesson lesson) {
        db.execSQL(String.format("UPDATE lesson set isLearn='%s' where id = %d", lesson.isLearned() ? 1 : 0, lesson.getId()));
    }

    /**
     * Decides from the settings alone whether a lesson type can be shown. WORD_WRITE,
     * WORD_CHOOSE_TRANS and WORD_WRITE_TRANS are always available. LISTEN_WRITE_TRANS and
     * LISTEN_CHOOSE_TRANS need language 0 or 1 enabled. LISTEN, LISTEN_WRITE, LISTEN_REPEAT and
     * LISTEN_CHOOSE need the current language from the prefs, mapped through toDbLangId, to be
     * enabled. Any other type is hidden.
     */
    private boolean isLessonTypeAvailable(LessonType lessonType) {
        if (lessonType == LessonType.LISTEN_WRITE_TRANS) {
            return AppSettings.isLanguageEnabled(0) || AppSettings.isLanguageEnabled(1);
        } else if (lessonType == LessonType.LISTEN_WRITE) {
            return AppSettings.isLanguageEnabled(AppSettings.toDbLangId(TimestampPrefs.getInstance(context).getLangId()));
        } else if (lessonType == LessonType.WORD_WRITE) {
            return true;
        } else if (lessonType == LessonType.LISTEN_REPEAT) {
            return AppSettings.isLanguageEnabled(AppSettings.toDbLangId(TimestampPrefs.getInstance(context).getLangId()));
        } else if (lessonType == LessonType.LISTEN_CHOOSE) {
            return AppSettings.isLanguageEnabled(AppSettings.toDbLangId(TimestampPrefs.getInstance(context).getLangId()));
        } else if (lessonType == LessonType.LISTEN_CHOOSE_TRANS) {
            return AppSettings.isLanguageEnabled(0) || AppSettings.isLanguageEnabled(1);
        } else if (lessonType == LessonType.WORD_CHOOSE_TRANS || lessonType == LessonType.WORD_WRITE_TRANS || lessonType == LessonType.LISTEN) {
            // Only LISTEN reaches the settings check; the other two types return true from the
            // first operand.
            return lessonType != LessonType.LISTEN || AppSettings.isLanguageEnabled(AppSettings.toDbLangId(TimestampPrefs.getInstance(context).getLangId()));
        }
        return false;
    }

    /**
     * Adds count to the result row's practice counter, clears its error mark, and raises the
     * word's score by one. Reaching 6 marks the word as learned.
     */
    public void increaseCount(Word word, int count) {
        db.execSQL("UPDATE result set count = count +" + count + " WHERE id =" + word.getResultId());
        // Resetting isError to 0 puts the result back into pickWeightedWord's pool and takes it
        // out of pickMistakeWord's.
        db.execSQL("UPDATE result set isError = '0' WHERE id =" + word.getResultId());
        updateErrorCount(word, true);
    }

    /**
     * Inserts one result row per LessonType constant, so every stored word can be picked in every
     * lesson. A constant added later only gets rows for words inserted after it.
     */
    private void insertResults(int wordId, int favId) {
        for (Lesson.LessonType type : Lesson.LessonType.values()) {
            ContentValues values = new ContentValues();
            values.put("idWord", wordId);
            values.put("idFavorite", favId);
            values.put("type", type.toString());
            db.insert("result", null, values);
            Log.i("MyLog", values.toString());
        }
    }

    /**
     * The direction matters: idWord is the source and idTranslation the target, and
     * getTranslations and findReverseTranslations read the links that way.
     */
    private void insertTranslation(int wordId, int translationId) {
        ContentValues values = new ContentValues();
        values.put("idWord", wordId);
        values.put("idTranslation", translationId);
        db.insert("word_translation", null, values);
    }

    /**
     * Counts words of the favorite that already have audio, under the same language branches as
     * isAudioDownloaded, and none when no language is enabled. Fewer than 2 shows a modal notice
     * whose OK button takes the given colour and returns false; the caller must pass a colour
     * string that Color.parseColor accepts and a context that can host a dialog.
     */
    public boolean checkAudioDownloaded(int favId, String color) {
        String sql = "";
        if (AppSettings.isAllLanguages()) {
            sql = "SELECT count(*) from word where favId = " + favId +
                    " AND audio IS NOT NULL";
        } else if (AppSettings.isLanguageEnabled(0)) {
            sql = "SELECT count(*) from word where favId = " + favId +
                    " AND langId = 0 AND audio IS NOT NULL";
        } else if (AppSettings.isLanguageEnabled(1)) {
            sql = "SELECT count(*) from word where favId = " + favId +
                    " AND langId = 1 AND audio IS NOT NULL";
        }
        int cnt = 0;
        if (sql.length() > 0) {
            Cursor cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                cnt = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        // The dialog is built on the stored context, so this has to be called on the main thread.
        if (cnt < 2) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.attention);
            builder.setMessage(context.getString(R.string.audio_not_downloaded_message));
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // getButton returns the button only after the dialog is shown, so the colour
                    // is set in the show listener rather than right after create().
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setTextColor(Color.parseColor(color));
                }
            });
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * The first item must be a SelectableWord carrying the main word and its favorite, and every
     * later item a Word; unchecked words are skipped. The main word is inserted outside the
     * transaction, and its isPrimary isn't set here. An empty list fails on get(0) inside the
     * thread. The thread finishes by trying an audio pass.
     */
    public synchronized void saveWordGroup(final List<ListItem> selectables) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SelectableWord selectableWord = (SelectableWord) selectables.get(0);
                Word main = selectableWord.getWord();
                Favorite favorite = selectableWord.getFavorite();
                int firstId = insertWord(main, favorite.getId());
                insertResults(firstId, favorite.getId());
                db.beginTransaction();
                try {
                    for (int i = 1; i < selectables.size(); i++) {
                        Word word = (Word) selectables.get(i);
                        if (!word.isChecked()) {
                            continue;
                        }
                        int secondId = insertWord(word, favorite.getId());
                        insertTranslation(firstId, secondId);
                        insertResults(secondId, favorite.getId());
                    }
                } finally {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                startAudioDownload();
            }
        }).start();
    }

    /**
     * Reuses an existing primary word with the same lower-cased name in the latest favorite
     * instead of adding a duplicate; a reused word keeps its result rows.
     */
    public void saveWordPair(final WordEntry entry) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                entry.getWord().setPrimary(true);
                Favorite favorite = getLatestFavorite();
                // The lookup compares the lower-cased name, so it finds only words stored in lower
                // case. Reusing an existing word means the new translation is linked to it.
                int wordId = findWordId(entry.getWord(), favorite.getId());
                if (wordId == -1) {
                    wordId = insertWord(entry.getWord(), favorite.getId());
                    insertResults(wordId, favorite.getId());
                }
                db.beginTransaction();
                try {
                    // The translation word is built from the entry's own id and name, with the
                    // word's language mapped through toDbLangId. insertWord writes no id column,
                    // so the entry's id isn't stored.
                    int wordTranslationId = insertWord(new Word(entry.getId(), entry.getName(),
                            AppSettings.toDbLangId(entry.getWord().getLangId()), null), favorite.getId());
                    insertTranslation(wordId, wordTranslationId);
                    insertResults(wordTranslationId, favorite.getId());
                } finally {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                startAudioDownload();
            }
        }).start();

    }

    /**
     * Searches every favorite, primary and translation words alike, for the lower-cased name. It
     * returns the first match built from id, name and favId, or null.
     */
    public Word findWordByName(String name) {
        Cursor cursor = db.rawQuery("SELECT id, name, favId FROM word WHERE name ='" +
                AppSettings.escape(name.toLowerCase()) + "' LIMIT 1", null);
        cursor.moveToFirst();
        Word ret = null;
        while (!cursor.isAfterLast()) {
            ret = new Word(cursor.getInt(0), cursor.getString(1), cursor.getInt(2));
            cursor.moveToNext();
        }
        cursor.close();
        return ret;
    }

    /**
     * Lists only words with stored audio, primary and translation words alike. When the prefs hold
     * a language for the player screen's key, only that language is listed. A sort key not handled
     * here leaves table order.
     */
    public List<Word> getWordsOfFavorite(Favorite favorite, SortOrder sortOrder) {
        String sqlCond = "";
        int langId = TimestampPrefs.getInstance(context).findLangIndex(PlayerActivity.class.getName());
        if (langId != -1) {
            sqlCond = " AND langId = " + langId;
        }
        if (sortOrder.getKey() == SortOrder.SortKey.NAME_DOWN) {
            sqlCond += " ORDER BY name DESC";
        } else if (sortOrder.getKey() == SortOrder.SortKey.NAME_UP) {
            sqlCond += " ORDER BY name asc ";
        } else if (sortOrder.getKey() == SortOrder.SortKey.DATE_DOWN) {
            sqlCond += " ORDER BY id DESC";
        } else if (sortOrder.getKey() == SortOrder.SortKey.DATE_UP) {
            sqlCond += " ORDER BY id asc";
        } else if (sortOrder.getKey() == SortOrder.SortKey.RANDOM) {
            sqlCond += " ORDER BY RANDOM()";
        }
        List<Word> words = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, name, langId, errorCount, transcription, bookmark FROM word WHERE favId =" +
                favorite.getId() + " AND audio IS NOT NULL " + sqlCond, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Word word = new Word(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(5));
            word.setErrorCount(cursor.getInt(3));
            word.setTranscription(cursor.getString(4));
            words.add(word);
            cursor.moveToNext();
        }
        cursor.close();
        return words;
    }

    /**
     * Builds multiple-choice options in the word's language: up to 25 random words from the
     * favorite, topped up from RandomWordSource when there are fewer. With more than 20 candidates
     * it returns four options with the word among them. Otherwise it returns the whole candidate
     * list, which isn't made to contain the word.
     */
    public List<Word> buildChoiceOptions(Word word, int favId) {
        List<Word> toRet = new ArrayList<>();
        String sql = "SELECT id, name, langId, bookmark from word where langId = " + word.getLangId() + " AND favId=" + favId +
                "  ORDER BY RANDOM() LIMIT 25";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            toRet.add(new Word(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3)));
            cursor.moveToNext();
        }
        cursor.close();
        if (toRet.size() < 25) {
            List<Word> random = RandomWordSource.getInstance(context).getRandomWords(word.getLangId(), 25 - toRet.size());
            toRet.addAll(random);
        }
        if (toRet.size() > 20) {
            // choose random element
            ArrayList<Word> tmp = new ArrayList<>();
            Random random = new Random();
            int chosen = random.nextInt(4);
            // At most one option is added per step and chosen is below 4, so the word is always
            // added when i reaches chosen. A candidate is skipped if an option already holds it as
            // a translation or it has the asked word's name. For example, with chosen = 2: i=0
            // adds A, i=1 skips a duplicate, i=2 adds the word, i=3 adds B, i=4 adds C, giving [A,
            // word, B, C].
            for (int i = 0; ; i++) {
                if (i == chosen) {
                    tmp.add(word);
                } else {
                    Word another = toRet.get(random.nextInt(toRet.size() - 1));
                    boolean cont = false;
                    for (Word e : tmp) {
                        if (e.containsTranslation(another.getName())) {
                            cont = true;
                        }
                    }
                    if (!cont && !another.getName().equals(word.getName())) {
                        tmp.add(another);
                    }
                }
                if (tmp.size() == 4) {
                    return tmp;
                }
            }
        }
        return toRet;
    }

    /**
     * Returns one entry per primary word, with translations grouped from a join that has one row
     * per translation. Grouping depends on rows of the same word being next to each other; the
     * label order keeps them so by sorting on the id within a bookmark. A primary word without
     * translations drops out because of the inner join. The ERRORS filter, errorCount < -1,
     * matches words whose score went below -1 after failures.
     */
    public List<Word> searchWords(Favorite favorite, String name, SortOrder sortOrder, SortOrder sortMode) {
        List<Word> words = new ArrayList<>();
        String sqlCond = "";
        if (sortMode.getKey() == SortOrder.SortKey.LEARN) {
            sqlCond = "AND w.errorCount < 6 ";
        } else if (sortMode.getKey() == SortOrder.SortKey.LEARNED) {
            sqlCond = "AND w.errorCount >= 6 ";
        } else if (sortMode.getKey() == SortOrder.SortKey.ERRORS) {
            sqlCond = "AND w.errorCount < -1 ";
        }


        if (sortOrder.getKey() == SortOrder.SortKey.NAME_DOWN) {
            sqlCond += "ORDER BY w.name DESC";
        } else if (sortOrder.getKey() == SortOrder.SortKey.NAME_UP) {
            sqlCond += "ORDER BY w.name asc ";
        } else if (sortOrder.getKey() == SortOrder.SortKey.DATE_DOWN) {
            sqlCond += "ORDER BY w.id DESC";
        } else if (sortOrder.getKey() == SortOrder.SortKey.DATE_UP) {
            sqlCond += "ORDER BY w.id asc";
        } else if (sortOrder.getKey() == SortOrder.SortKey.LABEL) {
            sqlCond += "ORDER BY w.bookmark DESC, w.id";
        }
        // The LIKE matches either the word's name or a translation's name. When only one
        // translation matches, the word comes back with just that translation, because the rows of
        // its other translations are filtered out.
        Cursor cursor = db.rawQuery("SELECT w.id, w.name, w.langId, w.errorCount, w.transcription, w.bookmark, t.id, t.name, t.langId, t.errorCount FROM word w " +
                "join word_translation wt on w.id = wt.idWord" +
                " join word t on t.id = wt.idTranslation" +
                " WHERE w.favId =" + favorite.getId() + " AND w.isPrimary = 1 AND " +
                "(w.name LIKE '%" + AppSettings.escape(name) + "%' OR t.name LIKE '%" + AppSettings.escape(name) + "%') " +
                sqlCond, null);
        cursor.moveToFirst();
        Word word = null;
        int id = -1;
        List<Word> translations = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            int newWord = cursor.getInt(0);
            // A change of w.id closes the previous entry. For example, rows (1,a), (1,b), (2,c)
            // give word 1 with a and b, and then word 2 with c once the loop ends.
            if (id != newWord) {
                if (word != null) {
                    word.setTranslations(translations);
                    words.add(word);
                }
                word = new Word(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(5));
                word.setErrorCount(cursor.getInt(3));
                word.setTranscription(cursor.getString(4));
                translations = new ArrayList<>();
                id = newWord;
            }
            Word w = new Word(cursor.getInt(6), cursor.getString(7), cursor.getInt(8), null);
            w.setErrorCount(cursor.getInt(9));
            translations.add(w);
            cursor.moveToNext();
        }
        // Adds the last group, which no later row closes.
        if (word != null) {
            word.setTranslations(translations);
            words.add(word);
        }

        cursor.close();
        return words;
    }

    /**
     * Moves the score up by 1 on a right answer and down by 1 on a wrong one, except that a step
     * from -1 lands on -3 instead of -2. For example, 0 goes to -1, then -3, then -4. Reaching
     * exactly 6 on a right answer hands over to setLearned, which stores 6 for the word and its
     * translations. In every other case only this word's errorCount is stored.
     */
    private void updateErrorCount(Word word, boolean done) {
        if (done) {
            word.setErrorCount(word.getErrorCount() + 1);
        } else {
            int cnt = word.getErrorCount() - 1;
            if (cnt == -2) {
                cnt = -3;
            }
            word.setErrorCount(cnt);
        }

        if (word.getErrorCount() == 6 && done) {
            setLearned(word, true);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("errorCount", word.getErrorCount());
        db.update("word", values, "id =" + word.getId(), null);
    }

    /**
     * Filters names with a substring LIKE. A sort key not listed here leaves table order.
     */
    public List<History> searchHistory(SortOrder sortOrder, String text) {
        String sqlCond = "";
        if (sortOrder.getKey() == SortOrder.SortKey.NAME_DOWN) {
            sqlCond = "ORDER BY name DESC";
        } else if (sortOrder.getKey() == SortOrder.SortKey.NAME_UP) {
            sqlCond = "ORDER BY name asc ";
        } else if (sortOrder.getKey() == SortOrder.SortKey.DATE_DOWN) {
            sqlCond = "ORDER BY date DESC";
        } else if (sortOrder.getKey() == SortOrder.SortKey.DATE_UP) {
            sqlCond = "ORDER BY date asc";
        } else if (sortOrder.getKey() == SortOrder.SortKey.POPULARITY_DOWN) {
            sqlCond = "ORDER BY count DESC";
        }
        List<History> histories = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, name, langId, count from history " +
                "WHERE name LIKE '%" + AppSettings.escape(text) + "%' " +
                sqlCond, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            histories.add(new History(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
            cursor.moveToNext();
        }
        cursor.close();
        return histories;
    }

    /**
     * Sets count to the value read by findHistory plus one, rather than incrementing it in SQL, so
     * the row takes the object's value.
     */
    private void incrementHistory(History history) {
        ContentValues values = new ContentValues();
        values.put("count", history.getCount() + 1);
        values.put("date", System.currentTimeMillis());
        db.update("history", values, "id =" + history.getId(), null);
    }

    /**
     * Picks the result of this lesson type most recently marked wrong (largest isError timestamp),
     * excluding wordId and using the same language and audio filters. With no marked results it
     * falls back to pickRandomWord. Unlike pickWeightedWord, it doesn't skip words scoring 6 or
     * more.
     */
    public Word pickMistakeWord(LessonType type, int favId, boolean all, int wordId) {
        String langCond = "";
        if (all) {
            int langId = TimestampPrefs.getInstance(context).getLangId();
            langCond = " AND w.langId = " + AppSettings.toDbLangId(langId);
        } else {
            int langId = TimestampPrefs.getInstance(context).findLangIndex(type.toString());
            if (langId != -1) {
                langCond = " AND w.langId = " + langId;
            }
        }
        if (AudioRules.requiresAudio(type)) {
            langCond += " AND w.audio IS NOT NULL";
        }
        Cursor cursor = db.rawQuery("SELECT w.id, w.name, w.langId, r.id, w.errorCount, w.transcription, w.bookmark from word w " +
                "join result r on w.id=r.idWord " +
                "WHERE r.type = '" + type.toString() + "' AND r.idFavorite = " + favId + langCond +
                " AND r.isError>0" + " AND w.id<>" + wordId + " ORDER BY r.isError DESC LIMIT 1", null);

        Word word = null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return pickRandomWord(type, favId, all, wordId);
        } else {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                word = new Word(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(6));
                word.setTranslations(getTranslations(word));
                word.setResultId(cursor.getInt(3));
                word.setErrorCount(cursor.getInt(4));
                word.setTranscription(cursor.getString(5));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return word;
    }

    /**
     * Needs at least two primary words in the favorite. With only one, the notice is shown and the
     * method returns false. The dialog is handled the same way as in checkAudioDownloaded.
     */
    public boolean checkEnoughWords(int id, final String color) {
        Cursor cursor = db.rawQuery("SELECT count(id) from word where favId = " + id + " AND isPrimary = 1", null);
        cursor.moveToFirst();
        int cnt = 0;
        while (!cursor.isAfterLast()) {
            cnt = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        if (cnt < 2) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.add_more_words_to_start_this_exercise));
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setTextColor(Color.parseColor(color));
                }
            });
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Works like buildChoiceOptions, but the options are in the language given by toDbLangId of
     * the word's language, and the correct slot holds one of the word's translations.
     */
    public List<Word> buildChoiceOptionsWithTranslations(Word word, int favId) {
        List<Word> toRet = new ArrayList<>();
        String sql = "SELECT id, name, langId, bookmark from word where langId = " + AppSettings.toDbLangId(word.getLangId()) + " AND favId=" + favId +
                " ORDER BY RANDOM() LIMIT 25";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            toRet.add(new Word(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3)));
            cursor.moveToNext();
        }
        cursor.close();
        if (toRet.size() < 25) {
            List<Word> random = RandomWordSource.getInstance(context).getRandomWords(AppSettings.toDbLangId(word.getLangId()), 25 - toRet.size());
            toRet.addAll(random);
        }
        if (toRet.size() > 20) {
            // choose random element
            ArrayList<Word> tmp = new ArrayList<>();
            Random random = new Random();
            int chosen = random.nextInt(4);
            for (int i = 0; ; i++) {
                if (i == chosen) {
                    // With one translation, index is 0 and that translation is used. With n
                    // translations and n > 1, nextInt(n - 1) gives 0 to n-2; for example, n = 3
                    // gives 0 or 1. The word must carry at least one translation, or get fails.
                    int index = word.getTranslationList().size() - 1;
                    if (index != 0) {
                        index = random.nextInt(index);
                    }
                    tmp.add(word.getTranslationList().get(index));
                } else {
                    Word another = toRet.get(random.nextInt(toRet.size() - 1));
                    boolean cont = false;
                    for (Word e : tmp) {
                        if (e.containsTranslation(another.getName())) {
                            cont = true;
                        }
                    }
                    // Candidates that share a name with any of the word's translations are
                    // skipped, so only one right answer appears.
                    if (word.hasTranslationNamed(another.getName())) {
                        cont = true;
                    }
                    if (!cont) {
                        tmp.add(another);
                    }
                }
                if (tmp.size() == 4) {
                    return tmp;
                }
            }
        }
        return toRet;
    }

    /**
     * Sets the score to 6, or back to 0, stores it, and repeats for each translation in the
     * object's list. The learned message is shown only for a word that carries a translation list,
     * and the recursion shows it again for any child that carries one.
     */
    public void setLearned(Word word, boolean learned) {
        if (learned) {
            word.setErrorCount(6);
        } else {
            word.setErrorCount(0);
        }
        ContentValues values = new ContentValues();
        values.put("errorCount", word.getErrorCount());
        db.update("word", values, "id =" + word.getId(), null);
        if (word.getTranslationList() != null) {
            for (Word child : word.getTranslationList()) {
                setLearned(child, learned);
            }
            if (learned) {
                AppSettings.getInstance(context).showMessage(context.getString(R.string.learned));
            }
        }
    }
}
