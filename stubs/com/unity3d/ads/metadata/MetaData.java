// Stand-in for Unity Ads' MetaData: values set on it are kept in the application's preferences
// when committed.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    public static final String PREFERENCES = "unityads-metadata";

    private final Context context;
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
        this.context = context;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void commit() {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // Values become text in preferences; Unity Ads keeps typed JSON in its own storage.
            editor.putString(value.getKey(), String.valueOf(value.getValue()));
        }
        editor.apply();
    }
}
