/*
 * Drives the AdMob plugin from Lua in a game made by withPlugin. It checks the ad requests the
 * plugin builds (network extras and test devices), the views it places on the overlay, and the
 * AdmobEvent strings that settle returns in order. Each test gets a fresh game, and the @After
 * exit also destroys the ads, which the last test checks.
 */
package plugin.bubadu.lib_ads.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import plugin.bubadu.LuaGame;

@RunWith(RobolectricTestRunner.class)
public class AdmobTest {
    private static final String BANNER = "'ca-app-pub-3940256099942544/6300978111'";
    private static final String INTERSTITIAL = "'ca-app-pub-3940256099942544/1033173712'";
    private static final String VIDEO = "'ca-app-pub-3940256099942544/5224354917'";

    private LuaGame game;

    @Before
    public void start() {
        game = LuaGame.withPlugin("plugin.bubadu.lib_ads.admob", "AdmobEvent");
    }

    @After
    public void exit() {
        game.exit();
    }

    /**
     * Inits with the given flags and then loads an interstitial, so the request read back is one
     * built after that init; only the extras kept for AdMobAdapter are returned.
     */
    private Bundle extrasOfNextRequest(String init) {
        game.run("p.init('ca-app-pub-3940256099942544~3347511713', " + init + ")\np.load_interstitial(" + INTERSTITIAL + ")");
        return MobileAds.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class);
    }

    private AdView banner() {
        return game.overlayView();
    }

    @Test
    public void initGdprFlagsShapeEveryRequest() {
        // The rating "G" is expected whatever the flags are; npa "1" is expected only when the
        // second argument is false and the third is true.
        Bundle extras = extrasOfNextRequest("false, true");
        assertEquals("G", extras.getString("max_ad_content_rating"));
        assertEquals("1", extras.getString("npa"));
        // Each init replaces the earlier flags, so the npa from the previous call must not linger.
        assertNull("consent given", extrasOfNextRequest("true, true").getString("npa"));
        extras = extrasOfNextRequest("false, false");
        assertNull("gdpr not asked", extras.getString("npa"));
        assertEquals("G", extras.getString("max_ad_content_rating"));
    }

    @Test
    public void testDevicesKeepStringValuesUnderStringOrNumberKeys() {
        // Only string values under string or number keys count, and the empty string is dropped,
        // so "A", "B" and "C" remain while 3, "" and the value under the boolean key are skipped.
        game.run("p.set_test_devices{'A', [5] = 'B', x = 'C', y = 3, z = '', [true] = 'D'}\np.load_interstitial(" + INTERSTITIAL + ")");
        assertEquals(new HashSet<>(Arrays.asList("A", "B", "C")), MobileAds.getLastRequest().getTestDevices());
        String listed = LuaGame.printedBy(() -> game.run("p.list_test_devices()"));
        // The listing prints each device under its own key, so the number key 5 shows as [5].
        assertTrue(listed, listed.contains("test_device [5] = B"));

        // A plain string instead of a table leaves no test devices at all, rather than adding "A".
        game.run("p.set_test_devices('A')\np.load_interstitial(" + INTERSTITIAL + ")");
        assertTrue(MobileAds.getLastRequest().getTestDevices().isEmpty());
    }

    @Test
    public void bannerLoadsAtBottomAndHidesAndShows() {
        // load_banner answers true when it starts a load, and the trailing "bottom" sets where the
        // banner goes.
        assertEquals("true", game.eval("p.load_banner(" + BANNER + ", true, false, false, 'bottom')"));
        assertEquals("banner:loaded", game.settle());
        // Bottom placement is also centered horizontally; the gravity is read from the layout
        // params the banner has in the overlay FrameLayout.
        assertEquals(Gravity.CENTER | Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, banner().getVisibility());
        game.run("p.hide_banner()");
        assertEquals(View.GONE, banner().getVisibility());
        game.run("p.show_banner()");
        assertEquals(View.VISIBLE, banner().getVisibility());
    }

    @Test
    public void bannerHiddenBeforeLoadStaysHiddenAndBadIdGetsNoAds() {
        // An empty unit id must give a noads event with "Invalid request", and with no position
        // given the banner goes to the top; this game checks only these two.
        game.run("p.load_banner('', false, false, false)\np.hide_banner()");
        assertEquals("banner:noads:Invalid request", game.settle());
        assertEquals(Gravity.CENTER | Gravity.TOP, ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);

        // A fresh game is needed because overlayView allows just one banner; the @After exit then
        // ends this second game.
        game.exit();
        game = LuaGame.withPlugin("plugin.bubadu.lib_ads.admob", "AdmobEvent");
        // hide_banner runs before the load completes, and the later loaded event must not make the
        // banner visible again.
        game.run("p.load_banner(" + BANNER + ")\np.hide_banner()");
        assertEquals("banner:loaded", game.settle());
        assertEquals(View.GONE, banner().getVisibility());
    }

    @Test
    public void interstitialLoadsReportsLoadedAndShows() {
        game.run("p.load_interstitial(" + INTERSTITIAL + ")");
        assertEquals("interstitial:loaded", game.settle());
        // The answer comes through a callback that runs only when queued work is settled, so
        // is_loaded is still nil right after the call.
        game.run("p.is_interstitial_loaded(function(loaded) is_loaded = loaded end)");
        assertEquals("nil", game.eval("is_loaded"));
        game.settle();
        assertEquals("true", game.eval("is_loaded"));
        game.run("p.show_interstitial()");
        // settle returns every event since the game began, which is why the first "loaded" appears
        // again before opened and closed.
        assertEquals("interstitial:loaded,interstitial:opened,interstitial:closed", game.settle());
        game.run("p.is_interstitial_loaded(function(loaded) is_loaded = loaded end)");
        game.settle();
        // After the shown ad closes, the interstitial counts as not loaded until it is loaded
        // again.
        assertEquals("false", game.eval("is_loaded"));

        // Without a unit id the load fails with "Invalid request"; endsWith skips the earlier
        // events that are still in the list.
        game.run("p.load_interstitial()");
        assertTrue(game.settle().endsWith(",interstitial:noads:Invalid request"));
    }

    @Test
    public void rewardedVideoFinishesOrIsAbortedWhenClosedEarly() {
        game.run("p.load_video(" + VIDEO + ")");
        assertEquals("rewardedVideo:loaded", game.settle());
        game.run("p.is_video_loaded(function(loaded) is_loaded = loaded end)");
        game.settle();
        assertEquals("true", game.eval("is_loaded"));
        // Loading while a video is ready still reports loaded, so two loaded events come before
        // the show sequence.
        game.run("p.load_video(" + VIDEO + ")");
        game.run("p.show_video()");
        assertEquals("rewardedVideo:loaded,rewardedVideo:loaded,rewardedVideo:displayed,"
                + "rewardedVideo:show_video_started,rewardedVideo:show_video_finished", game.settle());

        // Emptying events in Lua resets what settle returns, so only this second round is
        // compared.
        game.run("events = {}\np.load_video(" + VIDEO + ")");
        game.settle();
        // With the next show closed early, the test expects show_video_aborted in place of
        // show_video_finished.
        RewardedVideoAd.closeNextShowEarly();
        game.run("p.show_video()");
        assertEquals("rewardedVideo:loaded,rewardedVideo:displayed,"
                + "rewardedVideo:show_video_started,rewardedVideo:show_video_aborted", game.settle());
    }

    @Test
    public void suspendAndResumeReachAdsAndExitDestroysThem() {
        game.run("p.load_banner(" + BANNER + ")\np.load_video(" + VIDEO + ")");
        game.settle();
        // The test takes the video instance that MobileAds gives for the application context, and
        // expects it to be the one that pause, resume and exit reach, just like the banner.
        RewardedVideoAd video = MobileAds.getRewardedVideoAdInstance(game.activity().getApplicationContext());
        game.controller.pause();
        assertTrue(banner().isPaused());
        assertTrue(video.isPaused());
        game.controller.resume();
        assertFalse(banner().isPaused());
        assertFalse(video.isPaused());

        // The banner is kept in a local so that it can still be checked after the game is gone.
        AdView banner = banner();
        game.exit();
        assertTrue(banner.isDestroyed());
        assertTrue(video.isDestroyed());
    }
}
