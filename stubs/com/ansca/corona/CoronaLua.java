// Stand-in for the Corona engine's CoronaLua: registry references and runtime events.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaLua {
    public static final int REFNIL = -1;

    public static void deleteRef(LuaState L, int ref) {
        if (ref != REFNIL) {
            L.unref(LuaState.REGISTRYINDEX, ref);
        }
    }

    /** Pushes a new event table whose name field is eventName. */
    public static void newEvent(LuaState L, String eventName) {
        L.newTable();
        L.pushString(eventName);
        L.setField(-2, "name");
    }

    /** Pops the event table on the top and dispatches it to the Runtime listeners. */
    public static void dispatchRuntimeEvent(LuaState L, int nresults) {
        L.getGlobal("Runtime");
        L.getField(-1, "dispatchEvent");
        L.insert(-3);
        L.insert(-2);
        L.call(2, nresults);
    }
}
