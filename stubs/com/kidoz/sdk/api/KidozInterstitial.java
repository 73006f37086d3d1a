// Stand-in for Kidoz's KidozInterstitial: loads fill once the SDK is initialized; a loaded ad
// shows once (opened, for a rewarded video started and rewarded, then closed).
package com.kidoz.sdk.api;

import android.app.Activity;

import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial;

public class KidozInterstitial extends BaseInterstitial {
    public enum AD_TYPE {
        INTERSTITIAL, REWARDED_VIDEO
    }

    private final Activity activity;
    private final AD_TYPE type;
    private IOnInterstitialEventListener listener;
    private IOnInterstitialRewardedEventListener rewardedListener;
    private boolean loaded = false;

    public KidozInterstitial(Activity activity, AD_TYPE type) {
        this.activity = activity;
        this.type = type;
    }

    public void setOnInterstitialEventListener(IOnInterstitialEventListener listener) {
        this.listener = listener;
    }

    public void setOnInterstitialRewardedEventListener(IOnInterstitialRewardedEventListener listener) {
        rewardedListener = listener;
    }

    public void loadAd() {
        KidozSDK.log("load " + type);
        if (KidozSDK.isInitialised(activity)) {
            KidozSDK.post(() -> {
                loaded = true;
                listener.onReady();
            });
        } else {
            KidozSDK.post(listener::onLoadFailed);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        KidozSDK.post(listener::onOpened);
        if (type == AD_TYPE.REWARDED_VIDEO && rewardedListener != null) {
            KidozSDK.post(rewardedListener::onRewardedStarted, rewardedListener::onRewardReceived);
        }
        // Closed is queued right after opened and any reward, with no wait for the user to dismiss
        // the ad; onNoOffers is never called here.
        KidozSDK.post(listener::onClosed);
    }
}
