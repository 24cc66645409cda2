/*
 * Tests the BannerDialog that MainActivity shows at start: when it appears, how its pages advance
 * and when the next showing is scheduled. Consent is stored before each test, and the
 * Choreographer is paused so the page bars move only when run advances the clock in 15 ms frames.
 * nextIn turns the stored next-showing time, kept in seconds, into seconds from now, which tests
 * compare with one day (86400) or ten days (864000).
 */
package dordelin.alldict.com.base.util.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.prodict.ptes.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import dordelin.alldict.com.base.ui.activity.MainActivity;
import testing.AppTest;

public class BannerTest extends AppTest {
    /**
     * Web link of the promoted app, whose package the rate badge's market: link must keep.
     */
    private static final String WEB = "https://play.google.com/store/apps/details?id=com.example.promo";
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void consentGiven() {
        app.getSharedPreferences("consent", 0).edit().putString("status", "PERSONALIZED").commit();
        // Unpaused, Robolectric's Choreographer moves the clock 15 ms on every frame request, so any
        // idle (setup() too) runs each 6 s bar to its end and chains to the rate page at once.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Builds a fresh MainActivity, runs one frame and returns the fragment tagged Banner, or null
     * when none is shown.
     */
    private BannerDialog start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(15);
        return (BannerDialog) activity.getSupportFragmentManager().findFragmentByTag("Banner");
    }

    /** Advances the clock frame by frame, as a paused Choreographer draws only on clock moves. */
    private static void run(long ms) {
        // Rounds up to whole frames: for example, run(5900) takes 394 frames, which is 5910 ms.
        for (long t = 0; t < ms; t += 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        }
    }

    private long nextIn() {
        // Seconds from now to the stored next-showing time. A missing key reads as 0.
        return app.getSharedPreferences("timestamps", 0).getLong("nextBannerTime", 0) - System.currentTimeMillis() / 1000;
    }

    private void clickOnRatePage(BannerDialog dialog, int id) {
        ((ViewPager2) dialog.requireView().findViewById(R.id.viewPager)).setCurrentItem(3, false);
        run(15);
        dialog.requireView().findViewById(id).performClick();
        run(15);
        // Each rate-page action must close the banner.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Banner"));
    }

    @Test
    public void showsOnceADayWithNetwork() {
        assertTrue(start().getDialog().isShowing());
        // A showing sets the next one about a day ahead, within one second, so a second start in
        // the same test shows nothing.
        assertEquals(86400, nextIn(), 1);
        assertNull(start());
    }

    @Test
    public void notShownWithoutNetwork() {
        // A disconnected Wi-Fi network as the active network makes the banner skip, and no next
        // time is stored.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertNull(start());
        assertEquals(0, app.getSharedPreferences("timestamps", 0).getLong("nextBannerTime", 0));
    }

    @Test
    public void pageAdvancesWhenBarFilledAndWhenTapped() {
        ViewPager2 pager = start().requireView().findViewById(R.id.viewPager);
        // At 5910 ms the 6 s bar is not full, so page 0 stays. The 14 frames that follow bring the
        // clock to 6120 ms and move the pager to page 1.
        run(5900);
        assertEquals(0, pager.getCurrentItem());
        run(200);
        assertEquals(1, pager.getCurrentItem());
        ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(2, pager.getCurrentItem());
        // The bar starts again on the new page, so 5910 ms later the pager is still on page 2.
        run(5900);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void googleBadgeRatesInStoreAndWaitsTenDays() {
        clickOnRatePage(start(), R.id.ivGoogle);
        assertEquals(864000, nextIn(), 1);
        // The rate badge opens a market: details link for the same package and sets the next
        // showing ten days out.
        assertEquals("market://details?id=com.example.promo", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void googleBadgeOpensWebPageWithoutStoreApp() {
        // With activity checks on, only the web link resolves, so the market link cannot start and
        // the badge falls back to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), new ResolveInfo());
        clickOnRatePage(start(), R.id.ivGoogle);
        assertEquals(WEB, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void laterWaitsOneDay() {
        BannerDialog dialog = start();
        // Zeroing the time stored by this showing means the one-day value checked later must come
        // from the Later button.
        app.getSharedPreferences("timestamps", 0).edit().putLong("nextBannerTime", 0).commit();
        clickOnRatePage(dialog, R.id.btnLater);
        assertEquals(86400, nextIn(), 1);
    }

    @Test
    public void closeButtonCloses() {
        // The close icon removes the banner fragment within one frame.
        start().requireView().findViewById(R.id.ivClose).performClick();
        run(15);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Banner"));
    }
}
