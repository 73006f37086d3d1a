// Stand-in for the Corona engine's CoronaActivity: opens the runtime, runs the game's Lua script
// (the file named by the intent extra "script", if any) between onLoaded and onStarted, and tells
// the runtime listeners of suspend, resume and exit. Its overlay view lies over the content.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.Consumer;

public class CoronaActivity extends Activity {
    public static final String EXTRA_SCRIPT = "script";

    private CoronaRuntime runtime;
    private FrameLayout overlay;
    private boolean suspended = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        overlay = new FrameLayout(this);
        content.addView(overlay);
        setContentView(content);

        CoronaEnvironment.activity = this;
        runtime = CoronaRuntime.open();
        tell(listener -> listener.onLoaded(runtime));
        String script = getIntent().getStringExtra(EXTRA_SCRIPT);
        if (script != null) {
            try {
                runtime.getLuaState().load(new String(Files.readAllBytes(Paths.get(script))), "@" + script);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            runtime.getLuaState().call(0, 0);
        }
        tell(listener -> listener.onStarted(runtime));
    }

    @Override
    protected void onPause() {
        super.onPause();
        suspended = true;
        tell(listener -> listener.onSuspended(runtime));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (suspended) {
            suspended = false;
            tell(listener -> listener.onResumed(runtime));
        }
    }

    @Override
    protected void onDestroy() {
        tell(listener -> listener.onExiting(runtime));
        CoronaEnvironment.listeners.clear();
        CoronaEnvironment.activity = null;
        super.onDestroy();
    }

    /** Calls each listener; the list is copied, as a listener may add another. */
    private static void tell(Consumer<CoronaRuntimeListener> call) {
        new ArrayList<>(CoronaEnvironment.listeners).forEach(call);
    }

    public FrameLayout getOverlayView() {
        return overlay;
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
    }
}
