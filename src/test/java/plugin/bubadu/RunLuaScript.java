/*
 * Runs one Lua script end to end, settling after start, after suspend and resume, and after exit,
 * so that the work each phase queued has finished before the next phase; it asserts nothing, so it
 * fails only if something throws.
 */
package plugin.bubadu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the engine's part for the Lua script named by -Dscript (examples/main.lua by
 * default), lets its work and events run out, then suspends, resumes and exits the game.
 * Run with: mvn -q test -Dtest=RunLuaScript -Dscript=examples/main.lua
 */
@RunWith(RobolectricTestRunner.class)
public class RunLuaScript {
    @Test
    public void run() {
        LuaGame game = LuaGame.start(System.getProperty("script", "examples/main.lua"));
        game.settle();
        game.suspendAndResume();
        game.settle();
        game.exit();
        // The final settle returns null, as the activity is destroyed by then.
        game.settle();
    }
}
