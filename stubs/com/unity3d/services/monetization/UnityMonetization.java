// Stand-in for Unity's UnityMonetization: initialize succeeds for a numeric game id, once per
// process; then every non-empty placement is ready with a video ad. A placement being shown is
// not ready until its ad has finished. Events come later on the main looper.
package com.unity3d.services.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.services.UnityServices;
import com.unity3d.services.core.properties.SdkProperties;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.util.HashSet;
import java.util.Set;

public class UnityMonetization {
    public enum PlacementContentState {
        READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL
    }

    private static IUnityMonetizationListener listener;
    private static final Set<String> playing = new HashSet<>();

    public static void initialize(Activity activity, String gameId, final IUnityMonetizationListener monetizationListener, boolean testMode) {
        listener = monetizationListener;
        if (gameId.matches("\\d+")) {
            SdkProperties.setInitialized(true);
        } else {
            post(() -> listener.onUnityServicesError(UnityServices.UnityServicesError.INVALID_ARGUMENT, "invalid game id: " + gameId));
        }
    }

    public static boolean isReady(String placementId) {
        // Unlike Unity, where a placement is ready only after its content has loaded, any
        // non-empty placement here is ready once initialized, unless it is playing.
        return SdkProperties.isInitialized() && !placementId.isEmpty() && !playing.contains(placementId);
    }

    public static PlacementContent getPlacementContent(String placementId) {
        return isReady(placementId) ? new ShowAdPlacementContent(placementId) : null;
    }

    /** Plays a placement's ad: started, then finished, and the placement is ready again. */
    public static void play(final String placementId, Runnable started, final Runnable finished) {
        playing.add(placementId);
        post(started);
        post(() -> {
            playing.remove(placementId);
            finished.run();
            ShowAdPlacementContent content = new ShowAdPlacementContent(placementId);
            listener.onPlacementContentStateChange(placementId, content, PlacementContentState.WAITING, PlacementContentState.READY);
            listener.onPlacementContentReady(placementId, content);
        });
    }

    private static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }
}
