// Stand-in for AdMob's AdView: a banner, shown as a plain solid bar with a word on it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;
    private AdListener listener;
    private boolean paused = false;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
        setText("AdMob");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(26, 115, 232));
    }

    public void setAdSize(AdSize adSize) {
        // The size is ignored, and every banner gets a minimum height of 50 pixels, while AdMob
        // lays the banner out at the size it was asked for.
        setMinimumHeight(50);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.request(adUnitId, request, () -> {
            if (!destroyed && listener != null) listener.onAdLoaded();
        }, code -> {
            if (!destroyed && listener != null) listener.onAdFailedToLoad(code);
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
