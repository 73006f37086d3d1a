/*
 * Drives the Unity Ads plugin in a game made by withPlugin. It checks that init takes effect once
 * and writes GDPR consent into the SDK's metadata preferences only when asked, that nothing is
 * ready without init and a placement id, and the UnityAdsEvent strings for skippable and rewarded
 * videos. Skippable videos report as type interstitial, and the finish state, COMPLETED or
 * SKIPPED, comes as the last field.
 */
package plugin.bubadu.lib_ads.unityads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.bubadu.LuaGame;

@RunWith(RobolectricTestRunner.class)
public class UnityAdsTest {
    private LuaGame game;

    @Before
    public void start() {
        game = LuaGame.withPlugin("plugin.bubadu.lib_ads.unityads", "UnityAdsEvent");
    }

    @After
    public void exit() {
        game.exit();
    }

    private SharedPreferences metadata() {
        // Consent is read back from the private shared preferences file named by
        // MetaData.PREFERENCES.
        return game.activity().getSharedPreferences(MetaData.PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void initOncePerProcessWithConsentWhenAsked() {
        // With these arguments the stored consent is the string "false", matching the third
        // argument.
        assertEquals("true", game.eval("p.init('1234567', true, false, true)"));
        assertEquals("false", metadata().getString("gdpr.consent", null));
        // The second init still answers true but writes nothing, so the consent stays "false".
        assertEquals("true", game.eval("p.init('1234567', true, true, true)"));
        assertEquals("already initialized", "false", metadata().getString("gdpr.consent", null));
    }

    @Test
    public void notReadyWithoutInitOrPlacement() {
        // Before init every load, check and show answers false; the failed skippable load reports
        // interstitial:noads.
        assertEquals("false", game.eval("p.load_skippable_video('video')"));
        assertEquals("false", game.eval("p.is_video_loaded('rewardedVideo')"));
        assertEquals("false", game.eval("p.show_video('rewardedVideo')"));
        // An empty game id does not initialize, so this load still fails with noads.
        game.run("p.init('')");
        assertEquals("false", game.eval("p.load_video('rewardedVideo')"));
        game.run("p.init('1234567')");
        assertFalse("consent not asked", metadata().contains("gdpr.consent"));
        // After an init with a game id, an empty placement still fails; the three failures give
        // three noads events in call order.
        assertEquals("false", game.eval("p.load_video('')"));
        assertEquals("interstitial:noads,rewardedVideo:noads,rewardedVideo:noads", game.settle());
    }

    @Test
    public void skippableVideoLoadsAndShowsAsInterstitial() {
        game.run("p.init('1234567')");
        // Load and the loaded check answer true at once, without settling.
        assertEquals("true", game.eval("p.load_skippable_video('video')"));
        assertEquals("true", game.eval("p.is_skippable_video_loaded('video')"));
        assertEquals("true", game.eval("p.show_skippable_video('video')"));
        // Showing uses up the loaded video.
        assertEquals("false", game.eval("p.is_skippable_video_loaded('video')"));
        assertEquals("interstitial:loaded,interstitial:displayed,interstitial:finished:COMPLETED", game.settle());
    }

    @Test
    public void rewardedVideoFinishesOnlyWhenCompleted() {
        game.run("p.init('1234567')");
        assertEquals("true", game.eval("p.load_video('rewardedVideo')"));
        assertEquals("true", game.eval("p.is_video_loaded('rewardedVideo')"));
        game.run("p.show_video('rewardedVideo')");
        assertEquals("rewardedVideo:loaded,rewardedVideo:show_video_started,rewardedVideo:show_video_finished:COMPLETED",
                game.settle());

        game.run("events = {}");
        // With the next show skipped, the rewarded video must end with show_video_aborted carrying
        // SKIPPED; no new load is needed before this second show.
        ShowAdPlacementContent.skipNextShow();
        game.run("p.show_video('rewardedVideo')");
        assertEquals("rewardedVideo:show_video_started,rewardedVideo:show_video_aborted:SKIPPED", game.settle());
    }
}
