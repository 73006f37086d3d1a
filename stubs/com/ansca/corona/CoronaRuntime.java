// Stand-in for the Corona engine's CoronaRuntime: the Lua state a game runs in. open() gives it
// Lua's standard libraries, a Runtime object for events, and a require that loads plugin.*
// modules by creating their LuaLoader and invoking it with the module name.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

public class CoronaRuntime {
    /**
     * Corona runs Lua 5.1, whose require reads package.loaders, but this setup adds its plugin
     * searcher to package.searchers, the table that later Lua versions use.
     */
    private static final String SETUP =
            "local plugin_searcher = ...\n"
            + "table.insert(package.searchers, 2, plugin_searcher)\n"
            + "Runtime = { listeners = {} }\n"
            + "function Runtime:addEventListener(name, listener)\n"
            + "  self.listeners[name] = self.listeners[name] or {}\n"
            + "  table.insert(self.listeners[name], listener)\n"
            + "  return true\n"
            + "end\n"
            + "function Runtime:removeEventListener(name, listener)\n"
            + "  for i, l in ipairs(self.listeners[name] or {}) do\n"
            + "    if l == listener then table.remove(self.listeners[name], i) return true end\n"
            + "  end\n"
            + "  return false\n"
            + "end\n"
            + "function Runtime:dispatchEvent(event)\n"
            + "  for _, l in ipairs(self.listeners[event.name] or {}) do\n"
            + "    if type(l) == 'function' then l(event) else l[event.name](l, event) end\n"
            + "  end\n"
            + "end\n";

    private final LuaState L;

    public CoronaRuntime(LuaState L) {
        this.L = L;
    }

    public LuaState getLuaState() {
        return L;
    }

    static CoronaRuntime open() {
        LuaState L = new LuaState();
        L.load(SETUP, "=runtime");
        L.pushJavaFunction(new JavaFunction() {
            public int invoke(LuaState L) {
                String module = L.toString(1);
                try {
                    Class<?> loader = Class.forName(module + ".LuaLoader");
                    L.pushJavaFunction((JavaFunction) loader.getDeclaredConstructor().newInstance());
                } catch (ClassNotFoundException e) {
                    L.pushString("\n\tno plugin class '" + module + ".LuaLoader'");
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                return 1;
            }
        });
        L.call(1, 0);
        return new CoronaRuntime(L);
    }
}
