// Stand-in for JNLua's LuaState, working on LuaJ: JNLua's stack model over a LuaJ Lua state.
// A Java function sees its arguments at 1..n; negative indexes count from the top; the values it
// leaves on the top are its results. Lua errors reach Java as LuaRuntimeException, and errors
// raised in a Java function reach its Lua caller as Lua errors.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;

public class LuaState {
    public static final int REGISTRYINDEX = -10000;

    /**
     * Lua's standard libraries are open from the start here, while a new JNLua LuaState has none
     * until openLibs is called.
     */
    private final Globals globals = JsePlatform.standardGlobals();
    /**
     * A separate plain table that holds only the refs made through ref; unlike Lua's real
     * registry, it holds none of Lua's own entries, such as the table of loaded modules.
     */
    private final LuaTable registry = new LuaTable();
    private ArrayList<LuaValue> stack = new ArrayList<>();

    private int absIndex(int index) {
        return index > 0 ? index : stack.size() + index + 1;
    }

    private LuaValue get(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int abs = absIndex(index);
        return abs >= 1 && abs <= stack.size() ? stack.get(abs - 1) : LuaValue.NONE;
    }

    private void push(LuaValue value) {
        stack.add(value);
    }

    private LuaValue popValue() {
        return stack.remove(stack.size() - 1);
    }

    private LuaRuntimeException argError(int index, String expected) {
        LuaValue value = get(index);
        String got = value == LuaValue.NONE ? "no value" : value.typename();
        // The message names no function, unlike Lua's argument errors, which add "to 'name'" after
        // the argument number.
        return new LuaRuntimeException("bad argument #" + index + " (" + expected + " expected, got " + got + ")");
    }

    // ---- stack ----

    public void pop(int count) {
        for (int i = 0; i < count; i++) {
            popValue();
        }
    }

    public void pushValue(int index) {
        push(get(index));
    }

    public void insert(int index) {
        stack.add(absIndex(index) - 1, popValue());
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pushBoolean(boolean b) {
        push(LuaValue.valueOf(b));
    }

    public void pushString(String s) {
        push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushJavaFunction(JavaFunction function) {
        push(new JavaFunctionAdapter(function));
    }

    public void newTable() {
        push(new LuaTable());
    }

    // ---- reading ----

    /** The type of the value at index, or null where there is none. */
    public LuaType type(int index) {
        LuaValue value = get(index);
        return value == LuaValue.NONE ? null : LuaType.values()[value.type()];
    }

    public String toString(int index) {
        LuaValue value = get(index);
        return value.isstring() ? value.tojstring() : null;
    }

    public int toInteger(int index) {
        return get(index).toint();
    }

    // ---- argument checks, as Lua's own ----

    public boolean checkBoolean(int index) {
        LuaValue value = get(index);
        if (!value.isboolean()) {
            throw argError(index, "boolean");
        }
        return value.toboolean();
    }

    public boolean checkBoolean(int index, boolean d) {
        return get(index).isnil() ? d : checkBoolean(index);
    }

    public String checkString(int index) {
        LuaValue value = get(index);
        if (!value.isstring()) {
            throw argError(index, "string");
        }
        return value.tojstring();
    }

    public String checkString(int index, String d) {
        return get(index).isnil() ? d : checkString(index);
    }

    public void checkType(int index, LuaType type) {
        if (type(index) != type) {
            throw argError(index, type.displayText());
        }
    }

    // ---- tables and globals ----

    /** Pops a key and pushes the next key and value of the table at index; false at its end. */
    public boolean next(int index) {
        LuaValue table = get(index);
        Varargs entry = table.next(popValue());
        if (entry.arg1().isnil()) {
            return false;
        }
        push(entry.arg1());
        push(entry.arg(2));
        return true;
    }

    public void getField(int index, String key) {
        push(get(index).get(key));
    }

    /** Pops a value and sets it as field key of the table at index. */
    public void setField(int index, String key) {
        LuaValue table = get(index);
        table.set(key, popValue());
    }

    public void rawGet(int index, int key) {
        push(get(index).rawget(key));
    }

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    /** Pops a value and stores it in the table at index (the registry) under a new reference. */
    public int ref(int index) {
        LuaValue value = popValue();
        if (value.isnil()) {
            return -1;
        }
        LuaTable table = (LuaTable) get(index);
        int ref = 1;
        while (!table.rawget(ref).isnil()) {
            ref++;
        }
        table.rawset(ref, value);
        return ref;
    }

    public void unref(int index, int ref) {
        get(index).rawset(ref, LuaValue.NIL);
    }

    /** Creates the module table, stores it in package.loaded and leaves it on the stack. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaTable module = new LuaTable();
        for (NamedJavaFunction function : functions) {
            module.set(function.getName(), new JavaFunctionAdapter(function));
        }
        globals.get("package").get("loaded").set(moduleName, module);
        push(module);
    }

    // ---- running ----

    /** Compiles a chunk and pushes it as a function. */
    public void load(String chunk, String chunkName) {
        try {
            push(globals.load(chunk, chunkName));
        } catch (LuaError e) {
            // Syntax errors surface here as LuaRuntimeException, where JNLua throws its
            // LuaSyntaxException.
            throw new LuaRuntimeException(e.getMessage());
        }
    }

    /** Calls the function below the nargs arguments on the top; nresults -1 keeps all results. */
    public void call(int nargs, int nresults) {
        LuaValue[] args = new LuaValue[nargs];
        for (int i = nargs - 1; i >= 0; i--) {
            args[i] = popValue();
        }
        LuaValue function = popValue();
        Varargs results;
        try {
            results = function.invoke(LuaValue.varargsOf(args));
        } catch (LuaError e) {
            throw new LuaRuntimeException(e.getMessage());
        }
        int count = nresults < 0 ? results.narg() : nresults;
        for (int i = 1; i <= count; i++) {
            push(results.arg(i));
        }
    }

    /** Lets Lua call a Java function: its arguments become the stack of a frame of its own. */
    private class JavaFunctionAdapter extends VarArgFunction {
        private final JavaFunction function;

        JavaFunctionAdapter(JavaFunction function) {
            this.function = function;
        }

        @Override
        public Varargs invoke(Varargs args) {
            ArrayList<LuaValue> caller = stack;
            stack = new ArrayList<>();
            try {
                for (int i = 1; i <= args.narg(); i++) {
                    push(args.arg(i));
                }
                int count = function.invoke(LuaState.this);
                return LuaValue.varargsOf(stack.subList(stack.size() - count, stack.size()).toArray(new LuaValue[0]));
            } catch (LuaError e) {
                throw e;
            } catch (RuntimeException e) {
                throw new LuaError(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                stack = caller;
            }
        }
    }
}
