// Stand-in for myTarget's InterstitialAd: a slot id above zero fills, any other gets no ad; a
// show plays it through (displayed, video completed, dismissed). Answers come later on the main
// looper.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(String reason, InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);
    }

    private final int slotId;
    private InterstitialAdListener listener;
    private boolean loaded = false;
    private boolean destroyed = false;

    public InterstitialAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        post(() -> {
            loaded = slotId > 0;
            if (loaded) {
                listener.onLoad(this);
            } else {
                listener.onNoAd("No ad for slot " + slotId, this);
            }
        });
    }

    public void show() {
        if (loaded) {
            loaded = false;
            post(() -> listener.onDisplay(this));
            // Video completion is reported on every show whatever the ad, and dismissal follows at
            // once, where myTarget waits for the user to close the ad.
            post(() -> listener.onVideoCompleted(this));
            post(() -> listener.onDismiss(this));
        }
    }

    public void destroy() {
        destroyed = true;
    }

    private void post(final Runnable step) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) step.run();
        });
    }
}
