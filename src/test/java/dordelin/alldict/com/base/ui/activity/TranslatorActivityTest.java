/*
 * Drives TranslatorActivity through Robolectric and checks what it shows, copies, shares, speaks
 * and stores. Every test first calls open, which keeps the controller, used later to pause, stop
 * and recreate, and the activity that the view helpers read. The translate helper types input,
 * clicks search and waits for output before comparing it. The speech test points the speech URL at
 * a local HTTP server through a system property and reads ServiceClient's private player by
 * reflection. The ad test reads the activity's interstitial field the same way.
 */
package dordelin.alldict.com.base.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prodict.ptes.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dordelin.alldict.com.base.util.AppSettings;
import dordelin.alldict.com.base.util.ServiceClient;
import testing.AppTest;

public class TranslatorActivityTest extends AppTest {
    /**
     * The four buttons that act on a result: every test here expects all of them visible after a
     * translation and all of them gone after the input is cleared.
     */
    private static final int[] RESULT_BUTTONS = {R.id.btnCopy, R.id.btnShare, R.id.btnSpeackInput, R.id.btnSpeackOutput};
    /**
     * Kept so tests can drive the same activity through pause, stop and recreate after setup.
     */
    private ActivityController<TranslatorActivity> controller;
    private TranslatorActivity activity;

