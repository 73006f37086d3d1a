// Stand-in for Unity's SdkProperties: whether the SDK is initialized in this process, that is for
// the running application.
package com.unity3d.services.core.properties;

import android.app.ActivityThread;
import android.app.Application;

public class SdkProperties {
    private static Application initializedFor;

    public static boolean isInitialized() {
        // Unlike Unity's plain static flag, this turns false again once the running application
        // changes.
        return initializedFor != null && initializedFor == ActivityThread.currentApplication();
    }

    public static void setInitialized(boolean initialized) {
        initializedFor = initialized ? ActivityThread.currentApplication() : null;
    }
}
