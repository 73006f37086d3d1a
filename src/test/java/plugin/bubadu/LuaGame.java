/*
 * Wraps one game for tests. The constructor registers a runtime listener before it builds the
 * activity, so onLoaded, fired during onCreate, hands over the Lua state that run and eval then
 * use on the test thread. settle drives the main looper and the AsyncTask pool until both stay
 * idle, which is when queued runtime tasks and plugin callbacks have finished. The lifecycle
 * helpers all go through one ActivityController, so pause, resume and destroy reach the listeners
 * in order.
 */
package plugin.bubadu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ThreadPoolExecutor;

/** A game as the engine runs it: the activity, its Lua state, and the work it has queued. */
public class LuaGame {
    public final ActivityController<CoronaActivity> controller;
    private LuaState L;

    private LuaGame(String script) {
        // The listener has to be added before setup, because onLoaded fires inside onCreate; the
        // activity clears all listeners on destroy, so each game registers its own.
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
            public void onLoaded(CoronaRuntime runtime) { L = runtime.getLuaState(); }
            public void onStarted(CoronaRuntime runtime) { }
            public void onSuspended(CoronaRuntime runtime) { }
            public void onResumed(CoronaRuntime runtime) { }
            public void onExiting(CoronaRuntime runtime) { }
        });
        Intent intent = new Intent().putExtra(CoronaActivity.EXTRA_SCRIPT, script);
        // setup runs create, start and resume, so the script has already run and L is set by the
        // time the constructor returns.
        controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
    }

    /** Starts a game on the script at the given path, or on none. */
    public static LuaGame start(String script) {
        return new LuaGame(script);
    }

    /** Starts a game that requires a plugin as the global p and records its events in events. */
    public static LuaGame withPlugin(String module, String eventName) {
        LuaGame game = new LuaGame(null);
        // Fields that an event lacks add nothing, and the key list sets the order, so type banner,
        // status noads and error "Invalid request" are recorded as "banner:noads:Invalid request";
        // table.concat needs string or number fields.
        game.run("p = require '" + module + "'\nevents = {}\n"
                + "Runtime:addEventListener('" + eventName + "', function(e)\n"
                + "  local fields = {}\n"
                + "  for _, key in ipairs{'type', 'status', 'info', 'state', 'gaid', 'error'} do fields[#fields + 1] = e[key] end\n"
                + "  events[#events + 1] = table.concat(fields, ':')\n"
                + "end)");
        return game;
    }

    public CoronaActivity activity() {
        return controller.get();
    }

    /** The one view that the game's plugins put on the overlay. */
    @SuppressWarnings("unchecked")
    public <V extends View> V overlayView() {
        FrameLayout overlay = activity().getOverlayView();
        // Fails the test unless exactly one view is on the overlay, so a plugin that adds none, or
        // a second one, breaks every caller.
        assertEquals(1, overlay.getChildCount());
        return (V) overlay.getChildAt(0);
    }

    public void run(String chunk) {
        // Lua errors raised while loading or calling come back as Java exceptions and fail the
        // test.
        L.load(chunk, "=test");
        L.call(0, 0);
    }

    /** The value of a Lua expression, as tostring gives it. */
    public String eval(String expression) {
        // The extra parentheses keep only the first value, so eval of a pcall gives just "true" or
        // "false", and tostring turns nil into "nil".
        L.load("return tostring((" + expression + "))", "=test");
        L.call(0, 1);
        String value = L.toString(-1);
        // Popping the result keeps the stack balanced across many evals.
        L.pop(1);
        return value;
    }

    /** Runs queued work, background tasks and events until none is left, and returns the events. */
    public String settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The loop ends only after three passes in a row find the looper idle and the pool with no
        // running or queued task; a single quiet pass is not enough, because a task finishing on a
        // pool thread can post to the looper just after the check.
        for (int quiet = 0; quiet < 3; ) {
            main.idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && main.isIdle()) {
                quiet++;
            } else {
                quiet = 0;
            }
            try {
                // Gives pool threads time to run; settle therefore takes at least three sleeps,
                // about 15 ms.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Gives null once the activity is destroyed or if no Lua state arrived; "events or {}"
        // gives an empty string for games not made by withPlugin.
        return L == null || controller.get().isDestroyed() ? null : eval("table.concat(events or {}, ',')");
    }

    public void suspendAndResume() {
        // The activity tells onResumed only after a pause, so resuming alone would reach no
        // listener.
        controller.pause().resume();
    }

    public void exit() {
        // The guard lets a test exit early and the @After exit run again without a second destroy.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** What an action prints to the console. */
    public static String printedBy(Runnable action) {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes every print reach the buffer at once; the finally block puts System.out
        // back even when the action throws.
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
        } finally {
            System.setOut(console);
        }
        return printed.toString();
    }
}
