// Stand-in for JNLua's JavaFunction: a Java function that Lua can call.
package com.naef.jnlua;

public interface JavaFunction {
    /** Reads its arguments at 1..n of L and returns how many values on the top are its results. */
    int invoke(LuaState L);
}
