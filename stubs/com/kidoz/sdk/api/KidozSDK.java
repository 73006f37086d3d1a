// Stand-in for the Kidoz SDK: initialize succeeds for a numeric publisher id with a security
// token, and then the application's ads fill. Results come later on the main looper; with logging
// enabled the SDK prints its own lines.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kidoz.sdk.api.interfaces.SDKEventListener;

public class KidozSDK {
    private static SDKEventListener listener;
    private static Context initialized;
    private static boolean logging = false;

    public static void setSDKListener(SDKEventListener sdkListener) {
        listener = sdkListener;
    }

    public static void setLoggingEnabled(boolean enabled) {
        logging = enabled;
        log("logging enabled");
    }

    public static void initialize(Activity activity, String publisherId, String securityToken) {
        log("initialize " + publisherId);
        final SDKEventListener l = listener;
        if (publisherId.matches("\\d+") && !securityToken.isEmpty()) {
            initialized = activity.getApplicationContext();
            post(() -> { if (l != null) l.onInitSuccess(); });
        } else {
            post(() -> { if (l != null) l.onInitError("invalid publisher id or security token"); });
        }
    }

    static boolean isInitialised(Context context) {
        return initialized == context.getApplicationContext();
    }

    static void log(String line) {
        if (logging) {
            System.out.println("KidozSDK: " + line);
        }
    }

    static void post(Runnable... steps) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable step : steps) {
            handler.post(step);
        }
    }
}
