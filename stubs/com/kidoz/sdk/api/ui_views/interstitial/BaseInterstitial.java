// Stand-in for Kidoz's BaseInterstitial: the listeners of an interstitial or rewarded video.
package com.kidoz.sdk.api.ui_views.interstitial;

public abstract class BaseInterstitial {
    public interface IOnInterstitialEventListener {
        void onClosed();

        void onOpened();

        void onReady();

        void onLoadFailed();

        void onNoOffers();
    }

    public interface IOnInterstitialRewardedEventListener {
        void onRewardReceived();

        void onRewardedStarted();
    }
}
