// Stand-in for Kidoz's SDKEventListener: the result of KidozSDK.initialize.
package com.kidoz.sdk.api.interfaces;

public interface SDKEventListener {
    void onInitSuccess();

    void onInitError(String error);
}
