/*
 * Turns a map of fields into a Lua event table with the given name and dispatches it as a runtime
 * event. The Lua work is done by a task queued on the activity's runtime task dispatcher, which
 * runs it later.
 */
package com.bubadu.utils;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends plugin results to Lua as runtime events. Callable from any thread: the event is built and
 * dispatched on the runtime's thread. Without an activity nothing is sent.
 */
public class BL_Events
{
    public static void sendRuntimeEvent(final String name, Map<String, Object> info)
    {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return;
        }

        // Copied so that later changes by the caller do not reach the queued event.
        final Map<String, Object> fields = new HashMap<String, Object>(info);
        activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                CoronaLua.newEvent(L, name);
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    // Every value goes to Lua as a string through String.valueOf, so the number 3
                    // arrives as "3", a boolean as "true" and null as "null"; a listener cannot
                    // tell these from strings.
                    L.pushString(String.valueOf(field.getValue()));
                    // Index -2 is the event table just under the pushed value; setField pops the
                    // value, so the table is back on top for the next field.
                    L.setField(-2, field.getKey());
                }
                // Runs only after every field is set, so listeners always see the complete table.
                CoronaLua.dispatchRuntimeEvent(L, 0);
            }
        });
    }
}
