package plugin.bubadu.lib_ads.admob;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.bubadu.utils.BL_Events;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Corona plugin entry that exposes the AdMob calls to Lua and follows runtime lifecycle events. Ad
 * objects are touched only inside runOnUiThread, and results reach Lua as "AdmobEvent" runtime
 * events carrying provider, type and status.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	private static final String TAG = "plugin.admob 1.05";
	private static final String PLUGIN_VERSION = "plugin.bubadu.lib_ads.admob 1.05";

	/**
	 * Gates print_debug output only. list_test_devices prints regardless.
	 */
	private boolean debug_mode = false;

	private AdView adView;
	private InterstitialAd interstitial;
	private UnifiedNativeAd native_ad;
	private FrameLayout native_ad_placeholder;
	private RewardedVideoAd rewarded_video;

	/**
	 * Maps a Lua table key, as a string, to a device id. It is replaced wholesale by
	 * set_test_devices once the new map is filled, so a request built meanwhile on the UI thread
	 * walks the old or the new map, never one that is changing.
	 */
	private volatile HashMap<String, String> test_devices = new HashMap<String, String>();

	private boolean give_reward = false;
	private boolean loading_ad = false;
	/**
	 * Remembers the last show/hide request so a banner finishing its load later respects it.
	 */
	private boolean banner_visibility = true;

	private boolean gdpr_request = false;
	private boolean gdpr_consent = false;

	private int fListener = CoronaLua.REFNIL;


	public LuaLoader()
	{
		// Set up this plugin to listen for Corona runtime events.
		CoronaEnvironment.addRuntimeListener(this);
	}

	private void print_debug(String message)
	{
		if (debug_mode) {
			System.out.println(TAG + ": " + message);
		}
	}

	@Override
	public int invoke(LuaState L)
	{
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]
				{
						new init(),
						new show_interstitial(),
						new load_interstitial(),
						new is_interstitial_loaded(),
						new load_banner(),
						new show_banner(),
						new hide_banner(),
						new load_video(),
						new show_video(),
						new is_video_loaded(),
						new SetDebugMode(),
						new set_test_devices(),
						new list_test_devices()
				};

		// The first argument is the library name given by require. The registered table left on
		// the stack is the single return value.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);
		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
		this.print_debug("onLoaded");
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		this.print_debug("onStarted");
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		this.print_debug("onSuspended");
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

		if (activity == null) {
			this.print_debug("No activity");
		} else {
			// Pause and resume are posted to the UI thread alongside the rest of the ad object
			// handling.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (rewarded_video != null) {
						rewarded_video.pause(activity.getApplicationContext());
					}

					if (adView != null) {
						adView.pause();
					}
				}
			});
		}
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		this.print_debug("onResumed");
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

		if (activity == null) {
			this.print_debug("No activity");
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (rewarded_video != null) {
						rewarded_video.resume(activity.getApplicationContext());
					}

					if (adView != null) {
						adView.resume();
					}
				}
			});
		}
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		this.print_debug("onExiting");
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

		if (activity == null) {
			this.print_debug("No activity");
		} else {
			// Instances are destroyed and cleared on the UI thread, so later calls see null and
			// create or skip as needed.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (rewarded_video != null) {
						rewarded_video.destroy(activity.getApplicationContext());
						rewarded_video = null;
					}

					if (adView != null) {
						adView.destroy();
						adView = null;
					}
				}
			});
		}

		// This runs on the calling thread, possibly before the queued UI cleanup, and leaves
		// fListener at REFNIL.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
	}

	/**
	 * Builds the request shared by banners, interstitials and rewarded video: registered test
	 * devices, the optional child-directed tag, a fixed "G" content rating, and "npa" = "1" only
	 * when gdpr_request is set and gdpr_consent is not.
	 */
	private AdRequest.Builder newRequest(final boolean test_mode, final boolean child_directed, final boolean dff)
	{
		AdRequest.Builder request_builder = new AdRequest.Builder();

		if (test_devices != null && !test_devices.isEmpty()) {
			for (Map.Entry<String, String> test_device_entry : test_devices.entrySet()) {
				String device_id = test_device_entry.getValue();
				this.print_debug("set test_device " + device_id);
				request_builder.addTestDevice(device_id);
			}
		}

		if (child_directed) {
			this.print_debug("add child_directed tag");
			request_builder.tagForChildDirectedTreatment(true);
		}

		Bundle extras = new Bundle();
		// Every request carries this rating, and no Lua argument changes it.
		extras.putString("max_ad_content_rating", "G");
		this.print_debug("set max ad content rating G");

		// With gdpr_request false, consent is ignored and no npa extra is added.
		if (gdpr_request) {
			this.print_debug("gdpr_consent: " + gdpr_consent);
			if (!gdpr_consent) {
				this.print_debug("set only non-personalized ads");
				extras.putString("npa", "1");
			}
		}

		this.print_debug("add request extras");
		request_builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

		return request_builder;
	}

	/**
	 * Codes not listed map to an empty string, so an event's "info" field may be "".
	 */
	private String getErrorReason(int value)
	{
		String return_value = "";

		switch(value)
		{
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				return_value = "Internal error";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				return_value = "Invalid request";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				return_value = "Network Error";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				return_value = "No fill";
				break;
		}
		return return_value;
	}

	@SuppressWarnings("unused")
	private class list_test_devices implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "list_test_devices";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			System.out.println(TAG + ">>> TEST DEVICES >>>");
			if (test_devices != null) {
				for (Map.Entry<String, String> test_device_entry : test_devices.entrySet()) {
					System.out.println(TAG + ": test_device [" + test_device_entry.getKey() + "] = " + test_device_entry.getValue());
				}
			}
			System.out.println(TAG + "<<< TEST DEVICES <<<");

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class set_test_devices implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "set_test_devices";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			HashMap<String, String> devices = new HashMap<String, String>();
			try{
				print_debug("set_test_devices");
				// The new list starts empty before the type check. A call with a non-table
				// argument throws inside the try, so it leaves the list empty rather than unchanged.
				L.checkType(1, LuaType.TABLE);

				// Standard Lua table walk: pushNil starts the walk, next() replaces the key with
				// the next key/value pair, and pop(1) drops only the value so the key stays on the
				// stack for the following next(). For example, {"A","B"} yields keys "1" and "2".
				for (L.pushNil(); L.next(1); L.pop(1)) {
					String key = null;
					switch (L.type(-2)) {
						case STRING:
							key = L.toString(-2);
							break;
						case NUMBER:
							// Numeric keys are stored as decimal strings, so {[3]="x"} is stored
							// under key "3". Keys of any other Lua type are skipped.
							key = Integer.toString(L.toInteger(-2));
							break;
					}
					if (key != null) {
						String value = "";
						switch (L.type(-1)) {
							case STRING:
								value = L.toString(-1);
								if (value == null) {
									value = "";
								}
								break;
						}

						// Entries whose value is not a non-empty string are dropped. Only the
						// values reach the ad request, so keys serve only as labels in
						// list_test_devices.
						if (!value.equals("")) {
							print_debug("add_test_device [" + key + "] = " + value);
							devices.put(key, value);
						}
					}
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
			test_devices = devices;

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class SetDebugMode implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "SetDebugMode";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			// No default is given, so calling without a boolean raises a Lua error.
			debug_mode = L.checkBoolean(1);
			return 0;
		}
	}

	/**
	 * Translates rewarded video callbacks into "AdmobEvent" runtime events of type
	 * "rewardedVideo".
	 */
	private class MyRewardedListener implements RewardedVideoAdListener {

		/**
		 * Called when the user leaves the application after clicking on an ad.
		 */
		public void onRewardedVideoAdLeftApplication() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "rewardedVideo");
			coronaEvent.put("status", "left_app");
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
		}

		/**
		 * Called when the ad is closed
		 */
		public void onRewardedVideoAdClosed() {
			// onRewarded sets give_reward before the ad closes. A close without a reward therefore
			// reports show_video_aborted, and a rewarded close reports nothing further here.
			if (!give_reward) {
				Map<String, Object> coronaEvent = new HashMap<String, Object>();
				coronaEvent.put("provider", "admob");
				coronaEvent.put("type", "rewardedVideo");
				coronaEvent.put("status", "show_video_aborted");
				BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
			}

			// Reset on every close so the next video starts unrewarded.
			give_reward = false;
		}

		/**
		 * Called when an ad fails to load.
		 */
		public void onRewardedVideoAdFailedToLoad(int errorCode) {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "rewardedVideo");
			coronaEvent.put("status", "noads");
			coronaEvent.put("info", getErrorReason(errorCode));
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
		}

		/**
		 * Called when the ad is loaded
		 */
		public void onRewardedVideoAdLoaded() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "rewardedVideo");
			coronaEvent.put("status", "loaded");
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
		}

		/**
		 * Called when an ad is opened
		 */
		public void onRewardedVideoAdOpened() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "rewardedVideo");
			coronaEvent.put("status", "displayed");
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
		}

		/**
		 * Called when the user should be rewarded for watching a video.
		 */
		public void onRewarded(RewardItem reward) {
			// This is the source of the show_video_finished event. onRewardedVideoCompleted only
			// logs.
			give_reward = true;

			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "rewardedVideo");
			coronaEvent.put("status", "show_video_finished");
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
		}

		/**
		 * Called when the video starts playing
		 */
		public void onRewardedVideoStarted() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "rewardedVideo");
			coronaEvent.put("status", "show_video_started");
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
		}

		/**
		 * Called when the video completes
		 */
		public void onRewardedVideoCompleted() {
			print_debug("onRewardedVideoCompleted");
		}
	}

	@SuppressWarnings("unused")
	private class is_video_loaded implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "is_video_loaded";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			print_debug("is_video_loaded");

			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				// The Lua callback is pinned in the registry so it outlives this call and can be
				// invoked later from the runtime thread.
				int functionRef;
				final CoronaRuntimeTaskDispatcher dispatcher;
				try {
					L.checkType(1, LuaType.FUNCTION);
					L.pushValue(1);
					functionRef = L.ref(LuaState.REGISTRYINDEX);

					dispatcher = new CoronaRuntimeTaskDispatcher(L);
				} catch (Exception ex) {
					ex.printStackTrace();
					return 0;
				}

				// isLoaded is read on the UI thread, where the ad object is created. The result
				// travels back to the Lua thread through the dispatcher.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						final boolean loaded;

						if (rewarded_video != null) {
							loaded = rewarded_video.isLoaded();
						} else {
							loaded = false;
						}

						if (dispatcher != null) {
							CoronaRuntimeTask task = new CoronaRuntimeTask() {
								public void executeUsing(CoronaRuntime runtime) {
									try {
										LuaState L = runtime.getLuaState();
										L.rawGet(LuaState.REGISTRYINDEX, functionRef);
										// The ref is released right after the function is pushed.
										// It is freed even if the callback then throws, and each
										// ref is consumed exactly once.
										L.unref(LuaState.REGISTRYINDEX, functionRef);
										L.pushBoolean(loaded);
										L.call(1, 0);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							};

							dispatcher.send(task);
						}
					}
				});
			}

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class show_video implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "show_video";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			print_debug("show_video");

			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				// Returns true once showing is queued, not once it happens. If no video is loaded,
				// nothing is shown and no event is sent.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (rewarded_video != null && rewarded_video.isLoaded()) {
							rewarded_video.show();
						}
					}
				});
				L.pushBoolean(true);
			}

			return 1;
		}
	}

	@SuppressWarnings("unused")
	private class load_video implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "load_video";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			print_debug("load_video");

			// Missing arguments fall back to an empty id and false flags.
			final String rewarded_video_id = L.checkString(1, "");
			final boolean test_mode = L.checkBoolean(2, false);
			final boolean child_directed = L.checkBoolean(3, false);
			final boolean dff = L.checkBoolean(4, false);

			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Each call attaches a new listener to the instance returned here. If an
						// ad is already loaded, no new request is made and "loaded" is reported at
						// once.
						rewarded_video = MobileAds.getRewardedVideoAdInstance(activity.getApplicationContext());

						MyRewardedListener listener = new MyRewardedListener();
						rewarded_video.setRewardedVideoAdListener(listener);

						if (!rewarded_video.isLoaded()) {
							AdRequest.Builder request_builder = newRequest(test_mode, child_directed, dff);

							rewarded_video.loadAd(rewarded_video_id, request_builder.build());
						} else {
							Map<String, Object> coronaEvent = new HashMap<String, Object>();
							coronaEvent.put("provider", "admob");
							coronaEvent.put("type", "rewardedVideo");
							coronaEvent.put("status", "loaded");
							BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
						}
					}
				});

				L.pushBoolean(true);
			}

			return 1;
		}
	}

	/**
	 * Translates banner callbacks into "AdmobEvent" events of type "banner". An ad leaving the app
	 * is reported as "clicked".
	 */
	private class BannerListener extends AdListener {

		@Override
		public void onAdLoaded() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "banner");
			coronaEvent.put("status", "loaded");
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);

			// Hiding first and re-showing only when banner_visibility is set keeps a hide_banner
			// issued before loading finished in effect.
			if (adView != null) {
				adView.setVisibility(View.GONE);

				if (banner_visibility) {
					adView.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "banner");
			coronaEvent.put("status", "noads");
			coronaEvent.put("info", getErrorReason(errorCode));
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
		}

		@Override
		public void onAdOpened() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "banner");
			coronaEvent.put("status", "opened");
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
		}

		@Override
		public void onAdClosed() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "banner");
			coronaEvent.put("status", "closed");
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
		}

		@Override
		public void onAdLeftApplication() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "banner");
			coronaEvent.put("status", "clicked");
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
		}
	}

	@SuppressWarnings("unused")
	private class hide_banner implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "hide_banner";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			print_debug("hide_banner");

			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						banner_visibility = false;
						if (adView != null) {
							adView.setVisibility(View.GONE);
						}
					}
				});
				L.pushBoolean(true);
			}

			return 1;
		}
	}

	@SuppressWarnings("unused")
	private class show_banner implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "show_banner";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			print_debug("show_banner");

			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						banner_visibility = true;
						if (adView != null) {
							adView.setVisibility(View.VISIBLE);
						}
					}
				});
				L.pushBoolean(true);
			}

			return 1;
		}
	}

	@SuppressWarnings("unused")
	private class load_banner implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "load_banner";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			print_debug("load_banner");

			final String banner_id = L.checkString(1, "");
			final boolean test_mode = L.checkBoolean(2, false);
			final boolean child_directed = L.checkBoolean(3, false);
			final boolean dff = L.checkBoolean(4, false);
			// The position defaults to "top" when omitted.
			final String banner_position = L.checkString(5, "top");

			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						banner_visibility = true;
						// The banner is built only once. Later calls just re-show it, and a
						// different banner_id or position passed then has no effect.
						if (adView != null) {
							adView.setVisibility(View.VISIBLE);
						} else {
							adView = new AdView(activity);
							adView.setAdSize(AdSize.SMART_BANNER);
							adView.setAdUnitId(banner_id);

							FrameLayout overlay = activity.getOverlayView();
							FrameLayout.LayoutParams banner_layout;

							// Any position other than "bottom", including the default "top",
							// anchors the banner to the top centre.
							if (banner_position.equals("bottom")) {
								banner_layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
																			 FrameLayout.LayoutParams.WRAP_CONTENT,
																			 Gravity.CENTER | Gravity.BOTTOM);
							} else {
								banner_layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
																			 FrameLayout.LayoutParams.WRAP_CONTENT,
																			 Gravity.CENTER | Gravity.TOP);
							}

							overlay.addView(adView, banner_layout);

							AdRequest.Builder request_builder = newRequest(test_mode, child_directed, dff);

							adView.loadAd(request_builder.build());

							BannerListener listener = new BannerListener();
							adView.setAdListener(listener);
						}
					}
				});
				L.pushBoolean(true);
			}

			return 1;
		}
	}

	/**
	 * Interstitial events, with the same status names as the banner listener.
	 */
	private class InterstitialListener extends AdListener {

		@Override
		public void onAdLoaded() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "interstitial");
			coronaEvent.put("status", "loaded");
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);

			loading_ad = false;
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "interstitial");
			coronaEvent.put("status", "noads");
			coronaEvent.put("info", getErrorReason(errorCode));
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);

			loading_ad = false;
		}

		@Override
		public void onAdOpened() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "interstitial");
			coronaEvent.put("status", "opened");
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
		}

		@Override
		public void onAdClosed() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "interstitial");
			coronaEvent.put("status", "closed");
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
		}

		@Override
		public void onAdLeftApplication() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put("provider", "admob");
			coronaEvent.put("type", "interstitial");
			coronaEvent.put("status", "clicked");
			BL_Events.sendRuntimeEvent("AdmobEvent", coronaEvent);
		}
	}

	@SuppressWarnings("unused")
	private class is_interstitial_loaded implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "is_interstitial_loaded";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			print_debug("is_interstitial_loaded");

			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				int functionRef;
				final CoronaRuntimeTaskDispatcher dispatcher;
				try {
					L.checkType(1, LuaType.FUNCTION);
					L.pushValue(1);
					functionRef = L.ref(LuaState.REGISTRYINDEX);

					dispatcher = new CoronaRuntimeTaskDispatcher(L);
				} catch (Exception ex) {
					ex.printStackTrace();
					return 0;
				}

				// The same callback pattern as is_video_loaded. The ref is taken on the calling
				// thread and released on the runtime thread after the push.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						final boolean loaded;

						if (interstitial != null) {
							loaded = interstitial.isLoaded();
						} else {
							loaded = false;
						}

						if (dispatcher != null) {
							CoronaRuntimeTask task = new CoronaRuntimeTask() {
								public void executeUsing(CoronaRuntime runtime) {
									try {
										LuaState L = runtime.getLuaState();
										L.rawGet(LuaState.REGISTRYINDEX, functionRef);
										L.unref(LuaState.REGISTRYINDEX, functionRef);
										L.pushBoolean(loaded);
										L.call(1, 0);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							};

							dispatcher.send(task);
						}
					}
				});
			}

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class show_interstitial implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "show_interstitial";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			print_debug("show_interstitial");

			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				// As with show_video, true only means the request was queued. An interstitial that
				// is not loaded is silently skipped.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (interstitial != null && interstitial.isLoaded()) {
							interstitial.show();
						}
					}
				});
				L.pushBoolean(true);
			}

			return 1;
		}
	}

	@SuppressWarnings("unused")
	private class load_interstitial implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "load_interstitial";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			print_debug("load_interstitial");

			final String interstitial_id = L.checkString(1, "");
			final boolean test_mode = L.checkBoolean(2, false);
			final boolean child_directed = L.checkBoolean(3, false);
			final boolean dff = L.checkBoolean(4, false);

			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Each call builds a fresh InterstitialAd, replacing any earlier one
						// whether or not it was loaded or shown. Listener events then come from
						// the new instance.
						interstitial = new InterstitialAd(activity.getApplicationContext());
						interstitial.setAdUnitId(interstitial_id);

						InterstitialListener listener = new InterstitialListener();
						interstitial.setAdListener(listener);

						AdRequest.Builder request_builder = newRequest(test_mode, child_directed, dff);

						interstitial.loadAd(request_builder.build());

						loading_ad = true;
					}
				});
				L.pushBoolean(true);
			}

			return 1;
		}
	}

	@SuppressWarnings("unused")
	private class init implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "init";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L)
		{
			print_debug("init");

			final String app_id = L.checkString(1, "");

			// The GDPR flags are stored on the calling thread before the UI work is queued. Every
			// later newRequest sees them, even when there is no activity or app_id is empty.
			gdpr_consent = L.checkBoolean(2, false);
			gdpr_request = L.checkBoolean(3, false);

			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// An empty app_id skips SDK initialisation, yet the call still returns
						// true.
						if (!app_id.equals("")) {
							MobileAds.initialize(activity.getApplicationContext(), app_id);
							print_debug("initialize with app_id: " + app_id);
							print_debug("gdpr request: "+ gdpr_request + " - consent: " + gdpr_consent);
						} else {
							print_debug("No app_id passed to init");
						}
					}
				});
				L.pushBoolean(true);
			}

			return 1;
		}
	}
}
