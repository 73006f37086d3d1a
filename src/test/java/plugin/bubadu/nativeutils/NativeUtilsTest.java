/*
 * Checks the advertising id functions of the native utils plugin: the synchronous getter and its
 * fallback chain, the cache that only a Play services id fills, and the async request that answers
 * with one AdvertisingIdEvent. The Play id and its tracking limit live in the shared preferences
 * that AdvertisingIdClient names, so the tests read and change them there; the fallback reads the
 * system secure settings.
 */
package plugin.bubadu.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import plugin.bubadu.LuaGame;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {
    private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";

    private LuaGame game;

    @Before
    public void start() throws Exception {
        // The cache is static and so outlives one test's game.
        Field cache = LuaLoader.class.getDeclaredField("GAID");
        cache.setAccessible(true);
        cache.set(null, null);
        game = LuaGame.withPlugin("plugin.bubadu.nativeutils", "AdvertisingIdEvent");
    }

    @After
    public void exit() {
        game.exit();
    }

    private String playId() {
        // The getter is called first so that an id has been fetched; its result is dropped and the
        // id stored under KEY_ID is returned instead.
        game.eval("p.getAdvertisingId()");
        return game.activity().getSharedPreferences(AdvertisingIdClient.PREFERENCES, Context.MODE_PRIVATE)
                .getString(AdvertisingIdClient.KEY_ID, null);
    }

    private void limitPlayTracking() {
        // commit writes synchronously, so the next call already sees the limit.
        game.activity().getSharedPreferences(AdvertisingIdClient.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(AdvertisingIdClient.KEY_LIMIT_AD_TRACKING, true).commit();
    }

    @Test
    public void getAdvertisingIdGivesPlayIdAndCachesIt() {
        assertEquals("nil", game.eval("p.getStoredAdvertisingId()"));
        String id = playId();
        assertEquals(id, game.eval("p.getAdvertisingId()"));
        assertEquals(id, game.eval("p.getStoredAdvertisingId()"));
    }

    @Test
    public void limitedPlayTrackingFallsBackToAmazonSettingsThenToZeroId() {
        limitPlayTracking();
        // With Play tracking limited and no secure settings present, the getter falls back to
        // ZERO_ID.
        assertEquals("no Amazon settings", ZERO_ID, game.eval("p.getAdvertisingId()"));

        ContentResolver settings = game.activity().getContentResolver();
        // A secure-settings limit of 0 lets their advertising_id be used, but that id is never
        // stored.
        Settings.Secure.putInt(settings, "limit_ad_tracking", 0);
        Settings.Secure.putString(settings, "advertising_id", "amazon-id");
        assertEquals("amazon-id", game.eval("p.getAdvertisingId()"));
        assertEquals("only a Play id is cached", "nil", game.eval("p.getStoredAdvertisingId()"));

        // Once the secure settings limit tracking too, the getter falls back to ZERO_ID again.
        Settings.Secure.putInt(settings, "limit_ad_tracking", 1);
        assertEquals(ZERO_ID, game.eval("p.getAdvertisingId()"));
    }

    @Test
    public void requestAsyncSendsOneEventWithIdAndCachesIt() {
        // The request answers true at once; the id arrives later as the event's gaid field, the
        // only field recorded, so the events string equals the id.
        assertEquals("true", game.eval("p.requestAdvertisingId_async()"));
        String id = playId();
        game.settle();
        assertEquals(id, game.eval("table.concat(events, ',')"));
        assertEquals(id, game.eval("p.getStoredAdvertisingId()"));
    }

    @Test
    public void requestAsyncWithoutIdSendsErrorAndKeepsCachedId() {
        String id = playId();
        limitPlayTracking();
        // With tracking limited the async request reports the error text as its only field, and
        // the id cached earlier stays.
        game.run("p.requestAdvertisingId_async()");
        game.settle();
        assertEquals("can not retrieve advertising id", game.eval("table.concat(events, ',')"));
        assertEquals(id, game.eval("p.getStoredAdvertisingId()"));
    }

    @Test
    public void randomUuidIsNewEachCall() {
        String first = game.eval("p.get_random_UUID()");
        // The pattern requires lowercase hex in groups of 8, 4, 4, 4 and 12.
        assertTrue(first, first.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        assertNotEquals(first, game.eval("p.get_random_UUID()"));
    }
}
