package app.favorites.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static app.dict.core.data.model.Lesson.LessonType.*;
import static app.dict.core.data.model.SortOrder.SortKey.*;

import static java.util.Arrays.asList;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import app.dict.core.data.items.SelectableWord;
import app.dict.core.data.model.Favorite;
import app.dict.core.data.model.History;
import app.dict.core.data.model.Lesson;
import app.dict.core.data.model.Lesson.LessonType;
import app.dict.core.data.model.SortOrder;
import app.dict.core.data.model.SortOrder.SortKey;
import app.dict.core.data.model.Word;
import app.dict.core.data.model.WordEntry;
import app.dict.core.data.model.WordPair;

import com.prodict.ptes.R;

import dordelin.alldict.com.base.ui.activity.PlayerActivity;
import dordelin.alldict.com.base.util.AppSettings;

import testing.AppTest;

public class StudyDatabaseTest extends AppTest {
    private Context ctx;
    private StudyDatabase db;
    private Favorite fav;
    private int favId;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(ctx); // reloads the static speech switches
        db = StudyDatabase.getInstance(ctx);
        fav = db.getLatestFavorite(); // on the empty database: a new default one
        favId = fav.getId();
    }

    private static Word w(String name, int langId, String... translations) {
        Word word = new Word(0, name, langId, null);
        List<Word> list = new ArrayList<>();
        for (String t : translations) {
            list.add(new Word(0, t, 1 - langId, null));
        }
        word.setTranslations(list);
        return word;
    }

    private static Word primary(String name, String... translations) {
        Word word = w(name, 0, translations);
        word.setPrimary(true);
        return word;
    }

    private static WordPair pair(String first, String second) {
        return new WordPair(w(first, 0), w(second, 1));
    }

    private static List<WordPair> pairs(String prefix, int n) {
        List<WordPair> pairs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            pairs.add(pair(prefix + i, "e" + prefix + i));
        }
        return pairs;
    }

    private static <T, R> List<R> map(List<T> items, Function<T, R> f) {
        return items.stream().map(f).collect(Collectors.toList());
    }

    private static List<String> names(List<Word> words) {
        return map(words, Word::getName);
    }

    private static SortOrder by(SortKey key) {
        return new SortOrder(key);
    }

    private static void tick() throws InterruptedException {
        Thread.sleep(5);
    }

    private Word find(String name) {
        return db.findWordByName(name);
    }

    private int id(String name) {
        return find(name).getId();
    }

    private List<String> search(String text, SortKey order, SortKey mode) {
        return names(db.searchWords(fav, text, by(order), by(mode)));
    }

    /** The word with its translations and its result of the lesson type. */
    private Word withResult(String name, LessonType type) {
        Word word = db.getWordById(id(name));
        word.setResultId(query("SELECT id FROM result WHERE idWord=" + word.getId() + " AND type='" + type + "'"));
        return word;
    }

    private int count(String from) {
        return query("SELECT count(*) FROM " + from);
    }

    private int query(String sql) {
        try (SQLiteDatabase raw = SQLiteDatabase.openDatabase(ctx.getDatabasePath("study.db").getPath(), null, 0);
                Cursor cursor = raw.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private void setSpeech(int langId, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(langId == 0 ? "speech_pt" : "speech_es", on).commit();
    }

    private void setLang(String key, int value) {
        ctx.getSharedPreferences("timestamps", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    /** Waits for the running audio pass, then takes a fresh handle, which starts the next pass. */
    private void restart() {
        db.close();
        db.reopen();
        db = StudyDatabase.getInstance(ctx);
    }

    @Test
    public void favoritesAreCreatedListedEditedAndDeleted() throws Exception {
        assertEquals(asList("My favorites", "#0a84bc"), asList(fav.getName(), fav.getColor()));
        assertEquals(9, db.getLessons(fav).size());
        tick();
        db.addFavorite(new Favorite("Other", "#ff0000", "ic"));
        Favorite other = db.getLatestFavorite();
        assertEquals("Other", other.getName());
        db.saveWords(asList(primary("sol", "sol_es"), primary("lua", "luna", "lúa")));
        assertEquals(asList(0, 2), map(db.getFavorites(), Favorite::getWordCount));
        tick();
        db.touchFavorite(fav);
        assertEquals(favId, db.getLatestFavorite().getId());
        tick();
        db.updateFavorite(new Favorite(other.getId(), "Renamed", "#00ff00", "ic2"));
        assertEquals(other.getId(), db.getLatestFavorite().getId());
        Favorite renamed = db.getFavorite(other.getId());
        assertEquals(asList("Renamed", "#00ff00", "ic2"),
                asList(renamed.getName(), renamed.getColor(), renamed.getImage()));
        tick();
        Favorite unknown = db.getFavorite(999);
        assertEquals("My favorites", unknown.getName());
        assertEquals(asList(favId, other.getId(), unknown.getId()), map(db.getFavorites(), Favorite::getId));
        db.deleteFavorite(other.getId());
        assertEquals(asList(favId, unknown.getId()), map(db.getFavorites(), Favorite::getId));
        assertEquals(0, count("word") + count("word_translation") + count("result"));
        assertEquals(18, count("lesson"));
    }

    @Test
    public void wordsAreSavedWithTranslationsAndResults() {
        db.saveWords(asList(primary("casa", "casa_es", "hogar")));
        Word casa = find("CASA");
        assertEquals(favId, casa.getFavId());
        assertEquals(asList("casa_es", "hogar"), names(db.getTranslations(casa)));
        assertEquals(asList("casa"), names(db.getTranslations(find("hogar"))));
        assertEquals(27, count("result WHERE idFavorite=" + favId));
        db.addPairs(asList(pair("gato", "gato_es")), fav);
        db.addTranslation(w("felino", 1), id("gato"), favId);
        assertEquals(asList("gato_es", "felino"), names(db.getWordById(id("gato")).getTranslationList()));
        db.importWords(asList(w("cão", 0, "perro"), w("d'água", 0, "de agua")), fav);
        waitFor(() -> db.getFavorites().get(0).getWordCount() == 4);
        assertEquals(asList("de agua"), names(db.getTranslations(find("d'água"))));
        assertEquals(90, count("result"));
        assertNull(db.getWordById(999));
    }

    @Test
    public void wordGroupsAndPairsAreSavedInTheBackground() {
        Word kept = w("libro", 1);
        kept.setChecked(true);
        db.saveWordGroup(asList(new SelectableWord(primary("livro"), fav), kept, w("tomo", 1)));
        waitFor(() -> find("libro") != null);
        assertEquals(asList("libro"), names(db.getTranslations(find("livro"))));
        assertNull(find("tomo"));
        db.saveWordPair(new WordEntry(w("mesa", 0), 7, "mesa_es"));
        waitFor(() -> find("mesa_es") != null);
        db.saveWordPair(new WordEntry(w("Mesa", 0), 8, "tabla"));
        waitFor(() -> find("tabla") != null);
        db.saveWordPair(new WordEntry(w("perro", 1), 9, "cão"));
        waitFor(() -> find("cão") != null);
        assertEquals(3, db.getFavorites().get(0).getWordCount());
        assertEquals(asList("mesa_es", "tabla"), names(db.getTranslations(find("mesa"))));
        assertEquals(1, db.getTranslations(find("mesa")).get(0).getLangId());
        assertEquals(0, db.getTranslations(find("perro")).get(0).getLangId());
    }

    @Test
    public void wordsAreEditedMovedAndDeleted() throws Exception {
        db.addPairs(asList(pair("porta", "puerta"), pair("janela", "ventana"), pair("chão", "suelo")), fav);
        waitFor(() -> db.isAudioDownloaded(favId));
        int porta = id("porta");
        Word edited = new Word(porta, "portão", 0, null);
        edited.setTranscription("/pɔr/");
        db.updateWord(edited);
        Word read = db.getWordById(porta);
        assertEquals(asList("portão", "/pɔr/"), asList(read.getName(), read.getTranscription()));
        assertNull(db.loadAudio(read).getAudio());
        db.updateBookmark(new Word(porta, "portão", 0, "#ff0000"));
        assertEquals("#ff0000", db.getWordById(porta).getBookmark());
        tick();
        db.addFavorite(new Favorite("Other", "#123456", "ic"));
        Favorite other = db.getLatestFavorite();
        Word janela = find("janela");
        db.moveWords(asList(janela), other);
        assertEquals(2, count("word WHERE favId=" + other.getId()));
        assertEquals(18, count("result WHERE idFavorite=" + other.getId()));
        db.deleteWord(janela);
        assertEquals(0, count("word WHERE favId=" + other.getId()) + count("word_translation WHERE idWord=" + janela.getId())
                + count("result WHERE idWord=" + janela.getId()));
        db.deleteWords(asList(find("portão"), find("chão")));
        assertEquals(0, count("word") + count("word_translation"));
    }

    @Test
    public void searchFiltersAndSortsPrimaryWords() {
        db.addPairs(asList(pair("banana", "plátano"), pair("abacate", "aguacate"), pair("cenoura", "zanahoria")), fav);
        db.addTranslation(w("banana_es", 1), id("banana"), favId);
        SortKey all = RANDOM;
        assertEquals(asList("abacate", "banana", "cenoura"), search("", NAME_UP, all));
        assertEquals(asList("cenoura", "banana", "abacate"), search("", NAME_DOWN, all));
        assertEquals(asList("cenoura", "abacate", "banana"), search("", DATE_DOWN, all));
        List<Word> byDate = db.searchWords(fav, "", by(DATE_UP), by(all));
        assertEquals(asList("banana", "abacate", "cenoura"), names(byDate));
        assertEquals(asList("plátano", "banana_es"), names(byDate.get(0).getTranslationList()));
        assertEquals(asList("banana", "cenoura"), search("ana", DATE_UP, all));
        db.updateBookmark(new Word(id("abacate"), "abacate", 0, "b"));
        db.updateBookmark(new Word(id("cenoura"), "cenoura", 0, "a"));
        assertEquals(asList("abacate", "cenoura", "banana"), search("", LABEL, all));
        db.setLearned(byDate.get(0), true);
        Word abacate = byDate.get(1);
        db.markResultWrong(abacate);
        assertEquals(asList("banana"), search("", NAME_UP, LEARNED));
        assertEquals(asList("abacate", "cenoura"), search("", NAME_UP, LEARN));
        assertTrue(search("", NAME_UP, ERRORS).isEmpty());
        db.markResultWrong(abacate);
        assertEquals(asList("abacate"), search("", NAME_UP, ERRORS));
    }

    @Test
    public void closeWaitsForAudioThatPlaybackNeeds() {
        db.addPairs(asList(pair("um", "uno"), pair("dois", "dos")), fav);
        restart(); // close waits for the running pass
        assertTrue(db.isAudioDownloaded(favId));
        db.updateWord(new Word(id("um"), "um", 0, null)); // clears its audio
        assertEquals(asList("uno", "dois", "dos"), names(db.getWordsOfFavorite(fav, by(DATE_UP))));
        setLang(PlayerActivity.class.getName(), 1);
        assertEquals(asList("uno", "dos"), names(db.getWordsOfFavorite(fav, by(NAME_DOWN))));
    }

    @Test
    public void lessonsFollowSpeechAndKeepLearnedFlag() {
        Lesson first = db.getLessons(fav).get(0);
        db.updateLesson(new Lesson(first.getId(), first.getType(), false, favId));
        assertEquals(asList(false, true), map(db.getLessons(fav).subList(0, 2), Lesson::isLearned));
        db.updateLesson(first);
        assertTrue(db.getLessons(fav).get(0).isLearned());
        setSpeech(1, false); // study language 0 plays words of language 1
        assertEquals(asList(WORD_CHOOSE_TRANS, WORD_WRITE_TRANS, WORD_WRITE,
                LISTEN_CHOOSE_TRANS, LISTEN_WRITE_TRANS), map(db.getLessons(fav), Lesson::getType));
        setLang("langId", 1);
        assertEquals(asList(LessonType.values()), map(db.getLessons(fav), Lesson::getType));
        setSpeech(0, false);
        assertEquals(asList(WORD_CHOOSE_TRANS, WORD_WRITE_TRANS, WORD_WRITE),
                map(db.getLessons(fav), Lesson::getType));
    }

    /** Names of the weighted, random and mistake picks. */
    private List<String> picks(LessonType type, boolean all, int wordId) {
        return map(asList(db.pickWeightedWord(type, favId, all, wordId), db.pickRandomWord(type, favId, all, wordId),
                db.pickMistakeWord(type, favId, all, wordId)), w -> w == null ? null : w.getName());
    }

    @Test
    public void picksFollowLanguageAudioAndExclusion() throws Exception {
        setSpeech(1, false);
        db.addPairs(asList(pair("sim", "sí")), fav);
        waitFor(() -> db.isAudioDownloaded(favId));
        int sim = id("sim");
        db.markResultWrong(withResult("sim", LISTEN));
        tick();
        db.markResultWrong(withResult("sí", LISTEN));
        for (int i = 0; i < 10; i++) {
            // listening needs audio: only the Portuguese word has it
            assertEquals(asList("sim", "sim", "sim"), picks(LISTEN_WRITE, false, -1));
            assertEquals("sim", db.pickMistakeWord(LISTEN, favId, false, -1).getName());
            assertEquals(asList(null, null, null), picks(LISTEN_CHOOSE, false, sim));
            setLang("WORD_WRITE", 1);
            assertEquals(asList("sí", "sí", "sí"), picks(WORD_WRITE, false, -1));
            setLang("langId", 1); // study language 1: words of language 0
            assertEquals(asList("sim", "sim", "sim"), picks(WORD_CHOOSE_TRANS, true, -1));
            setLang("WORD_WRITE", -1);
            assertEquals(asList("sí", "sí", "sí"), picks(WORD_WRITE, false, sim));
        }
        db.markResultWrong(withResult("sim", WORD_WRITE));
        Word si = withResult("sí", WORD_WRITE);
        db.setLearned(new Word(si.getId(), "sí", 1, null), true);
        for (int i = 0; i < 10; i++) {
            // weighted skips wrong results, random prefers unlearned words
            assertEquals(asList("sí", "sim", "sim"), picks(WORD_WRITE, false, -1));
        }
        tick();
        db.markResultWrong(si);
        assertEquals("sí", db.pickMistakeWord(WORD_WRITE, favId, false, -1).getName());
        assertEquals("sim", db.pickMistakeWord(WORD_WRITE, favId, false, si.getId()).getName());
        assertNotNull(db.pickWeightedWord(WORD_WRITE, favId, false, -1)); // all wrong: random fallback
    }

    @Test
    public void resultsCountsAndLearnedWordsShapeThePicks() {
        db.addPairs(pairs("p", 10), fav);
        assertFalse(db.hasEnoughWords());
        for (int i = 0; i < 5; i++) {
            db.increaseCount(withResult("p" + i, WORD_WRITE), 1 + i);
        }
        setLang("WORD_WRITE", 0);
        for (int i = 0; i < 30; i++) {
            assertTrue(db.pickWeightedWord(WORD_WRITE, favId, false, -1).getName().compareTo("p5") >= 0);
        }
        Word p0 = withResult("p0", WORD_WRITE);
        String result = "FROM result WHERE id=" + p0.getResultId();
        db.markResultWrong(p0);
        assertTrue(query("SELECT isError " + result) > 0);
        p0.setErrorCount(5);
        db.increaseCount(p0, 2);
        assertEquals(asList(3, 0), asList(query("SELECT count " + result), query("SELECT isError " + result)));
        assertEquals("Learned!", ShadowToast.getTextOfLatestToast());
        String both = " FROM word WHERE name IN ('p0', 'ep0')";
        assertEquals(12, query("SELECT sum(errorCount)" + both));
        db.setLearned(p0, false);
        assertEquals(0, query("SELECT sum(abs(errorCount))" + both));
        db.addPairs(pairs("q", 1), fav);
        assertTrue(db.hasEnoughWords());
    }

    @Test
    public void choiceOptionsHoldTheAnswerAndAreToppedUp() {
        db.addPairs(asList(pair("gato", "gato_es"), pair("cão", "perro")), fav);
        Word gato = db.getWordById(id("gato"));
        for (int i = 0; i < 10; i++) {
            List<Word> options = db.buildChoiceOptions(gato, favId);
            assertTrue(options.contains(gato));
            assertOptions(options, 0);
            options = db.buildChoiceOptionsWithTranslations(gato, favId);
            assertTrue(names(options).contains("gato_es"));
            assertOptions(options, 1);
        }
    }

    private static void assertOptions(List<Word> options, int langId) {
        assertEquals(4, names(options).stream().distinct().count());
        assertTrue(options.stream().allMatch(o -> o.getLangId() == langId));
        assertTrue(options.stream().filter(o -> o.getId() == 0).count() >= 2); // from RandomWordSource
    }

    @Test
    public void exercisesNeedTwoWordsAndTheirAudio() {
        db = StudyDatabase.getInstance(Robolectric.buildActivity(PlayerActivity.class).setup().get());
        assertFalse(db.checkAudioDownloaded(favId, "#00ff00")); // no word with audio yet
        assertDialog(R.string.attention, 0xff00ff00);
        setSpeech(0, false);
        setSpeech(1, false);
        assertFalse(db.checkAudioDownloaded(favId, "#00ff00")); // no speech: no word can be played
        assertDialog(R.string.attention, 0xff00ff00);
        setSpeech(0, true);
        setSpeech(1, true);
        db.addPairs(asList(pair("sol", "sol_es")), fav);
        assertFalse(db.checkEnoughWords(favId, "#ff0000"));
        assertDialog(R.string.add_more_words_to_start_this_exercise, 0xffff0000);
        db.addPairs(asList(pair("lua", "luna")), fav);
        assertTrue(db.checkEnoughWords(favId, "#ff0000"));
        restart();
        waitFor(() -> db.isAudioDownloaded(favId));
        assertTrue(db.checkAudioDownloaded(favId, "#00ff00"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void assertDialog(int title, int color) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ctx.getString(title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(color, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
        dialog.dismiss();
    }

    private List<String> history(SortKey key, String text) {
        return map(db.searchHistory(by(key), text), History::getName);
    }

    @Test
    public void historyCountsSearchesAndDeletes() throws Exception {
        db.recordHistory(w("olá", 0));
        tick();
        db.recordHistory(w("bom", 0));
        tick();
        db.recordHistory(w("olá", 0));
        tick();
        db.recordHistory(w("olá", 1));
        History top = db.searchHistory(by(POPULARITY_DOWN), "").get(0);
        assertEquals(asList("olá", 2), asList(top.getName(), top.getCount()));
        assertEquals(asList("bom", "olá", "olá"), history(NAME_UP, ""));
        assertEquals(asList("olá", "olá", "bom"), history(NAME_DOWN, ""));
        assertEquals(asList("bom", "olá", "olá"), history(DATE_UP, ""));
        assertEquals(asList("olá", "olá", "bom"), history(DATE_DOWN, ""));
        assertEquals(asList("olá", "olá"), history(NAME_UP, "lá"));
        assertTrue(history(NAME_UP, "d'o").isEmpty());
        db.deleteHistory(db.searchHistory(by(NAME_UP), "bom"));
        assertEquals(2, history(NAME_UP, "").size());
        db.clearHistory();
        assertTrue(history(NAME_UP, "").isEmpty());
    }

    @Test
    public void audioPassFetchesEnabledLanguagesAndRetries() throws Exception {
        setSpeech(1, false);
        String key = "ptes.speech.url";
        String url = System.getProperty(key);
        try (ServerSocket socket = new ServerSocket(0)) { // a closed port
            System.setProperty(key, "http://127.0.0.1:" + socket.getLocalPort() + "/speech");
        }
        try {
            db.addPairs(asList(pair("água", "agua"), pair("fogo", "fuego")), fav);
            restart();
            assertFalse(db.isAudioDownloaded(favId));
            db.close();
        } finally {
            System.setProperty(key, url);
        }
        db.reopen();
        db = StudyDatabase.getInstance(ctx);
        waitFor(() -> db.isAudioDownloaded(favId));
        Word agua = find("agua");
        assertNull(db.loadAudio(agua).getAudio());
        assertEquals("RIFF", new String(db.loadAudio(find("fogo")).getAudio(), 0, 4));
        setSpeech(1, true);
        assertFalse(db.isAudioDownloaded(favId));
        setSpeech(0, false);
        assertFalse(db.isAudioDownloaded(favId));
        setSpeech(1, false); // no speech at all: no audio is missing
        assertTrue(db.isAudioDownloaded(favId));
        setSpeech(1, true);
        setSpeech(0, true);
        restart();
        waitFor(() -> db.isAudioDownloaded(favId));
        assertTrue(db.loadAudio(agua).getAudio().length > 44);
        Word missing = new Word(999, "x", 0, null);
        missing.setAudio(new byte[] {1});
        assertEquals(1, db.loadAudio(missing).getAudio()[0]);
    }
}
