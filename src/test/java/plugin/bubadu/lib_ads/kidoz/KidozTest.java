/*
 * Drives the Kidoz plugin in a game made by withPlugin. It checks init and its logging, where the
 * panel lands and how it shows and hides, and the KidozEvent order for interstitials and rewarded
 * videos. Loads here need a prior init, and show functions answer whether they showed, so the
 * tests read return values through eval and events through settle.
 */
package plugin.bubadu.lib_ads.kidoz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.kidoz.sdk.api.PanelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.bubadu.LuaGame;

@RunWith(RobolectricTestRunner.class)
public class KidozTest {
    private static final String INIT = "p.init('5', 'i0tnrdwdtq0dm36cqcpg6uyuwupkj76s')";

    private LuaGame game;

    @Before
    public void start() {
        game = LuaGame.withPlugin("plugin.bubadu.lib_ads.kidoz", "KidozEvent");
    }

    @After
    public void exit() {
        game.exit();
    }

    private PanelView panel() {
        return game.overlayView();
    }

    private int panelGravity() {
        // Gravity is read from the layout params of the panel's first child, not from the panel
        // itself.
        return ((FrameLayout.LayoutParams) panel().getChildAt(0).getLayoutParams()).gravity;
    }

    @Test
    public void initStartsSdkAndLoggingReachesIt() {
        String printed = LuaGame.printedBy(() -> {
            // Debug mode makes the plugin print its own init result, and enabled logging lets the
            // SDK print its lines; both are captured from the console.
            game.run("p.SetDebugMode(true)\np.setLoggingEnabled(true)\n" + INIT);
            game.settle();
        });
        assertTrue(printed, printed.contains("KidozSDK: initialize 5"));
        // The prefix is the plugin's name and version, so this string has to follow the version.
        assertTrue(printed, printed.contains("plugin.kidoz 1.03: init success"));

        printed = LuaGame.printedBy(() -> {
            // Debug mode is still on from the first run; with logging off the SDK prints nothing,
            // and an empty id and token must make init report failure.
            game.run("p.setLoggingEnabled(false)\np.init('', '')");
            game.settle();
        });
        assertFalse(printed, printed.contains("KidozSDK:"));
        assertTrue(printed, printed.contains("plugin.kidoz 1.03: init failed"));
    }

    @Test
    public void panelTakesConfigurationShowsExpandedAndHidesCollapsed() {
        // "top", "right" becomes TOP | END, where END is the right edge in a left-to-right layout.
        assertEquals("true", game.eval("p.load_panel('top', 'right')"));
        assertEquals(Gravity.TOP | Gravity.END, panelGravity());
        game.run("p.show_panel(true)");
        assertEquals(View.VISIBLE, panel().getVisibility());
        // show_panel(true) opens the panel expanded; a plain show_panel() leaves it collapsed, as
        // the last check shows after hide collapsed it.
        assertTrue(panel().getIsPanelViewExpanded());
        game.run("p.hide_panel()");
        assertEquals(View.GONE, panel().getVisibility());
        assertFalse(panel().getIsPanelViewExpanded());
        game.run("p.show_panel()");
        assertFalse(panel().getIsPanelViewExpanded());
    }

    @Test
    public void panelFallsBackToBottomLeft() {
        // Unknown words fall back to bottom-left, and the second load_panel neither moves the
        // panel nor adds a view, so the valid "top", "right" never takes effect.
        game.run("p.load_panel('middle', 'up')\np.load_panel('top', 'right')");
        assertEquals(Gravity.BOTTOM | Gravity.START, panelGravity());
    }

    @Test
    public void interstitialLoadsOnlyAfterInitAndShowsOncePerLoad() {
        // Before init the load fails at once, and there is nothing to show.
        game.run("p.load_interstitial()");
        assertEquals("interstitial:failed", game.settle());
        assertEquals("false", game.eval("p.show_interstitial()"));

        // Emptying events drops the earlier failure, so the next settle lists only this round.
        game.run("events = {}\n" + INIT + "\np.load_interstitial()");
        assertEquals("interstitial:loaded", game.settle());
        assertEquals("true", game.eval("p.is_interstitial_loaded()"));
        // A load while an interstitial is ready reports loaded with info "already_loaded" instead
        // of loading again.
        game.run("p.load_interstitial()");
        assertEquals("true", game.eval("p.show_interstitial()"));
        // Showing uses up the loaded ad at once, before any event is settled.
        assertEquals("false", game.eval("p.is_interstitial_loaded()"));
        assertEquals("interstitial:loaded,interstitial:loaded:already_loaded,interstitial:displayed,interstitial:closed",
                game.settle());
    }

    @Test
    public void rewardedVideoStartsAndRewards() {
        game.run(INIT + "\np.load_video()");
        assertEquals("rewardedVideo:loaded", game.settle());
        assertEquals("true", game.eval("p.is_video_loaded()"));
        assertEquals("true", game.eval("p.show_video()"));
        // A second show gives false because the loaded video is used up; the events then run from
        // displayed through reward to closed.
        assertEquals("false", game.eval("p.show_video()"));
        assertEquals("rewardedVideo:loaded,rewardedVideo:displayed,rewardedVideo:started,rewardedVideo:reward,rewardedVideo:closed",
                game.settle());
    }
}
