// Stand-in for AdMob's MobileAds, and the ad service behind the AdMob stand-ins: a request for an
// ad unit of the form ca-app-pub-<publisher>/<unit> fills, any other fails as an invalid request.
// Answers come later on the main looper. The last request served is kept for tests to read.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.function.IntConsumer;

public class MobileAds {
    private static RewardedVideoAd rewardedVideoAd;
    private static AdRequest lastRequest;

    /** The stand-in's service serves requests with or without a start. */
    public static void initialize(Context context, String applicationCode) {
    }

    /** One instance for the application. */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null || rewardedVideoAd.getContext() != context) {
            rewardedVideoAd = new RewardedVideoAd(context);
        }
        return rewardedVideoAd;
    }

    public static AdRequest getLastRequest() {
        return lastRequest;
    }

    public static void request(String adUnitId, AdRequest request, Runnable onLoaded, final IntConsumer onFailed) {
        lastRequest = request;
        if (adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
            post(onLoaded);
        } else {
            post(() -> onFailed.accept(AdRequest.ERROR_CODE_INVALID_REQUEST));
        }
    }

    public static void post(Runnable... steps) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable step : steps) {
            handler.post(step);
        }
    }
}
