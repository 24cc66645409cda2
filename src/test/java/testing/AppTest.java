/*
 * Starts the local translation and speech servers once, when the class initializes, and publishes
 * their URLs in the system properties ptes.translation.url and ptes.speech.url. Before and after
 * each test, the static instance field of each listed singleton class is set to null by
 * reflection. waitFor lets a test poll a condition while draining the main looper.
 */
package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import servers.SpeechServer;
import servers.TranslationServer;

/**
 * Base of the app's tests: runs the stand-in translation and speech servers on free ports of this
 * machine, points the app at them, and gives every test fresh singletons of the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Each named class must declare a static field called instance, or the reflection in
     * resetSingletons throws and the test fails in setup.
     */
    private static final String[] SINGLETONS = {"app.favorites.db.StudyDatabase",
            "app.favorites.db.RandomWordSource", "dordelin.alldict.com.base.util.AppSettings",
            "dordelin.alldict.com.base.util.TimestampPrefs", "dordelin.alldict.com.base.util.ServiceClient"};

    static {
        try {
            // Port 0 lets the OS pick a free port, and the URL is built from the port the server
            // actually bound.
            System.setProperty("ptes.translation.url",
                    "http://127.0.0.1:" + TranslationServer.start(0).getAddress().getPort() + "/translate");
            System.setProperty("ptes.speech.url",
                    "http://127.0.0.1:" + SpeechServer.start(0).getAddress().getPort() + "/speech");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Before
    @After
    public void resetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            Object instance = field.get(null);
            // Only the study database is closed before its reference is dropped; the other
            // instances are just set to null.
            if (instance != null && name.endsWith("StudyDatabase")) {
                instance.getClass().getMethod("close").invoke(instance);
            }
            field.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the tasks queued on the main looper, which the condition may be waiting
            // for.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
