/*
 * Exposes myTarget banner, interstitial and rewarded ads to Lua as a table of functions. invoke
 * registers the functions under a library name supplied by Lua. Each load function creates its ad
 * object once, keeps it in a field and starts a load. The matching listener sets a loaded flag and
 * reports each outcome as a "MyTargetEvent" map with provider, type and status keys. The
 * full-screen show functions succeed only after that flag is set, so a load call and its onLoad
 * callback must come before each show. Banner work is posted to the UI thread, and onExiting
 * destroys whichever ad objects exist.
 */
package plugin.bubadu.lib_ads.mytarget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.bubadu.utils.BL_Events;
import com.my.target.ads.InterstitialAd;
import com.my.target.ads.MyTargetView;
import com.my.target.common.MyTargetPrivacy;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the Lua entry point through JavaFunction and receives runtime lifecycle callbacks
 * through CoronaRuntimeListener.
 */
@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	
	// Prefix for every line print_debug writes to standard output.
	private static final String TAG = "plugin.mytarget 1.04";
    private static final String PLUGIN_VERSION = "plugin.bubadu.lib_ads.mytarget 1.04";
    // Off by default, so print_debug stays silent until Lua calls SetDebugMode(true).
    private boolean debug_mode = false;

    private MyTargetView banner;
    // Holds the last show or hide request so that a banner finishing its load afterwards ends up
    // in the requested state. It starts true.
    private boolean banner_visibility = true;
    // Set by bannerListener; load_banner starts a new load only while this is false, and init
    // clears it.
    private boolean banner_loaded = false;

    private InterstitialAd interstitial;
    // True from an interstitial onLoad until the next successful show_interstitial or an onNoAd.
    private boolean interstitial_loaded = false;

    // Uses the same InterstitialAd type as the interstitial, but with its own listener and flag,
    // so its events carry type "rewardedVideo".
    private InterstitialAd rewarded_video;
    private boolean rewarded_loaded = false;


    // Lua registry reference. CoronaLua.REFNIL means no reference is held.
    private int fListener = CoronaLua.REFNIL;

	// Registering here is what lets onExiting run and tear the ad objects down.
	public LuaLoader()
	{
		CoronaEnvironment.addRuntimeListener(this);
	}

    // Writes only while debug_mode is true, so callers can log freely.
    private void print_debug(String data) {
        if(debug_mode) {
            System.out.println(TAG + ": " + data);
        }
    }
	
	@Override
	@SuppressWarnings("unused")
	public int invoke(LuaState L) {
        // Lua reaches each function by the string its getName returns, not by its position in this
        // array.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new init(),
                new load_banner(),
                new show_banner(),
                new hide_banner(),
                new show_interstitial(),
                new load_interstitial(),
                new load_video(),
                new show_video(),
                new SetDebugMode()
        };
        // Argument 1 is the library name. In JNLua, register fills a table under that name and
        // pushes it, and returning 1 hands that table back to Lua.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);
        return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// The lifecycle callbacks before onExiting only log.
		print_debug("onLoaded");
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
        print_debug("onStarted");
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
        print_debug("onSuspended");
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
        print_debug("onResumed");
	}

	@Override
	public void onExiting(CoronaRuntime runtime)
	{
        print_debug("onExiting");
	    // Without an activity, nothing is destroyed, but the Lua reference below is still
	    // released.
	    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
        } else {
            // The destroy steps are posted, so they may run after this method has returned and
            // after the reference below is released.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (interstitial != null) interstitial.destroy();
                    if (rewarded_video != null) rewarded_video.destroy();
                    if (banner != null) {
                        // The banner is detached from the overlay before destroy so the view tree
                        // no longer holds it.
                        ViewGroup parent = (ViewGroup) banner.getParent();
                        if (parent != null) {
                            parent.removeView(banner);
                        }
                        banner.destroy();
                    }
                }
            });
        }
		// The reference is released and reset to REFNIL, so it is never deleted twice.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
	}

    private class SetDebugMode implements NamedJavaFunction {
        @Override
        public String getName() {
            return "SetDebugMode";
        }

        @Override
        public int invoke(LuaState L) {
            // No default is given here, unlike init, so Lua must pass a boolean.
            debug_mode = L.checkBoolean(1);
            return 0;
        }
    }

	// [Lua] init(gdpr_consent, gdpr_request)
	private class init implements NamedJavaFunction {

		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
            print_debug("init");
            // Only the flags are reset; existing ad objects are kept. After init, both show
            // functions return false until a fresh onLoad, and load_banner loads again.
            banner_loaded = false;
            interstitial_loaded = false;
            rewarded_loaded = false;

            // Both default to false, so init() with no arguments leaves the privacy settings
            // untouched.
            final boolean gdpr_consent = L.checkBoolean(1,false);
            final boolean gdpr_request = L.checkBoolean(2,false);

            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
        	    L.pushBoolean(false);
            } else {
                // The privacy calls run later on the UI thread. The true pushed below only means
                // the task was posted.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        print_debug("is gdpr_request: "+gdpr_request);
                        if(gdpr_request) {
                            print_debug("set gdpr consent to: "+ gdpr_consent);

                            // Applied only when gdpr_request is true. Age restriction is then set
                            // to true whatever the consent value is.
                            MyTargetPrivacy.setUserConsent(gdpr_consent);
                            MyTargetPrivacy.setUserAgeRestricted(true);

                        }
                    }
                });
                // Returns true once the privacy task is posted; false is returned only when no
                // activity exists.
                L.pushBoolean(true);
            }
            return 1;
		}
	}

    // [Lua] load_banner(bannerId, bottomOrTop)
    private class load_banner implements NamedJavaFunction {

        @Override
        public String getName() {
            return "load_banner";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("load_banner");

            final int slot_id;
            final String banner_position;

            try
            {
                // The empty default makes parseInt throw when the id is missing. For example,
                // "12345" becomes 12345, while "abc" or "9999999999" (past the int range) lands in
                // the catch below.
                String slot_id_param = L.checkString(1, "");
                slot_id = Integer.parseInt(slot_id_param);

                // Any value other than "bottom" places the banner at the top, so "center" also
                // gives the top.
                banner_position = L.checkString(2, "top");
                print_debug("slot_id_param: "+slot_id_param);

            }
            catch (Exception ex)
            {
                // Any failure while reading or parsing the arguments returns false to Lua and
                // posts nothing to the UI thread.
                ex.printStackTrace();
                L.pushBoolean(false);
                return 1;
            }

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Setting this first means an onLoad that arrives after this call leaves
                        // the banner visible.
                        banner_visibility = true;
                        // The banner is created and attached only once. Later calls keep the first
                        // slot id and position and only make the existing view visible again.
                        if(banner==null){
                            print_debug("create new banner");
                            banner = new MyTargetView(activity);
                            banner.init(slot_id);
                            banner.setListener(new bannerListener());
                            FrameLayout root = activity.getOverlayView();
                            FrameLayout.LayoutParams params;
                            // The banner is wrapped to its content and placed in the activity's
                            // overlay view.
                            if(banner_position.equals("bottom")){
                                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
                            }else{
                                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER);
                            }
                            root.addView(banner,params);
                        } else {
                            banner.setVisibility(View.VISIBLE);
                        }
                        // A load starts only when no ad is held. After onNoAd the flag is false,
                        // so the next load_banner retries; after onLoad, later calls only show the
                        // banner.
                        if(!banner_loaded){
                            print_debug("reload banner");
                            banner.load();
                        }
                    }
                });
                L.pushBoolean(true);
            }
            return 1;
        }
    }

    // Translates banner callbacks into events and keeps banner_loaded in step with the SDK.
    private class bannerListener implements MyTargetView.MyTargetViewListener {
        @Override
        public void onLoad(MyTargetView myTargetView) {
            print_debug("onLoad");
            banner_loaded = true;
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "banner");
            coronaEvent.put("status", "loaded");
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);

            if(banner!=null) {
                // The banner is first set to GONE and then made visible only if visibility is
                // requested. A hide_banner that ran during loading therefore keeps the loaded
                // banner hidden.
                banner.setVisibility(View.GONE);
                if(banner_visibility==true) {
                    banner.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onNoAd(String s, MyTargetView myTargetView) {
            print_debug("onNoAd");
            // Clearing the flag lets the next load_banner call load again. The "info" key passes
            // on the SDK's reason string.
            banner_loaded = false;
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "banner");
            coronaEvent.put("status", "noads");
            coronaEvent.put("info", s);
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }

        @Override
        public void onClick(MyTargetView myTargetView) {
            print_debug("onClick");
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "banner");
            coronaEvent.put("status", "clicked");
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }
    }

    // [Lua] show_banner()
    private class show_banner implements NamedJavaFunction {
        @Override
        public String getName() {
            return "show_banner";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("show_banner");
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
        	    L.pushBoolean(false);
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The flag is updated even when no banner exists yet, so a banner that
                        // loads later still follows the request.
                        banner_visibility = true;
                        if(banner!=null) {
                            banner.setVisibility(View.VISIBLE);
                            print_debug("set banner visible");
                        }
                    }
                });
                L.pushBoolean(true);
            }
            return 1;
        }
    }

    // [Lua] hide_banner()
    private class  hide_banner implements NamedJavaFunction {
        @Override
        public String getName() {
            return "hide_banner";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("hide_banner");
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
        	    L.pushBoolean(false);
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // If this runs before the banner's onLoad, the callback keeps the banner
                        // hidden.
                        banner_visibility = false;
                        if(banner!=null) {
                            banner.setVisibility(View.GONE);
                            print_debug("set banner hidden");
                        }
                    }
                });
                L.pushBoolean(true);
            }
            return 1;
        }
    }

    // [Lua] show_interstitial()
    private class show_interstitial implements NamedJavaFunction {
        @Override
        public String getName() {
            return "show_interstitial";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("show_interstitial");

            // The flag is cleared before show, so a second call returns false until
            // load_interstitial is called again and onLoad fires. Unlike the banner calls, this
            // runs on the calling thread.
            if(interstitial!=null && interstitial_loaded==true) {
                interstitial_loaded = false;
                interstitial.show();
                L.pushBoolean(true);
            } else {
                L.pushBoolean(false);
            }
            return 1;
        }
    }

    // Maps interstitial callbacks to the statuses "loaded", "noads", "clicked", "opened", "closed"
    // and "onVideoCompleted". Only onLoad and onNoAd change interstitial_loaded.
    private class interstitialAdListener implements InterstitialAd.InterstitialAdListener {
        @Override
        public void onLoad(InterstitialAd interstitialAd) {
            print_debug("onLoad");
            interstitial_loaded = true;
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "loaded");
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }

        @Override
        public void onNoAd(String s, InterstitialAd interstitialAd) {
            print_debug("onNoAd");
            // Clearing the flag makes show_interstitial return false until a later load succeeds.
            interstitial_loaded = false;
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "noads");
            coronaEvent.put("info", s);
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }

        @Override
        public void onClick(InterstitialAd interstitialAd) {
            print_debug("onClick");
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "clicked");
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }

        @Override
        public void onDisplay(InterstitialAd interstitialAd) {
            print_debug("onDisplay");
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "opened");
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }

        @Override
        public void onDismiss(InterstitialAd interstitialAd) {
            print_debug("onDismiss");
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "closed");
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }

        @Override
        public void onVideoCompleted(InterstitialAd interstitialAd) {
            print_debug("onVideoCompleted");
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "onVideoCompleted");
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }
    }

    // [Lua] load_interstitial(interId)
    private class load_interstitial implements NamedJavaFunction {
        @Override
        public String getName() {
            return "load_interstitial";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("load_interstitial");
            final int slot_id;
            try
            {
                // Parsing works as in load_banner: a missing or non-numeric id returns false and
                // creates no ad.
                String slot_id_param = L.checkString(1, "");
                slot_id = Integer.parseInt(slot_id_param);
                print_debug("slot_id_param: "+slot_id_param);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                L.pushBoolean(false);
                return 1;
            }

            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
            } else {
                // The ad object is built once, so the slot id of later calls has no effect. Each
                // call still starts a load, even when an ad is already loaded.
                if(interstitial==null) {
                    interstitial = new InterstitialAd(slot_id, activity);
                    interstitial.setListener(new interstitialAdListener());
                }
                // Returning true means the load was started, not that an ad arrived; the result
                // comes later as a "loaded" or "noads" event.
                interstitial.load();
                L.pushBoolean(true);
            }
            return 1;
        }
    }

    // [Lua] show_video()
    private class show_video implements NamedJavaFunction {
        @Override
        public String getName() {
            return "show_video";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("show_video");

            // Works like show_interstitial: each loaded video can be shown once, and after that a
            // new load_video call and its onLoad are needed.
            if(rewarded_video!=null && rewarded_loaded==true) {
                rewarded_loaded = false;
                rewarded_video.show();
                L.pushBoolean(true);
            } else {
                L.pushBoolean(false);
            }
            return 1;
        }
    }

    // Uses the same callbacks as the interstitial listener, but reports display as
    // "show_video_started" and video completion as "show_video_finished". Only onLoad and onNoAd
    // change rewarded_loaded.
    private class rewardedVideoAdListener implements InterstitialAd.InterstitialAdListener {
        @Override
        public void onLoad(InterstitialAd interstitialAd) {
            print_debug("onLoad");
            rewarded_loaded = true;
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "rewardedVideo");
            coronaEvent.put("status", "loaded");
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }

        @Override
        public void onNoAd(String s, InterstitialAd interstitialAd) {
            print_debug("onNoAd");
            // Clearing the flag makes show_video return false until a later load succeeds.
            rewarded_loaded = false;
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "rewardedVideo");
            coronaEvent.put("status", "noads");
            coronaEvent.put("info", s);
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }

        @Override
        public void onClick(InterstitialAd interstitialAd) {
            print_debug("onClick");
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "rewardedVideo");
            coronaEvent.put("status", "clicked");
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }

        @Override
        public void onDisplay(InterstitialAd interstitialAd) {
            print_debug("onDisplay");
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "rewardedVideo");
            coronaEvent.put("status", "show_video_started");
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }

        @Override
        public void onDismiss(InterstitialAd interstitialAd) {
            print_debug("onDismiss");
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "rewardedVideo");
            coronaEvent.put("status", "closed");
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }

        @Override
        public void onVideoCompleted(InterstitialAd interstitialAd) {
            print_debug("onVideoCompleted");
            Map<String, Object> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mytarget");
            coronaEvent.put("type", "rewardedVideo");
            coronaEvent.put("status", "show_video_finished");
            BL_Events.sendRuntimeEvent("MyTargetEvent", coronaEvent);
        }
    }

    // [Lua] load_video(videoId)
    private class load_video implements NamedJavaFunction {
        @Override
        public String getName() {
            return "load_video";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("load_video");
            final int slot_id;
            try
            {
                // A missing or non-numeric id, or one past the int range, returns false before any
                // ad object is touched.
                String slot_id_param = L.checkString(1, "");
                slot_id = Integer.parseInt(slot_id_param);
                print_debug("slot_id_param: "+slot_id_param);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                L.pushBoolean(false);
                return 1;
            }

            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
            } else {
                // Built once with the first valid slot id. Later calls reuse it and start a new
                // load.
                if(rewarded_video==null) {
                    rewarded_video = new InterstitialAd(slot_id, activity);
                    rewarded_video.setListener(new rewardedVideoAdListener());
                }
                rewarded_video.load();
                L.pushBoolean(true);
            }
            return 1;
        }
    }
}
