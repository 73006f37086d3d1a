// Stand-in for Unity's ShowAdPlacementContent: a video ad that plays through and finishes
// COMPLETED, or SKIPPED when a test asks. Events come later on the main looper.
package com.unity3d.services.monetization.placementcontent.ads;

import android.app.Activity;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class ShowAdPlacementContent extends PlacementContent {
    private static boolean skipNextShow = false;

    public ShowAdPlacementContent(String placementId) {
        super(placementId);
    }

    /** For tests: the user skips the next ad shown. */
    public static void skipNextShow() {
        skipNextShow = true;
    }

    @Override
    public String getType() {
        return "SHOW_AD";
    }

    public void show(Activity activity, final IShowAdListener listener) {
        // Unlike a real ad, where the user decides, the outcome is fixed: COMPLETED, or SKIPPED
        // once after skipNextShow, and never ERROR.
        final UnityAds.FinishState state = skipNextShow ? UnityAds.FinishState.SKIPPED : UnityAds.FinishState.COMPLETED;
        skipNextShow = false;
        UnityMonetization.play(getPlacementId(), () -> listener.onAdStarted(getPlacementId()),
                () -> listener.onAdFinished(getPlacementId(), state));
    }
}
