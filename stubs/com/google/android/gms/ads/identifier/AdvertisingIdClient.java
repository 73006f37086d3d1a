// Stand-in for Google Play services' AdvertisingIdClient. The device's advertising id is a random
// UUID made once and kept in the device's preferences, with the user's limit-ad-tracking flag
// beside it (false until set).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static final String PREFERENCES = "com.google.android.gms.ads.identifier";
    public static final String KEY_ID = "adid";
    public static final String KEY_LIMIT_AD_TRACKING = "limit_ad_tracking";

    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Unlike Play services, this never checks the thread (the real call throws
        // IllegalStateException on the main thread), and the id lives in this app's own
        // preferences rather than being shared across the device.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).apply();
        }
        return new Info(id, preferences.getBoolean(KEY_LIMIT_AD_TRACKING, false));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
