/*
 * Exposes ad functions from the Kidoz SDK to Lua as a Corona plugin: require() calls invoke, which
 * registers twelve named functions under the module name. Load calls lazily create one shared
 * interstitial, one rewarded video and one panel, each kept in a field of this loader. Later show,
 * hide and is-loaded calls act on those same objects and answer false or do nothing while they are
 * still null. Ad lifecycle callbacks become maps with provider, type, status and sometimes info,
 * handed to BL_Events.sendRuntimeEvent under the name KidozEvent. Panel work is posted to the UI
 * thread, and a debug_mode flag set from Lua gates all console output.
 */
package plugin.bubadu.lib_ads.kidoz;

import android.view.View;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.bubadu.utils.BL_Events;
import com.kidoz.sdk.api.KidozInterstitial;
import com.kidoz.sdk.api.KidozSDK;
import com.kidoz.sdk.api.PanelView;
import com.kidoz.sdk.api.interfaces.IOnPanelViewEventListener;
import com.kidoz.sdk.api.interfaces.SDKEventListener;
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial;
import com.kidoz.sdk.api.ui_views.panel_view.HANDLE_POSITION;
import com.kidoz.sdk.api.ui_views.panel_view.PANEL_TYPE;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

// Plugin version 1.03

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    private static final String TAG = "plugin.kidoz 1.03";
    private static final String PLUGIN_VERSION = "plugin.bubadu.lib_ads.kidoz 1.03";
    /**
     * Starts false, so nothing is printed until Lua calls SetDebugMode(true); every listener
     * callback and Lua function reads this same flag.
     */
    private boolean debug_mode = false;

    /**
     * Lua registry reference slot: set to REFNIL in the constructor, and reset to REFNIL again
     * after onExiting deletes it.
     */
    private int fListener;

    /**
     * Prints to standard output with the TAG prefix only while debug_mode is true; callers still
     * build their message string either way.
     */
    private void print_debug(String mensaje){
        if(debug_mode)
            System.out.println(TAG + ": " + mensaje);
    }

    @SuppressWarnings("unused")
    public LuaLoader() {
        fListener = CoronaLua.REFNIL;
        // Registering here is what makes the runtime call onLoaded, onSuspended, onResumed and
        // onExiting on this instance.
        CoronaEnvironment.addRuntimeListener(this);
    }

    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new init(),
                new load_panel(),
                new show_panel(),
                new hide_panel(),
                new show_interstitial(),
                new load_interstitial(),
                new is_interstitial_loaded(),
                new load_video(),
                new show_video(),
                new is_video_loaded(),
                new SetDebugMode(),
                new setLoggingEnabled()
        };
        // require passes the module name as argument 1; L.register builds a table of that name
        // keyed by each function's getName() string and leaves it on the stack for the return
        // below.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        print_debug( "onLoaded");
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
        print_debug( "onStarted");
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
        print_debug("onSuspended");
        // With no activity there is nothing to post to, so the method logs and returns early;
        // onResumed follows the same pattern.
        CoronaActivity my_activity = CoronaEnvironment.getCoronaActivity();
        if (my_activity == null) { print_debug("No activity"); return; }
        my_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onResumed(CoronaRuntime runtime)
    {
        print_debug( "onResumed");
        CoronaActivity my_activity = CoronaEnvironment.getCoronaActivity();
        if (my_activity == null) { print_debug("No activity"); return; }
        my_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    @Override
    public void onExiting(CoronaRuntime runtime) {
        print_debug( "onExiting");
        // Releases the registry entry when the runtime ends, then resets the field so the slot
        // again holds REFNIL rather than a deleted reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener );
        fListener = CoronaLua.REFNIL;
    }

    private class setLoggingEnabled implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            // checkBoolean raises a Lua error when argument 1 is not a boolean; this switches the
            // SDK's own logging, separate from debug_mode.
            boolean enabled = L.checkBoolean(1);
            print_debug("Set logging Enabled: " + enabled);
            KidozSDK.setLoggingEnabled(enabled);
            return 0;
        }

        @Override
        public String getName() {
            return "setLoggingEnabled";
        }
    }

    private class SetDebugMode implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            // Only this plugin's print_debug output is affected; the SDK logging is switched by
            // setLoggingEnabled instead.
            debug_mode = L.checkBoolean(1);
            return 0;
        }

        @Override
        public String getName() {
            return "SetDebugMode";
        }
    }

    /**
     * Reward-specific callbacks, attached only to the rewarded video in load_video; they report
     * status reward and started.
     */
    private class rewardedVideoAdCompleteListener implements BaseInterstitial.IOnInterstitialRewardedEventListener
    {
        @Override
        public void onRewardReceived() {
            print_debug("onRewardReceived");
            Map<String, Object> map = new HashMap<>();
            map.put("provider", "kidoz");
            map.put("type", "rewardedVideo");
            map.put("status", "reward");
            BL_Events.sendRuntimeEvent("KidozEvent",map);
        }

        @Override
        public void onRewardedStarted() {
            print_debug("onRewardedStarted");
            Map<String, Object> map = new HashMap<>();
            map.put("provider", "kidoz");
            map.put("type", "rewardedVideo");
            map.put("status", "started");
            BL_Events.sendRuntimeEvent("KidozEvent",map);
        }
    }

    /**
     * Lifecycle callbacks for the rewarded video, mapped to statuses: onOpened gives displayed,
     * onReady gives loaded, onClosed gives closed, and both onLoadFailed and onNoOffers give
     * failed.
     */
    private class rewardedVideoAdListener implements BaseInterstitial.IOnInterstitialEventListener {
        @Override
        public void onClosed() {
            print_debug("onClosed");
            Map<String, Object> map = new HashMap<>();
            map.put("provider", "kidoz");
            map.put("type", "rewardedVideo");
            map.put("status", "closed");
            BL_Events.sendRuntimeEvent("KidozEvent",map);
        }

        @Override
        public void onOpened() {
            print_debug("onOpened");
            Map<String, Object> map = new HashMap<>();
            map.put("provider", "kidoz");
            map.put("type", "rewardedVideo");
            map.put("status", "displayed");
            BL_Events.sendRuntimeEvent("KidozEvent",map);
        }

        @Override
        public void onReady() {
            print_debug("onReady");
            Map<String, Object> map = new HashMap<>();
            map.put("provider", "kidoz");
            map.put("type", "rewardedVideo");
            map.put("status", "loaded");
            BL_Events.sendRuntimeEvent("KidozEvent",map);
        }

        @Override
        public void onLoadFailed() {
            print_debug("onLoadFailed");
            Map<String, Object> map = new HashMap<>();
            map.put("provider", "kidoz");
            map.put("type", "rewardedVideo");
            map.put("status", "failed");
            BL_Events.sendRuntimeEvent("KidozEvent", map);
        }

        @Override
        public void onNoOffers() {
            print_debug("onNoOffers");
            Map<String, Object> map = new HashMap<>();
            map.put("provider", "kidoz");
            map.put("type", "rewardedVideo");
            map.put("status", "failed");
            // The info field is the only way Lua can tell a no-offers result from a plain load
            // failure, since both carry status failed.
            map.put("info", "onNoOffers");
            BL_Events.sendRuntimeEvent("KidozEvent",map);
        }
    }

    /**
     * Null until the first successful load_video, then reused for the life of the loader.
     */
    private KidozInterstitial rewarded_video;
    private class is_video_loaded implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            print_debug( "is_video_loaded");
            boolean loaded = false;
            // Before any load_video call the field is null, so Lua gets false rather than an
            // error.
            if(rewarded_video != null) loaded = rewarded_video.isLoaded();
            print_debug( "loaded: " + loaded );
            L.pushBoolean(loaded);
            return 1;
        }
        @Override
        public String getName() { return "is_video_loaded"; }
    }

    private class show_video implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            print_debug( "show_video");
            // Returns true only when show() was actually called; for example, before load_video,
            // or while the ad is still loading, Lua gets false and no event is sent.
            if(rewarded_video != null){
                boolean loaded = rewarded_video.isLoaded();
                print_debug( "loaded: " + loaded );
                if(loaded) {
                    rewarded_video.show();
                }
                L.pushBoolean(loaded);
            } else
                L.pushBoolean(false);

            return 1;
        }
        @Override
        public String getName() { return "show_video"; }
    }

    private class load_video implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            print_debug( "load_video");
            final CoronaActivity my_activity = CoronaEnvironment.getCoronaActivity();
            // Without an activity nothing is created and Lua gets false.
            if (my_activity == null) { print_debug("No activity"); L.pushBoolean(false); }
            else {

                // The ad object and its two listeners are set up only once, so repeated load_video
                // calls reuse them instead of creating new objects or listeners.
                if(rewarded_video == null){
                    print_debug("create new rewarded_video");
                    rewarded_video = new KidozInterstitial(my_activity, KidozInterstitial.AD_TYPE.REWARDED_VIDEO);
                    rewarded_video.setOnInterstitialEventListener(new rewardedVideoAdListener());
                    rewarded_video.setOnInterstitialRewardedEventListener(new rewardedVideoAdCompleteListener());
                }

                // When an ad is already loaded, no new loadAd is made; instead a loaded event
                // tagged already_loaded is sent, so Lua sees the same status that onReady would
                // give.
                if(rewarded_video.isLoaded()){
                    print_debug("already loaded");
                    Map<String, Object> map = new HashMap<>();
                    map.put("provider", "kidoz");
                    map.put("type", "rewardedVideo");
                    map.put("status", "loaded");
                    map.put("info", "already_loaded");
                    BL_Events.sendRuntimeEvent("KidozEvent",map);
                } else {
                    print_debug("load new rewardedVideo");
                    rewarded_video.loadAd();
                }
                // True only means the request was accepted; readiness arrives later as a loaded or
                // failed KidozEvent.
                L.pushBoolean(true);
            }
            return 1;
        }
        @Override
        public String getName() { return "load_video"; }
    }

    /**
     * Same status mapping as the rewarded video listener, but with type interstitial; no reward
     * listener exists for this ad type.
     */
    private class interstitialAdListener implements BaseInterstitial.IOnInterstitialEventListener {
        @Override
        public void onClosed() {
            print_debug("onClosed");
            Map<String, Object> map = new HashMap<>();
            map.put("provider", "kidoz");
            map.put("type", "interstitial");
            map.put("status", "closed");
            BL_Events.sendRuntimeEvent("KidozEvent",map);
        }

        @Override
        public void onOpened() {
            print_debug("onOpened");
            Map<String, Object> map = new HashMap<>();
            map.put("provider", "kidoz");
            map.put("type", "interstitial");
            map.put("status", "displayed");
            BL_Events.sendRuntimeEvent("KidozEvent",map);
        }

        @Override
        public void onReady() {
            print_debug("onReady");
            Map<String, Object> map = new HashMap<>();
            map.put("provider", "kidoz");
            map.put("type", "interstitial");
            map.put("status", "loaded");
            BL_Events.sendRuntimeEvent("KidozEvent",map);
        }

        @Override
        public void onLoadFailed() {
            print_debug("onLoadFailed");
            Map<String, Object> map = new HashMap<>();
            map.put("provider", "kidoz");
            map.put("type", "interstitial");
            map.put("status", "failed");
            BL_Events.sendRuntimeEvent("KidozEvent", map);
        }

        @Override
        public void onNoOffers() {
            print_debug("onNoOffers");
            Map<String, Object> map = new HashMap<>();
            map.put("provider", "kidoz");
            map.put("type", "interstitial");
            map.put("status", "failed");
            map.put("info", "onNoOffers");
            BL_Events.sendRuntimeEvent("KidozEvent",map);
        }
    }

    /**
     * Null until the first successful load_interstitial, then shared by the show and is-loaded
     * functions.
     */
    private KidozInterstitial interstitial;
    private class is_interstitial_loaded implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            print_debug( "is_interstitial_loaded");
            boolean loaded = false;
            // False while no interstitial has been created.
            if(interstitial != null) loaded = interstitial.isLoaded();
            print_debug( "loaded: " + loaded );
            L.pushBoolean(loaded);
            return 1;
        }
        @Override
        public String getName() { return "is_interstitial_loaded"; }
    }

    private class show_interstitial implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            print_debug( "show_interstitial");
            // True only if show() was called; a missing or not-yet-loaded interstitial gives false
            // with no event.
            if(interstitial != null){
                boolean loaded = interstitial.isLoaded();
                print_debug( "loaded: " + loaded );
                if(loaded) {
                    interstitial.show();
                }
                L.pushBoolean(loaded);
            } else
                L.pushBoolean(false);

            return 1;
        }
        @Override
        public String getName() { return "show_interstitial"; }
    }

    private class load_interstitial implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            print_debug( "load_interstitial");
            final CoronaActivity my_activity = CoronaEnvironment.getCoronaActivity();
            if (my_activity == null) { print_debug("No activity"); L.pushBoolean(false); }
            else {

                // Created once with INTERSTITIAL type, so later calls reuse this object and its
                // single listener.
                if(interstitial == null) {
                    print_debug("create new interstitial");
                    interstitial = new KidozInterstitial(my_activity, KidozInterstitial.AD_TYPE.INTERSTITIAL);
                    interstitial.setOnInterstitialEventListener(new interstitialAdListener());
                }

                // As with the rewarded video, an already loaded ad triggers a loaded event with
                // info already_loaded instead of another loadAd.
                if(interstitial.isLoaded()){
                    print_debug("already loaded");
                    Map<String, Object> map = new HashMap<>();
                    map.put("provider", "kidoz");
                    map.put("type", "interstitial");
                    map.put("status", "loaded");
                    map.put("info", "already_loaded");
                    BL_Events.sendRuntimeEvent("KidozEvent",map);
                } else {
                    print_debug("load new interstitial");
                    interstitial.loadAd();
                }
                // True reports that the load was started or was already done, not that an ad is
                // ready.
                L.pushBoolean(true);
            }
            return 1;
        }
        @Override
        public String getName() { return "load_interstitial"; }
    }

    /**
     * Created and touched only inside UI-thread runnables posted by load_panel, show_panel and
     * hide_panel.
     */
    private PanelView panel;

    /**
     * Panel callbacks only write debug output; no KidozEvent is sent for the panel.
     */
    private class panelListener implements IOnPanelViewEventListener {

        @Override
        public void onPanelViewCollapsed() {
            print_debug( "onPanelViewCollapsed");
        }

        @Override
        public void onPanelViewExpanded() {
            print_debug( "onPanelViewExpanded");
        }

        @Override
        public void onPanelReady() {
            print_debug( "onPanelReady");
        }

    }

    private class hide_panel implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            print_debug( "hide_panel");
            final CoronaActivity my_activity = CoronaEnvironment.getCoronaActivity();
            if (my_activity == null) { print_debug("No activity"); L.pushBoolean(false); }
            else {
                // The view change is posted to the UI thread, so the true pushed below is returned
                // at once, whether or not a panel exists yet.
                my_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(panel != null ) {
                            // Collapsing before hiding means a later show_panel starts collapsed
                            // unless it is asked to expand.
                            if (panel.getIsPanelViewExpanded()) {
                                panel.collapsePanelView();
                            }
                            // GONE keeps the panel attached to the overlay, so show_panel can make
                            // it visible again without reloading.
                            panel.setVisibility(View.GONE);
                        }
                    }
                });
                L.pushBoolean(true);
            }
            return 1;
        }
        @Override
        public String getName() { return "hide_panel"; }
    }

    private class show_panel implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            print_debug( "show_panel");
            // Expand defaults to false when Lua passes no first argument.
            final boolean expand = L.checkBoolean(1, false);
            final CoronaActivity my_activity = CoronaEnvironment.getCoronaActivity();
            if (my_activity == null) { print_debug("No activity"); L.pushBoolean(false); }
            else {
                my_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If this runs before load_panel's runnable has created the panel, it does
                        // nothing and the panel stays hidden.
                        if(panel != null ) {
                            panel.setVisibility(View.VISIBLE);
                            // The expanded check avoids a second expand; show_panel(false) leaves
                            // an already expanded panel as it is.
                            if(expand && !panel.getIsPanelViewExpanded()){
                                panel.expandPanelView();
                            }
                        }
                    }
                });
                L.pushBoolean(true);
            }
            return 1;
        }
        @Override
        public String getName() { return "show_panel"; }
    }

    private class load_panel implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            print_debug( "load_panel");
            // Missing arguments default to bottom and left; for example load_panel("top", "right")
            // gives TOP with END, while load_panel("side") gives BOTTOM with START.
            final String panel_position = L.checkString(1, "bottom");
            final String panel_alignment = L.checkString(2, "left");

            PANEL_TYPE p_position;
            switch (panel_position){
                case "top": p_position = PANEL_TYPE.TOP; break;
                case "bottom": p_position = PANEL_TYPE.BOTTOM; break;
                // Any value other than top or bottom falls back to BOTTOM.
                default: p_position = PANEL_TYPE.BOTTOM; break;
            }

            HANDLE_POSITION h_position;
            switch (panel_alignment){
                // The alignment names map onto start and end rather than left and right; unknown
                // values such as "middle" fall back to START.
                case "left": h_position = HANDLE_POSITION.START; break;
                case "center": h_position = HANDLE_POSITION.CENTER; break;
                case "right": h_position = HANDLE_POSITION.END; break;
                case "none": h_position = HANDLE_POSITION.NONE; break;
                default: h_position = HANDLE_POSITION.START; break;
            }

            final CoronaActivity my_activity = CoronaEnvironment.getCoronaActivity();

            if (my_activity == null) { print_debug("No activity"); L.pushBoolean(false); }
            else {
                my_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first load_panel call builds the panel, so its position and
                        // handle are fixed by that call; later calls with other arguments change
                        // nothing.
                        if(panel == null) {
                            print_debug("create new panel");
                            panel = new PanelView(my_activity);
                            panel.setOnPanelViewEventListener(new panelListener());
                            panel.setPanelConfiguration(p_position, h_position);
                            // Adding to the activity's overlay view places the panel above the
                            // Corona content.
                            my_activity.getOverlayView().addView(panel);
                        }
                    }
                });
                L.pushBoolean(true);
            }
            return 1;
        }
        @Override
        public String getName() { return "load_panel"; }
    }

    /**
     * Only prints the outcome; Lua learns of neither success nor failure through KidozEvent.
     */
    private class initListener implements SDKEventListener {

        public initListener() { }

        @Override
        public void onInitSuccess() {
            print_debug( "init success");
        }

        @Override
        public void onInitError(String s) {
            print_debug( "init failed: " + s);
        }
    }

    private class init implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            print_debug( "init");

            // Missing id or token arguments default to empty strings and are passed to initialize
            // as they are.
            String game_id = L.checkString(1, "");
            String game_token = L.checkString(2, "");

            final CoronaActivity my_activity = CoronaEnvironment.getCoronaActivity();

            if (my_activity == null) { print_debug("No activity"); L.pushBoolean(false); }
            else {

                // The token is a credential, so it is not written to the log
                print_debug( "Init with id / token: " + game_id + " / ***");

                // The listener is set before initialize so that its success or error callback for
                // this call can reach it.
                KidozSDK.setSDKListener(new initListener());
                KidozSDK.initialize(my_activity, game_id, game_token);

                // True only means initialize was called; its outcome is reported just through
                // debug output.
                L.pushBoolean(true);
            }
            return 1;
        }
        @Override
        public String getName() { return "init"; }
    }

}
