/*
 * Drives the myTarget plugin in a game made by withPlugin. It checks init's answer with and
 * without an activity, where the banner sits and whether it is visible, what happens when a slot
 * is not a number or gets no ad, and the MyTargetEvent sequences for interstitials and rewarded
 * videos. Slots are passed as strings of digits, and show functions answer true only once per
 * load.
 */
package plugin.bubadu.lib_ads.mytarget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.my.target.ads.MyTargetView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.bubadu.LuaGame;

@RunWith(RobolectricTestRunner.class)
public class MyTargetTest {
    private LuaGame game;

    @Before
    public void start() {
        game = LuaGame.withPlugin("plugin.bubadu.lib_ads.mytarget", "MyTargetEvent");
    }

    @After
    public void exit() {
        game.exit();
    }

    private MyTargetView banner() {
        return game.overlayView();
    }

    @Test
    public void initIsTrueWithActivityAndFalseWithout() {
        assertEquals("true", game.eval("p.init(true, true)"));
        // After exit there is no activity, so init must answer false; eval still runs on the
        // game's Lua state.
        game.exit();
        assertEquals("false", game.eval("p.init(true, true)"));
    }

    @Test
    public void bannerLoadsAtBottomAndHidesAndShows() {
        assertEquals("true", game.eval("p.load_banner('123', 'bottom')"));
        assertEquals("banner:loaded", game.settle());
        // BOTTOM | CENTER is the same value as CENTER | BOTTOM; the order of the flags does not
        // matter.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);
        game.run("p.hide_banner()");
        assertEquals(View.GONE, banner().getVisibility());
        game.run("p.show_banner()");
        assertEquals(View.VISIBLE, banner().getVisibility());
    }

    @Test
    public void bannerHiddenBeforeLoadStaysHiddenAndSlotThatIsNotNumberGivesFalse() {
        // A slot that is not a whole number, or no slot at all, makes each load answer false and
        // put no view on the overlay.
        assertEquals("false", game.eval("p.load_banner('abc')"));
        assertEquals("false", game.eval("p.load_interstitial()"));
        assertEquals("false", game.eval("p.load_video('1.5')"));
        assertEquals(0, game.activity().getOverlayView().getChildCount());

        // Slot 0 is a number, so a banner is made, but it receives a noads event that names the
        // slot.
        game.run("p.load_banner('0')");
        assertEquals("banner:noads:No ad for slot 0", game.settle());
        // Loading slot 123 after a noads still yields noads for slot 0 rather than loaded; the
        // overlay still holds one banner, now hidden.
        game.run("events = {}\np.load_banner('123')\np.hide_banner()");
        assertEquals("retried after noads", "banner:noads:No ad for slot 0", game.settle());
        assertEquals(View.GONE, banner().getVisibility());
    }

    @Test
    public void interstitialShowsOncePerLoad() {
        game.run("p.load_interstitial('123')");
        assertEquals("interstitial:loaded", game.settle());
        assertEquals("true", game.eval("p.show_interstitial()"));
        assertEquals("false", game.eval("p.show_interstitial()"));
        // Only the first show adds events; they come as loaded, opened, video completed and
        // closed.
        assertEquals("interstitial:loaded,interstitial:opened,interstitial:onVideoCompleted,interstitial:closed", game.settle());
        // A new load makes show answer true again.
        game.run("p.load_interstitial('123')");
        game.settle();
        assertEquals("true", game.eval("p.show_interstitial()"));
    }

    @Test
    public void rewardedVideoShowsOncePerLoad() {
        game.run("p.load_video('123')");
        game.settle();
        assertEquals("true", game.eval("p.show_video()"));
        // As with interstitials, the second show answers false and adds no events.
        assertEquals("false", game.eval("p.show_video()"));
        assertEquals("rewardedVideo:loaded,rewardedVideo:show_video_started,rewardedVideo:show_video_finished,rewardedVideo:closed",
                game.settle());
    }

    @Test
    public void exitDestroysAdsAndTakesBannerOffOverlay() {
        game.run("p.load_banner('123')");
        game.settle();
        // Banner and overlay are kept before exit, since afterwards the overlay must be empty and
        // the banner destroyed.
        MyTargetView banner = banner();
        FrameLayout overlay = game.activity().getOverlayView();
        game.exit();
        assertTrue(banner.isDestroyed());
        assertEquals(0, overlay.getChildCount());
    }
}
