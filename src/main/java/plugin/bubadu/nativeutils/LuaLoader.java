/*
 * Exposes a Lua library of device-identifier helpers to the Corona runtime: invoke registers five
 * named functions under the name Lua passes in, and each function reads its arguments from the
 * LuaState and pushes its results onto it. The advertising id can be fetched synchronously by
 * getAdvertisingId, or in the background by requestAdvertisingId_async, which runs GetGAIDTask and
 * reports back through an AdvertisingIdEvent runtime event. Both paths try Google Play Services
 * first and then fall back to Settings.Secure keys. Ids found by the background task, or by the
 * Play path of the synchronous call, are kept in the static GAID field that getStoredAdvertisingId
 * reads. A static debug flag, set from Lua, controls all logging through print_debug.
 */
package plugin.bubadu.nativeutils;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.provider.Settings;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.bubadu.utils.BL_Events;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Acts both as the loader function Lua calls to obtain the library and as a lifecycle listener,
 * registered in the constructor.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
    /**
     * Holds a Lua registry reference; it starts as REFNIL and is released and reset in onExiting.
     */
    private int fListener;
    private static final String TAG = "plugin.nativeutils 1.04";
    private static final String PLUGIN_VERSION = "plugin.bubadu.nativeutils 1.04";
    /**
     * Static, so one SetDebugMode call affects logging from every function and from the background
     * task.
     */
    private static boolean debug_mode = false;
    /**
     * Last advertising id cached for getStoredAdvertisingId, null until a lookup stores one. It is
     * written on the UI thread by onPostExecute and on the calling thread by getAdvertisingId.
     */
    private static String GAID = null;

    private static void print_debug(String data)
    {
        if (debug_mode)
        {
            System.out.println(TAG +": "+ data);
        }
    }

    public LuaLoader()
    {
        fListener = CoronaLua.REFNIL;
        // Registering here is what makes onLoaded through onExiting get called for this instance.
        CoronaEnvironment.addRuntimeListener(this);
    }

    @Override
    public int invoke(LuaState L)
    {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]
                {
                        new SetDebugMode(),
                        new getAdvertisingId(),
                        new requestAdvertisingId_async(),
                        new getStoredAdvertisingId(),
                        new get_random_UUID()
                };

        // Lua's require passes the module name as argument 1, and the functions are registered
        // under exactly that name.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);

        // JNLua's register leaves the library table on the stack, so returning 1 hands that table
        // back to the caller.
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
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
    public void onExiting(CoronaRuntime runtime) {
        print_debug("onExiting");
        CoronaLua.deleteRef( runtime.getLuaState(), fListener );
        // Reset to REFNIL once the reference has been released.
        fListener = CoronaLua.REFNIL;
    }

    private class SetDebugMode implements NamedJavaFunction
    {
        @Override
        public String getName() {
            return "SetDebugMode";
        }

        @Override
        public int invoke(LuaState L)
        {
            // checkBoolean raises a Lua error if argument 1 is missing or not a boolean, and the
            // flag then stays unchanged.
            debug_mode = L.checkBoolean( 1 );
            return 0;
        }
    }

    private class getStoredAdvertisingId implements NamedJavaFunction
    {
        @Override
        public String getName() {
            return "getStoredAdvertisingId";
        }
        @Override
        public int invoke(LuaState L)
        {
            print_debug("getStoredAdvertisingId");
            // Returns zero values, which Lua sees as nil, until a lookup has stored an id. A call
            // made right after requestAdvertisingId_async may still get nothing, because the task
            // finishes later.
            if(GAID != null)
            {
                L.pushString( GAID );
                return 1;
            }
            return 0;
        }
    }

    private class get_random_UUID implements NamedJavaFunction
    {
        @Override
        public String getName() {
            return "get_random_UUID";
        }
        @Override
        public int invoke(LuaState L)
        {
            print_debug("get_random_UUID");

            String random_UUID = null;
            try
            {
                // Produces the hyphenated 8-4-4-4-12 hexadecimal form, 36 characters long.
                random_UUID = UUID.randomUUID().toString();
                print_debug("random UUID: "+ random_UUID);
            }
            catch(Exception e)
            {
                print_debug("Exception: "+ e.getLocalizedMessage());
            }

            // If an exception left the string null, no values are returned and Lua receives nil.
            if(random_UUID != null)
            {
                L.pushString( random_UUID );
                return 1;
            }
            return 0;
        }
    }

    private class requestAdvertisingId_async implements NamedJavaFunction
    {
        @Override
        public String getName() {
            return "requestAdvertisingId_async";
        }
        @Override
        public int invoke(LuaState L)
        {
            print_debug("requestAdvertisingId_async");
            final CoronaActivity cActivity = CoronaEnvironment.getCoronaActivity();

            // Without an activity no task starts and no AdvertisingIdEvent is sent, yet true is
            // still returned below.
            if(cActivity == null)
            {
                print_debug("No activity");
            }
            else
            {
                // An AsyncTask has to be created and executed on the UI thread, hence the hop; the
                // lookup itself then runs on a background thread.
                cActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        new GetGAIDTask().execute();
                    }
                });
            }
            // true only means the call was accepted; the id arrives later in the event.
            L.pushBoolean(true);
            return 1;
        }
    }

    /**
     * Static nested, so it holds no reference to a LuaLoader instance and touches only the static
     * fields.
     */
    private static class GetGAIDTask extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... values)
        {
            print_debug("GAID request started in background");
            String gaid = null;

            CoronaActivity cActivity = CoronaEnvironment.getCoronaActivity();

            if(cActivity == null)
            {
                print_debug("No activity");
            }
            else
            {
                try
                {
                    // Blocking call to Google Play Services, which is why it runs in
                    // doInBackground.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(cActivity);
                    // When the user has limited ad tracking, no Play id is taken and the settings
                    // fallback below is tried.
                    if(adInfo.isLimitAdTrackingEnabled())
                    {
                        print_debug("Advertising Id for Google Play DISABLED by USER");
                    }
                    else
                    {
                        gaid = adInfo.getId();
                        print_debug("Advertising Id for Google Play: "+ gaid);

                    }
                }
                catch (IOException e)
                {
                    print_debug("IOException: connection to Google Play Services failed.");
                }
                catch (IllegalStateException e)
                {
                    print_debug("IllegalStateException: method was called on the main thread.");
                }
                catch (GooglePlayServicesRepairableException e)
                {
                    print_debug("GooglePlayServicesRepairableException: recoverable error connecting to Google Play Services");
                }
                catch (GooglePlayServicesNotAvailableException e)
                {
                    print_debug("GooglePlayServicesNotAvailableException: Google Play is not installed on this device.");
                }
                catch (NullPointerException e)
                {
                    print_debug("NullPointerException: "+ e.getLocalizedMessage());
                }

                // Reached when Play Services threw, reported limited tracking, or returned a null
                // id.
                if(gaid == null)
                {
                    //try to get id for Amazon fire tablets
                    try
                    {
                        ContentResolver cr = cActivity.getContentResolver();
                        // getInt without a default throws SettingNotFoundException when the key is
                        // absent, which the catch below turns into a null result. Any nonzero
                        // value, for example 1, counts as limited.
                        int aftid = Settings.Secure.getInt(cr, "limit_ad_tracking");
                        boolean limit_ad_tracking = aftid != 0;
                        if (limit_ad_tracking)
                        {
                            print_debug("Advertising Id for Amazon Fire DISABLED by USER");
                        }
                        else
                        {
                            // May still be null if the key is not set, in which case onPostExecute
                            // reports the error.
                            gaid = Settings.Secure.getString(cr, "advertising_id");
                            print_debug("Advertising Id for Amazon Fire: "+ gaid);
                        }
                    }
                    catch(Exception e)
                    {
                        print_debug("Exception (fire): " + e.getLocalizedMessage());
                    }
                }
            }
            return gaid;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the UI thread after doInBackground. Each executed task sends exactly one
            // AdvertisingIdEvent, carrying either a gaid key or an error key.
            if(result != null)
            {
                // Only a non-null result replaces the cache, so a failed request keeps any earlier
                // id.
                GAID = result;
                Map<String, Object> eventInfo = new HashMap<>();
                eventInfo.put("gaid", result);
                BL_Events.sendRuntimeEvent("AdvertisingIdEvent",  eventInfo);
            }
            else
            {
                Map<String, Object> eventInfo = new HashMap<>();
                eventInfo.put("error", "can not retrieve advertising id");
                BL_Events.sendRuntimeEvent("AdvertisingIdEvent", eventInfo);
            }
        }
    }

    private class getAdvertisingId implements NamedJavaFunction
    {
        @Override
        public String getName() {
            return "getAdvertisingId";
        }
        @Override
        public int invoke(LuaState L)
        {
            print_debug("getAdvertisingId");

            String gaid = null;

            // This path blocks the thread that called it from Lua for the whole Play Services
            // round trip.
            CoronaActivity cActivity = CoronaEnvironment.getCoronaActivity();

            if(cActivity == null)
            {
                print_debug("No activity");
            }
            else
            {
                try
                {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(cActivity);
                    if(adInfo.isLimitAdTrackingEnabled())
                    {
                        print_debug("Advertising Id for Google Play DISABLED by USER");
                    }
                    else
                    {
                        gaid = adInfo.getId();
                        print_debug("Advertising Id for Google Play: "+ gaid);
                        // Only the Play Services id is cached; an id found through the settings
                        // fallback is returned but not stored in GAID.
                        GAID = gaid;
                    }
                }
                catch (IOException e)
                {
                    print_debug("IOException: connection to Google Play Services failed.");
                }
                catch (IllegalStateException e)
                {
                    // The library throws this when invoked on the main thread; the lookup then
                    // continues with the settings fallback.
                    print_debug("IllegalStateException: method was called on the main thread.");
                }
                catch (GooglePlayServicesRepairableException e)
                {
                    print_debug("GooglePlayServicesRepairableException: recoverable error connecting to Google Play Services");
                }
                catch (GooglePlayServicesNotAvailableException e)
                {
                    print_debug("GooglePlayServicesNotAvailableException: Google Play is not installed on this device.");
                }
                catch (NullPointerException e)
                {
                    print_debug("NullPointerException: "+ e.getLocalizedMessage());
                }

                if(gaid == null)
                {
                    //try to get id for Amazon fire tablets
                    try
                    {
                        ContentResolver cr = cActivity.getContentResolver();
                        int aftid = Settings.Secure.getInt(cr, "limit_ad_tracking");
                        boolean limit_ad_tracking = aftid != 0;
                        if (limit_ad_tracking)
                        {
                            print_debug("Advertising Id for Amazon Fire DISABLED by USER");
                        }
                        else
                        {
                            gaid = Settings.Secure.getString(cr, "advertising_id");
                            print_debug("Advertising Id for Amazon Fire: "+ gaid);
                        }
                    }
                    catch(Exception e)
                    {
                        print_debug("Exception (fire): " + e.getLocalizedMessage());
                    }
                }
            }
            // Always pushes exactly one string. When no id was found, a constant string is pushed
            // instead of nil, so a Lua caller cannot detect failure by testing for nil.
            if(gaid != null)
            {
                L.pushString( gaid );
            }
            else
            {
                L.pushString( "00000000-0000-0000-0000-000000000000" );
            }
            return 1;
        }
    }
}
