// Stand-in for JNLua's LuaType: the types of Lua values.
package com.naef.jnlua;

public enum LuaType {
    NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD;

    /** The name Lua gives the type, as in its error messages. */
    public String displayText() {
        return name().toLowerCase();
    }
}
