// Stand-in for the Corona engine's CoronaRuntimeTaskDispatcher: queues tasks on the runtime's
// thread, which is the main looper here; a task never runs inside send.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;

    public CoronaRuntimeTaskDispatcher(LuaState L) {
        // A new CoronaRuntime is wrapped around L here, rather than finding the runtime that L
        // already belongs to.
        runtime = new CoronaRuntime(L);
    }

    public void send(final CoronaRuntimeTask task) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                task.executeUsing(runtime);
            }
        });
    }
}