    /**
     * Builds the activity with the given launch intent, or with none when null, and takes it
     * through create, start and resume with setup.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(TranslatorActivity.class, intent).setup();
        activity = controller.get();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Types the input, clicks search, waits for any output text and then compares that text with
     * expected.
     */
    private void translate(String input, String expected) {
        ((EditText) activity.findViewById(R.id.etInput)).setText(input);
        activity.findViewById(R.id.btnSearch).performClick();
        // The wait ends as soon as the output is non-empty, so the assert that follows checks the
        // first text shown.
        waitFor(() -> text(R.id.etOutput).length() > 0);
        assertEquals(expected, text(R.id.etOutput));
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void translatesWithSearchAndEnterAndShowsSpeakButtonsPerLanguage() {
        open(null);
        translate("Bom dia", "Bueno día");
        for (int id : RESULT_BUTTONS) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        // Turning Spanish speech off must hide only the output speak button on the next result,
        // while the Portuguese input button stays visible.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("speech_es", false).commit();
        EditText input = activity.findViewById(R.id.etInput);
        input.setText("obrigado");
        // Pressing Enter on the input starts a translation just as the search button does.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> text(R.id.etOutput).length() > 0);
        assertEquals("gracias", text(R.id.etOutput));
        assertEquals(View.VISIBLE, visibility(R.id.btnSpeackInput));
        assertEquals(View.GONE, visibility(R.id.btnSpeackOutput));

        input.setText("");
        // With an empty input, Enter is still consumed and returns true, yet neither Enter nor
        // search replaces the earlier output or leaves the progress bar showing.
        assertTrue(input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        activity.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> true);
        assertEquals("gracias", text(R.id.etOutput));
        assertEquals(View.GONE, visibility(R.id.progressBar1));
    }

    @Test
    public void cleanPasteButtonPastesAndTranslatesOrClears() {
        open(null);
        // With nothing on the clipboard the button leaves the input empty and starts no work, so
        // the progress bar stays hidden.
        activity.findViewById(R.id.btnCleanPaste).performClick();
        waitFor(() -> true);
        assertEquals("", text(R.id.etInput));
        assertEquals(View.GONE, visibility(R.id.progressBar1));

        clipboard().setPrimaryClip(ClipData.newPlainText("", "livro"));
        // Now that the clipboard holds text, the click pastes it into the input at once and a
        // translation follows.
        activity.findViewById(R.id.btnCleanPaste).performClick();
        assertEquals("livro", text(R.id.etInput));
        waitFor(() -> "libro".equals(text(R.id.etOutput)));

        // With text already in the input, the same button clears input and output and hides the
        // result buttons instead of pasting the clip it still holds.
        activity.findViewById(R.id.btnCleanPaste).performClick();
        assertEquals("", text(R.id.etInput));
        assertEquals("", text(R.id.etOutput));
        for (int id : RESULT_BUTTONS) {
            assertEquals(View.GONE, visibility(id));
        }
    }

    @Test
    public void copiesAndSharesTheResult() {
        open(null);
        // Before any translation there is nothing to share, so no activity is started.
        activity.findViewById(R.id.btnShare).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        translate("o gato", "el gato");
        activity.findViewById(R.id.btnCopy).performClick();
        assertEquals("el gato", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.btnShare).performClick();
        // Share wraps an ACTION_SEND that carries the result text inside a chooser intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("el gato", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void voiceSearchTranslatesTheFirstResultOrTellsThatNoRecognizerIsThere() {
        open(null);
        activity.findViewById(R.id.btnVoiceSearch).performClick();
        // Voice search asks for speech recognition in Portuguese, the input language.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("pt", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Only the first entry of the recognizer's result list goes into the input and is
        // translated.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("bom dia", "bom"))));
        assertEquals("bom dia", text(R.id.etInput));
        waitFor(() -> "bueno día".equals(text(R.id.etOutput)));

        // With activity checks on, nothing resolves the recognizer intent, so starting it fails
        // and the click shows the install toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btnVoiceSearch).performClick();
        assertEquals(activity.getString(R.string.install_google_search), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speaksInputAndOutputInTheirLanguagesAndReleasesOnStop() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. The handler records each request's raw query
        // and answers with four zero bytes.
        HttpServer speech = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        speech.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        speech.start();
        // Points the app's speech URL at the local server. The finally block restores the earlier
        // value.
        String realSpeech = System.setProperty("ptes.speech.url", "http://127.0.0.1:" + speech.getAddress().getPort());
        try {
            open(null);
            // Registers one second of media, with no preparation delay, for the cache file the
            // player is given, so Robolectric's player can prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(activity.getCacheDir(), "speech.wav").getPath()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            translate("bom dia", "bueno día");
            activity.findViewById(R.id.btnSpeackInput).performClick();
            // Waits until ServiceClient's player exists and is playing the input speech.
            waitFor(() -> player() != null && player().isPlaying());
            MediaPlayer first = player();
            activity.findViewById(R.id.btnSpeackOutput).performClick();
            // Speaking the output replaces the player with a new instance.
            waitFor(() -> player() != first && player() != null);
            // Each request carries lang and the URL-encoded text with a leading encoded newline.
            // The accented í of the Spanish text arrives as the UTF-8 escape %C3%AD.
            assertEquals(Arrays.asList("lang=pt&text=%0Abom+dia", "lang=es&text=%0Abueno+d%C3%ADa"), asked);

            // Stopping the activity must release the player, which leaves the field null.
            controller.pause().stop();
            assertNull(player());
        } finally {
            System.setProperty("ptes.speech.url", realSpeech);
            speech.stop(0);
        }
    }

    /**
     * Reads the private player field from the ServiceClient instance for this activity. A missing
     * field fails the test as an AssertionError.
     */
    private MediaPlayer player() {
        try {
            Field field = ServiceClient.class.getDeclaredField("player");
            field.setAccessible(true);
            return (MediaPlayer) field.get(ServiceClient.getInstance(activity));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void swapFlipsLabelsAndDirectionAndTranslatesAgain() {
        open(null);
        assertEquals("Portuguese", text(R.id.tvlang1));
        // The Portuguese-to-Spanish direction leaves the Spanish word unchanged, and after the
        // swap it is translated the other way.
        translate("gracias", "gracias");
        // The swap exchanges the labels, translates the current input again in the new direction
        // and stores langIndex 1.
        activity.findViewById(R.id.btnSwap).performClick();
        assertEquals("Spanish", text(R.id.tvlang1));
        assertEquals("Portuguese", text(R.id.tvlang2));
        waitFor(() -> "obrigado".equals(text(R.id.etOutput)));
        assertEquals(1, AppSettings.getInstance(activity).getLangIndex());
        translate("bueno", "bom");
    }

    @Test
    public void translatesTextSharedFromAnotherApp() {
        // A plain-text ACTION_SEND launch puts the shared text into the input and translates it
        // without any click.
        open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "olá amigo"));
        assertEquals("olá amigo", text(R.id.etInput));
        waitFor(() -> "hola amigo".equals(text(R.id.etOutput)));
    }

    @Test
    public void recreatingKeepsTheButtonsVisibility() {
        open(null);
        translate("sim", "sí");
        int[] ids = {R.id.btnSpeackInput, R.id.btnSearch, R.id.btnCopy, R.id.btnSpeackOutput, R.id.btnShare};
        int[] before = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            before[i] = visibility(ids[i]);
        }
        // recreate destroys and rebuilds the activity, so the field must be refreshed before the
        // new views are read.
        activity = controller.recreate().get();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(before[i], visibility(ids[i]));
        }
    }

    @Test
    public void adsLoadOnStartAndTheInterstitialShowsOnThe14thTranslationThenEvery20th() throws Exception {
        open(null);
        assertEquals(View.VISIBLE, visibility(R.id.adView));
        // Each showing replaces the interstitial with a newly loaded object, so a changed
        // reference marks a showing.
        Field field = TranslatorActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        Object ad = field.get(activity);
        assertNotNull(ad);
        // The 34 distinct inputs cover the first showing at 14 and the next one 20 translations
        // later. Every other count must keep the same object.
        for (int n = 1; n <= 34; n++) {
            translate("casa " + n, "casa " + n);
            if (n == 14 || n == 34) {
                assertNotSame("shown and reloaded on " + n, ad, field.get(activity));
                ad = field.get(activity);
            } else {
                assertSame("not shown on " + n, ad, field.get(activity));
            }
        }
    }

    @Test
    public void upArrowClosesTheScreen() {
        open(null);
        // The home item is the action-bar up arrow, and selecting it finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
