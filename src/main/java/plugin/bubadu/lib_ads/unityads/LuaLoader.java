/*
 * Bridges a Lua app running in the Corona runtime to the Unity Monetization SDK. The entry invoke
 * registers eight Lua functions, which all share the debug flag and the placement map held by one
 * loader. init must run first, since the load, show and query functions only ask the SDK whether a
 * placement is ready. Readiness is never pushed to Lua, so the app has to poll or call a load
 * function. Playback progress reaches Lua as "UnityAdsEvent" runtime events sent through
 * BL_Events, carrying provider, type and status keys and, on finish, a state key.
 */
package plugin.bubadu.lib_ads.unityads;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.bubadu.utils.BL_Events;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.UnityServices;
import com.unity3d.services.core.properties.SdkProperties;
import com.unity3d.services.monetization.IUnityMonetizationListener;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the library loader and as a runtime lifecycle listener, so a single instance holds the
 * fields below for the plugin's lifetime.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    private static final String PLUGIN_VERSION = "plugin.bubadu.lib_ads.unityads 1.03";
    private static final String TAG = "plugin.unityads 1.03";
    /**
     * Starts false, so nothing is printed until Lua calls SetDebugMode(true).
     */
    private boolean debug_mode = false;
    /**
     * Maps a placement id to "interstitial" or "rewardedVideo" and is written only by the two load
     * functions; the first call for an id wins, so load_skippable_video("p") followed by
     * load_video("p") leaves "p" mapped to "interstitial".
     */
    private HashMap<String, String> placements = new HashMap<>();
    /**
     * Holds a Corona Lua registry reference, or REFNIL when none is held; only onExiting touches
     * it here.
     */
    private int fListener = CoronaLua.REFNIL;

    /**
     * Registering at construction means the lifecycle callbacks below fire from the moment Corona
     * creates the loader.
     */
    public LuaLoader() {
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Output is gated by the field set through SetDebugMode, not by the init argument test_mode.
     */
    private void print_debug(String msg) {
        if (debug_mode) {
            System.out.println(TAG + ": " + msg);
        }
    }

    /**
     * Lua's require passes the library name as argument 1, and register publishes the functions
     * under that name. Returning 1 hands the library table that register leaves on the stack back
     * to require.
     */
    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new init(),
                new load_skippable_video(),
                new show_skippable_video(),
                new is_skippable_video_loaded(),
                new load_video(),
                new show_video(),
                new is_video_loaded(),
                new SetDebugMode()
        };

        String libName = L.toString(1);
        L.register(libName, luaFunctions);
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime coronaRuntime) {
        print_debug("onLoaded");
    }

    @Override
    public void onStarted(CoronaRuntime coronaRuntime) {
        print_debug("onStarted");
    }

    @Override
    public void onSuspended(CoronaRuntime coronaRuntime) {
        print_debug("onSuspended");
    }

    @Override
    public void onResumed(CoronaRuntime coronaRuntime) {
        print_debug("onResumed");
    }

    @Override
    public void onExiting(CoronaRuntime coronaRuntime) {
        print_debug("onExiting");
        // Releases the registry slot in the exiting Lua state, then resets the field so it no
        // longer points at a released reference.
        CoronaLua.deleteRef(coronaRuntime.getLuaState(), fListener);
        fListener = CoronaLua.REFNIL;
    }


    /**
     * Lua-visible switch for print_debug output. checkBoolean raises a Lua error when argument 1
     * is missing, because no default is given.
     */
    private class SetDebugMode implements NamedJavaFunction {
        @Override
        public String getName() {
            return "SetDebugMode";
        }

        @Override
        public int invoke(LuaState L) {
            debug_mode = L.checkBoolean(1);
            return 0;
        }
    }

    /**
     * Passed to the SDK once, on first initialization. It only logs, so readiness and state
     * changes never reach Lua as events.
     */
    private class unityAdsListener implements IUnityMonetizationListener {

        @Override
        public void onPlacementContentReady(String placementId, PlacementContent placementContent) {
            print_debug("unityAdsListener onPlacementContentReady: " + placementId);
        }

        @Override
        public void onPlacementContentStateChange(String placementId, PlacementContent placementContent, UnityMonetization.PlacementContentState oldState, UnityMonetization.PlacementContentState newState) {
            print_debug("unityAdsListener onPlacementContentStateChange: " + placementId + " from " + oldState + " to " + newState);
        }

        @Override
        public void onUnityServicesError(UnityServices.UnityServicesError error, String message) {
            print_debug("unityAdsListener onUnityServicesError: " + message + ": " + error.toString());
        }
    }

    /**
     * Created per show call for skippable placements, and turns SDK playback callbacks into
     * "interstitial" events for Lua.
     */
    private class interstitialAdsListener implements IShowAdListener {

        @Override
        public void onAdStarted(String placementId) {
            print_debug("interstitialAdsListener onAdStarted: " + placementId);
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "unityads");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "displayed");
            BL_Events.sendRuntimeEvent("UnityAdsEvent",coronaEvent);
        }

        @Override
        public void onAdFinished(String placementId, UnityAds.FinishState finishState) {
            print_debug("interstitialAdsListener onAdFinished: " + placementId + " with state: " + finishState.toString());
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "unityads");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "finished");
            // The finish state's enum name, such as COMPLETED or SKIPPED, is passed on as text so
            // Lua can tell how playback ended.
            coronaEvent.put("state", finishState.toString());
            BL_Events.sendRuntimeEvent("UnityAdsEvent",coronaEvent);
        }

    }

    /**
     * Created per show call for rewarded placements, using the "rewardedVideo" type and
     * show_video_* statuses, unlike the interstitial listener.
     */
    private class rewardedAdsListener implements IShowAdListener {

        @Override
        public void onAdStarted(String placementId) {
            print_debug("rewardedAdsListener onAdStarted: " + placementId);
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "unityads");
            coronaEvent.put("type", "rewardedVideo");
            coronaEvent.put("status", "show_video_started");
            BL_Events.sendRuntimeEvent("UnityAdsEvent",coronaEvent);
        }

        @Override
        public void onAdFinished(String placementId, UnityAds.FinishState finishState) {
            print_debug("rewardedAdsListener onAdFinished: " + placementId + " with state: " + finishState.toString());
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "unityads");
            coronaEvent.put("type", "rewardedVideo");
            coronaEvent.put("state", finishState.toString());
            // Only COMPLETED counts as finished and so as earning the reward; every other finish
            // state is reported as show_video_aborted, with the raw state still attached.
            if (finishState == UnityAds.FinishState.COMPLETED) {
                coronaEvent.put("status", "show_video_finished");
                BL_Events.sendRuntimeEvent("UnityAdsEvent", coronaEvent);
            } else{
                coronaEvent.put("status", "show_video_aborted");
                BL_Events.sendRuntimeEvent("UnityAdsEvent", coronaEvent);
            }

        }
    }

    /**
     * Lua signature init(game_id, test_mode, gdpr_consent, is_gdpr_request). It returns false only
     * when no Corona activity exists.
     */
    private class init implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {


            String game_id;
            // The second argument only reaches the SDK and does not turn on print_debug output.
            boolean test_mode, is_gdpr_request, set_gdpr_consent;

            game_id = L.checkString(1, "");
            // Each missing argument falls back to its default, so init("id") starts in non-test
            // mode and sends no GDPR metadata.
            test_mode = L.checkBoolean(2, false);
            // Argument 3 is the consent value and argument 4 decides whether that value is sent at
            // all, so init("id", false, true) leaves consent unset.
            set_gdpr_consent = L.checkBoolean(3, false);
            is_gdpr_request = L.checkBoolean(4, false);

            print_debug("init with game_id: " + game_id);

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
            } else {
                try {
                    // Initialization happens once per process. A repeat init skips the SDK call
                    // and the GDPR block, so consent passed on later calls is ignored.
                    if (!SdkProperties.isInitialized()) {
                        UnityMonetization.initialize(activity, game_id, new unityAdsListener(), test_mode);
                        print_debug("is gdpr_request: " + is_gdpr_request);
                        if (is_gdpr_request) {
                            print_debug("set gdpr consent to: " + set_gdpr_consent);
                            // Consent is committed only after initialize has been called, and only
                            // on that first call.
                            final MetaData gdprMetaData = new MetaData(activity);
                            gdprMetaData.set("gdpr.consent", set_gdpr_consent);
                            gdprMetaData.commit();
                        }
                    } else {
                        print_debug("already initialized");
                    }
                } catch (Exception e) {
                    // Any SDK exception is printed and swallowed, so Lua still receives true after
                    // a failed initialization.
                    e.printStackTrace();
                }
                L.pushBoolean(true);
            }
            return 1;
        }
    }

    /**
     * Requests no download; it only reports whether the SDK already holds show-ad content. It
     * answers both synchronously through an event and through its return value.
     */
    private class load_skippable_video implements NamedJavaFunction {
        @Override
        public String getName() {
            return "load_skippable_video";
        }

        @Override
        public int invoke(LuaState L) {
            String placement_id;

            placement_id = L.checkString(1, "");
            print_debug("load_skippable_video for placement_id: " + placement_id);

            // Records the placement's type before the activity check, so the entry is added even
            // when the call returns false.
            if(!placements.containsKey(placement_id)) placements.put(placement_id, "interstitial");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
            } else {
                boolean isAdReady = false;
                // A placement counts as loaded only when the SDK reports it ready and its content
                // type equals "SHOW_AD", ignoring case. Ready content of any other type is treated
                // as noads.
                if (UnityMonetization.isReady(placement_id)) {
                    PlacementContent placementContent = UnityMonetization.getPlacementContent(placement_id);
                    if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                        isAdReady = true;
                    }
                }

                if (isAdReady) {
                    print_debug("already loaded");
                    Map<String, Object> coronaEvent = new HashMap<>();
                    coronaEvent.put("provider", "unityads");
                    coronaEvent.put("type", "interstitial");
                    coronaEvent.put("status", "loaded");
                    // The event is sent before the boolean is pushed, so listeners run on the same
                    // call path as the return.
                    BL_Events.sendRuntimeEvent("UnityAdsEvent",coronaEvent);
                    L.pushBoolean(true);
                } else {
                    print_debug("no ads");
                    Map<String, Object> coronaEvent = new HashMap<>();
                    coronaEvent.put("provider", "unityads");
                    coronaEvent.put("type", "interstitial");
                    coronaEvent.put("status", "noads");
                    BL_Events.sendRuntimeEvent("UnityAdsEvent",coronaEvent);
                    // The return value always matches the event status: true with "loaded", false
                    // with "noads".
                    L.pushBoolean(false);
                }
            }
            return 1;

        }
    }

    private class show_skippable_video implements NamedJavaFunction {
        @Override
        public String getName() {
            return "show_skippable_video";
        }

        /**
         * Returns false when there is no activity or the placement is not ready; playback results
         * arrive later through interstitialAdsListener.
         */
        @Override
        public int invoke(LuaState L) {
            String placement_id;

            placement_id = L.checkString(1, "");

            print_debug("show_skippable_video for placement_id: " + placement_id);

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);

            } else {
                if (UnityMonetization.isReady(placement_id)) {
                    PlacementContent placementContent = UnityMonetization.getPlacementContent(placement_id);
                    if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                        // The cast relies on the type check just above; content of another type is
                        // not shown.
                        ShowAdPlacementContent showAd = (ShowAdPlacementContent) placementContent;
                        showAd.show(activity, new interstitialAdsListener());
                    }
                    // True is pushed whenever the placement is ready, including when its content
                    // is not of the SHOW_AD type and nothing was shown.
                    L.pushBoolean(true);
                } else {
                    print_debug("skippable_video not ready");
                    L.pushBoolean(false);
                }
            }
            return 1;
        }
    }

    private class is_skippable_video_loaded implements NamedJavaFunction {
        @Override
        public String getName() {
            return "is_skippable_video_loaded";
        }

        /**
         * Runs the same readiness test as load_skippable_video but sends no event and needs no
         * activity, so it can be polled cheaply.
         */
        @Override
        public int invoke(LuaState L) {
            String placement_id;
            print_debug("is_skippable_video_loaded");
            placement_id = L.checkString(1, "");

            boolean bAdLoaded = false;

            if (UnityMonetization.isReady(placement_id)) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent(placement_id);

                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    bAdLoaded = true;
                }
            }

            print_debug("is_skippable_video_loaded: " + bAdLoaded);
            L.pushBoolean(bAdLoaded);
            return 1;
        }
    }

    private class load_video implements NamedJavaFunction {
        @Override
        public String getName() {
            return "load_video";
        }

        /**
         * Mirrors load_skippable_video for rewarded placements and differs only in the type
         * recorded and reported, "rewardedVideo".
         */
        @Override
        public int invoke(LuaState L) {
            String placement;

            placement = L.checkString(1, "");
            print_debug("load_video for placement: " + placement);

            // A placement first loaded as interstitial keeps that mapping here, because the
            // existing key is not overwritten.
            if(!placements.containsKey(placement)) placements.put(placement, "rewardedVideo");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
            } else {
                boolean isAdReady = false;
                if (UnityMonetization.isReady(placement)) {
                    PlacementContent placementContent = UnityMonetization.getPlacementContent(placement);
                    if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                        isAdReady = true;
                    }
                }
                if (isAdReady) {
                    print_debug("rewardedVideo already loaded");
                    Map<String, Object> coronaEvent = new HashMap<>();
                    coronaEvent.put("provider", "unityads");
                    coronaEvent.put("type", "rewardedVideo");
                    coronaEvent.put("status", "loaded");
                    BL_Events.sendRuntimeEvent("UnityAdsEvent",coronaEvent);
                    L.pushBoolean(true);
                } else {
                    print_debug("rewardedVideo no ads");
                    Map<String, Object> coronaEvent = new HashMap<>();
                    coronaEvent.put("provider", "unityads");
                    coronaEvent.put("type", "rewardedVideo");
                    coronaEvent.put("status", "noads");
                    BL_Events.sendRuntimeEvent("UnityAdsEvent",coronaEvent);
                    L.pushBoolean(false);

                }
            }

            return 1;
        }
    }

    private class show_video implements NamedJavaFunction {
        @Override
        public String getName() {
            return "show_video";
        }

        /**
         * Same flow as show_skippable_video, but it attaches rewardedAdsListener, so completion is
         * reported as show_video_finished or show_video_aborted.
         */
        @Override
        public int invoke(LuaState L) {
            String placement;

            placement = L.checkString(1, "");

            print_debug("show_video for placement_id: " + placement);

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);

            } else {
                if (UnityMonetization.isReady(placement)) {
                    PlacementContent placementContent = UnityMonetization.getPlacementContent(placement);
                    if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                        ShowAdPlacementContent showAd = (ShowAdPlacementContent) placementContent;
                        // A new listener is created per show, so callbacks from one playback
                        // belong to that playback alone.
                        showAd.show(activity, new rewardedAdsListener());
                    }
                    L.pushBoolean(true);
                } else {
                    print_debug("rewardedVideo not ready");
                    L.pushBoolean(false);
                }
            }
            return 1;
        }
    }

    private class is_video_loaded implements NamedJavaFunction {
        @Override
        public String getName() {
            return "is_video_loaded";
        }

        /**
         * Polling counterpart of load_video: it returns true only for a ready placement with
         * SHOW_AD content, and sends no event.
         */
        @Override
        public int invoke(LuaState L) {
            String placement;

            print_debug("is_video_loaded");
            placement = L.checkString(1, "");

            boolean bAdLoaded = false;

            if (UnityMonetization.isReady(placement)) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent(placement);

                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    bAdLoaded = true;
                }
            }

            print_debug("is_video_loaded: " + bAdLoaded);
            L.pushBoolean(bAdLoaded);
            return 1;
        }
    }
}
