/*
 * Checks the behaviour that all five plugin modules share, on an activity built by Robolectric. It
 * covers: require yielding one cached table of functions, BL_Events reaching Lua listeners only
 * once queued work is settled, SetDebugMode switching the console lines printed on suspend and
 * resume, and the example script hearing every plugin's event. Each test starts its own LuaGame
 * and the @After method exits it. Tests that exit early rely on exit doing nothing on an activity
 * that is already destroyed.
 */
package plugin.bubadu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static plugin.bubadu.LuaGame.printedBy;

import com.bubadu.utils.BL_Events;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Each row holds the module name, the prefix its debug lines start with, and one function the
     * module must export; the prefix is matched against console output, so it has to follow the
     * plugin's version string.
     */
    private static final String[][] PLUGINS = {
            {"plugin.bubadu.nativeutils", "plugin.nativeutils 1.04", "getAdvertisingId"},
            {"plugin.bubadu.lib_ads.admob", "plugin.admob 1.05", "load_banner"},
            {"plugin.bubadu.lib_ads.kidoz", "plugin.kidoz 1.03", "load_panel"},
            {"plugin.bubadu.lib_ads.mytarget", "plugin.mytarget 1.04", "load_banner"},
            {"plugin.bubadu.lib_ads.unityads", "plugin.unityads 1.03", "load_skippable_video"},
    };

    private LuaGame game;

    @After
    public void exit() {
        game.exit();
    }

    @Test
    public void requireGivesEachPluginsTableOfFunctions() {
        game = LuaGame.start(null);
        for (String[] plugin : PLUGINS) {
            game.run("m = require '" + plugin[0] + "'");
            assertEquals("function", game.eval("type(m." + plugin[2] + ")"));
            assertEquals("function", game.eval("type(m.SetDebugMode)"));
            // == compares tables by identity, so a second require must return the very same table,
            // not a new one.
            assertEquals("true", game.eval("m == require '" + plugin[0] + "'"));
        }
        // Only pcall's first result reaches tostring, so "false" means that requiring an unknown
        // module raised an error rather than giving nil.
        assertEquals("false", game.eval("pcall(require, 'plugin.bubadu.none')"));
    }

    @Test
    public void sentEventReachesRuntimeListenerWithItsFields() {
        game = LuaGame.start(null);
        game.run("got = {}\nRuntime:addEventListener('TestEvent', function(e) got[#got + 1] = e.name .. ' ' .. e.status end)");
        Map<String, Object> info = new HashMap<>();
        info.put("status", "loaded");
        BL_Events.sendRuntimeEvent("TestEvent", info);
        // Right after sending, the listener has not run yet and #got is still 0; only settle runs
        // the queued task.
        assertEquals("sent later, on the runtime's thread", "0", game.eval("#got"));
        game.settle();
        assertEquals("TestEvent loaded", game.eval("table.concat(got, ',')"));

        // After exit there is no activity, so the second send must be dropped and got keeps its
        // single entry.
        game.exit();
        BL_Events.sendRuntimeEvent("TestEvent", info);
        game.settle();
        assertEquals("no activity, nothing sent", "1", game.eval("#got"));
    }

    @Test
    public void setDebugModeSwitchesDebugLinesOfLifecycleCalls() {
        game = LuaGame.start(null);
        StringBuilder requires = new StringBuilder();
        for (String[] plugin : PLUGINS) {
            requires.append("require('").append(plugin[0]).append("').SetDebugMode(true)\n");
            // SetDebugMode must raise an error when its argument is missing or is not a boolean;
            // pcall gives false in both cases.
            assertEquals("false", game.eval("pcall(require('" + plugin[0] + "').SetDebugMode)"));
            assertEquals("false", game.eval("pcall(require('" + plugin[0] + "').SetDebugMode, 'yes')"));
        }
        game.run(requires.toString());
        // Pausing and resuming reach the runtime listeners as onSuspended and onResumed, and those
        // are the calls that print the debug lines.
        String printed = printedBy(() -> game.suspendAndResume());
        for (String[] plugin : PLUGINS) {
            assertTrue(printed, printed.contains(plugin[1] + ": onSuspended"));
            assertTrue(printed, printed.contains(plugin[1] + ": onResumed"));
        }

        // Replacing true with false in the same script turns every plugin's debug mode off, so no
        // line containing ": on" may follow.
        game.run(requires.toString().replace("true", "false"));
        assertFalse(printedBy(() -> game.suspendAndResume()).contains(": on"));
    }

    @Test
    public void exampleScriptHearsEventsOfEveryPlugin() {
        // game is assigned inside the lambda so that output printed while the script first runs is
        // captured too, and @After can still exit it.
        String printed = printedBy(() -> {
            game = LuaGame.start("examples/main.lua");
            game.settle();
        });
        for (String event : new String[] {"AdvertisingIdEvent", "AdmobEvent", "KidozEvent", "MyTargetEvent", "UnityAdsEvent"}) {
            assertTrue(printed, printed.contains("name=" + event));
        }
    }
}
