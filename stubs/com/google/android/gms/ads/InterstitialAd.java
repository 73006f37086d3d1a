// Stand-in for AdMob's InterstitialAd: a loaded one shows once, opened then closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.request(adUnitId, request, () -> {
            loaded = true;
            listener.onAdLoaded();
        }, code -> listener.onAdFailedToLoad(code));
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            // Closed follows opened at once here, while AdMob's closes only when the user
            // dismisses the ad.
            MobileAds.post(listener::onAdOpened, listener::onAdClosed);
        }
    }
}
