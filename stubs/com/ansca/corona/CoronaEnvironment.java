// Stand-in for the Corona engine's CoronaEnvironment: the running activity and the runtime
// listeners that its lifecycle reaches.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {
    static CoronaActivity activity;
    static final List<CoronaRuntimeListener> listeners = new ArrayList<>();

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
    }
}
