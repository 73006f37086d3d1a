// Stand-in for AdMob's RewardedVideoAd: a loaded video shows once and plays through (opened,
// started, completed, rewarded, closed), or is closed early without a reward when a test asks.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {
    private static boolean closeNextShowEarly = false;

    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded = false;
    private boolean paused = false;
    private boolean destroyed = false;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    /** For tests: the next show is closed by the user before the reward. */
    public static void closeNextShowEarly() {
        closeNextShowEarly = true;
    }

    public Context getContext() {
        return context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        MobileAds.request(adUnitId, request, () -> {
            loaded = true;
            listener.onRewardedVideoAdLoaded();
        }, code -> listener.onRewardedVideoAdFailedToLoad(code));
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        final RewardedVideoAdListener l = listener;
        if (closeNextShowEarly) {
            closeNextShowEarly = false;
            MobileAds.post(l::onRewardedVideoAdOpened, l::onRewardedVideoStarted, l::onRewardedVideoAdClosed);
        } else {
            // All of a show's events are queued together, so the reward and the close come at
            // once, with no playback time or user action as in AdMob.
            MobileAds.post(l::onRewardedVideoAdOpened, l::onRewardedVideoStarted, l::onRewardedVideoCompleted,
                    () -> l.onRewarded(new RewardItem() { }), l::onRewardedVideoAdClosed);
        }
    }

    public void pause(Context context) {
        paused = true;
    }

    public void resume(Context context) {
        paused = false;
    }

    public void destroy(Context context) {
        destroyed = true;
        loaded = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
