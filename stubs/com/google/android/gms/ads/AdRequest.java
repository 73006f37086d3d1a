// Stand-in for AdMob's AdRequest: what a request names (test devices, the child-directed tag, the
// extras bundle of each network) and the error codes of a failed load.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Set<String> testDevices;
    private final Map<Class<?>, Bundle> extras;

    private AdRequest(Builder builder) {
        testDevices = new LinkedHashSet<>(builder.testDevices);
        extras = new HashMap<>(builder.extras);
    }

    public Set<String> getTestDevices() {
        return testDevices;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return extras.get(adapterClass);
    }

    public static final class Builder {
        private final Set<String> testDevices = new LinkedHashSet<>();
        private final Map<Class<?>, Bundle> extras = new HashMap<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        /**
         * The flag is ignored here and never reaches the built request, while AdMob's builder
         * records it for the request.
         */
        public Builder tagForChildDirectedTreatment(boolean tagForChildDirectedTreatment) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
