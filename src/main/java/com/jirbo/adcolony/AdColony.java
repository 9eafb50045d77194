/*
 * Static entry point that holds the SDK's global state: device traits (tablet, carrier, language),
 * the ads-disabled flag, the single AdManager and the reward listeners. configure must run first.
 * It terminates any earlier manager, measures the screen and memory, and then builds the AdManager
 * before configuring the state, analytics and reporting managers. adManager() throws until that
 * has happened, and activity(), the private-file helpers, getDeviceID and trace all depend on it.
 * resume rebinds the manager to a new activity and reopens an in-progress video or dialog, and
 * onV4VCResult passes reward outcomes to every registered listener.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class AdColony
{
    static final String adc_version = "1.9.7";

    static String carrier_name;
    /**
     * Set by configure when the screen diagonal is at least 6 inches; resume uses it to choose
     * between the overlay and fullscreen video activities.
     */
    static boolean is_tablet;
    static boolean vc_post_popup;
    static String language;
    /**
     * Set by enable(false) and by configure on devices with a memory class of 16 MB or less; only
     * enable(true) clears it.
     */
    static boolean ads_disabled;

    final static int timeout_ms = 30000;

    /**
     * Each tracking constant is an action name appended to track_base, so every field already
     * holds a complete URL when the class loads.
     */
    public static class URLS
    {
        final static String server_base = "http://ads.example/clients/";
        final static String track_base = "http://ads.example/clients/index.php?section=tracking_1_9_6&action=";

        final static String combined_json = server_base + "index.php?section=serve&action=adConfig";
        final static String resource_json = server_base + "skins/resource_json_iphone.json";
        final static String app_stats_tracking = server_base + "index.php?section=tracking&action=appTrack";
        final static String error_report = server_base + "index.php?section=tracking&action=errorLog&devID=%@&appID=%@";
        final static String quvi_reporting = server_base + "index.php?section=tracking&action=quvyRevised";

        final static String track_video_request = track_base + "acVidRequestTrack";
        final static String track_video_impression = track_base + "acVidImpressionTrack";
        final static String track_video_continue = track_base + "acVidContinueTrack";
        final static String track_video_start = track_base + "acVidStartTrack";
        final static String track_video_download = track_base + "acVidDownloadTrack";
        final static String track_video_skip = track_base + "acVidSkipTrack";
        final static String track_video_info = track_base + "acVidInfoTrack";
    }

    final static String LOGTAG = "AdColony";

    /**
     * Both handlers are replaced with new instances on every configure call.
     */
    static Handler on_vc_result_handler;
    static Handler on_vc_success_handler;
    private static String device_id;

    /**
     * Null until configure runs; isConfigured reports this, and adManager() throws while it is
     * null.
     */
    private static AdManager ad_manager;
    /**
     * Cleared by every configure call, so listeners added before a reconfigure must be added
     * again.
     */
    static ArrayList<AdColonyV4VCListener> vc_listeners = new ArrayList<AdColonyV4VCListener>();

    public static boolean isTablet()
    {
        return is_tablet;
    }

    /**
     * Only enabling, and only after configure, restarts refresh; disabling just sets the flag.
     */
    public static void enable(boolean setting)
    {
        ads_disabled = !setting;
        if ((ad_manager != null) && setting)
            ad_manager.startRefresh();
    }

    public static boolean isConfigured()
    {
        return (ad_manager != null);
    }

    public static void configure(Activity activity, String app_version, String... ids)
    {
        // A repeated configure always terminates the old manager; a different app id also shows a
        // toast, which still resolves the activity through the old manager.
        if (ad_manager != null)
        {
            if (!ad_manager.app_id.equals(ids[0]))
                trace("ADC configure() called twice");
            ad_manager.terminate();
            ad_manager = null;
        }

        on_vc_result_handler = new OnVCResultHandler();
        on_vc_success_handler = new OnVCSuccessHandler();
        vc_listeners.clear();

        // Screens with a diagonal of 6 inches or more count as tablets.
        try
        {
            // Example: 480x800 px at 160 dpi is 3 x 5 in, a diagonal of about 5.83, so not a
            // tablet; 800x1280 at 160 dpi gives about 9.43, a tablet. If this throws, is_tablet
            // keeps its previous value.
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            float screen_width = dm.widthPixels / dm.xdpi;
            float screen_height = dm.heightPixels / dm.ydpi;
            double screen_diagonal = Math.sqrt(Math.pow(screen_width, 2) + Math.pow(screen_height, 2));
            is_tablet = (screen_diagonal >= 6);
        }
        catch (Throwable t)
        {
            Log.e(LOGTAG, "Failed to compute screen size", t);
        }

        // This can only set the flag, never clear it, so an earlier enable(false) stays in effect.
        if (!hasLargeMemory(activity))
            ads_disabled = true;

        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        carrier_name = manager.getNetworkOperatorName();
        if (carrier_name.length() == 0)
            carrier_name = "unknown";
        language = Locale.getDefault().getLanguage();

        // ad_manager is assigned before the other managers are configured, so anything reaching
        // adManager() from those calls gets the new manager instead of an exception.
        ad_manager = new AdManager(activity);
        StateManager.configure();
        ad_manager.configure(ids);
        // An Analytics object is only constructed while Analytics.instance is null; later
        // configure calls reconfigure the existing instance.
        if (Analytics.instance == null)
            new Analytics();
        Analytics.instance.configure(app_version);
        ReportingManager.configure();
    }

    /**
     * Returns false when unconfigured, and true only when it reopened a video activity or rebuilt
     * a pending dialog.
     */
    public static boolean resume(Activity activity)
    {
        if (ad_manager == null)
            return false;
        ad_manager.activity = activity;
        ad_manager.setUpAdColonyFolder();

        if (AdColonyVideo.active && (AdColonyVideo.video_ad != null))
        {
            if (is_tablet)
                activity.startActivity(new Intent(activity, AdColonyOverlay.class));
            else
                activity.startActivity(new Intent(activity, AdColonyFullscreen.class));
            return true;
        }
        else if (AdColonyDialog.current != null)
        {
            // Re-create the pending dialog in the resumed activity.
            AdColonyDialog c = AdColonyDialog.current;
            // The old dialog is detached from its previous parent; the new one adds itself to the
            // resumed activity's content in its constructor.
            ViewGroup p = (ViewGroup) c.getParent();
            if (p != null)
                p.removeView(c);
            new AdColonyDialog(c.amount, c.dialog_type, c.ad);
            return true;
        }
        return false;
    }

    public static void addV4VCListener(AdColonyV4VCListener l)
    {
        vc_listeners.add(l);
    }

    public static void removeV4VCListener(AdColonyV4VCListener l)
    {
        vc_listeners.remove(l);
    }

    /**
     * Computed lazily from Installation.id on first use unless setDeviceID supplied a value; this
     * needs configure to have run because activity() goes through adManager().
     */
    public static String getDeviceID()
    {
        if (device_id == null)
            device_id = Installation.id(activity());
        return device_id;
    }

    public static void setDeviceID(String id)
    {
        device_id = id;
    }

    public static Activity activity()
    {
        return adManager().activity;
    }

    static FileInputStream openPrivateInputFile(String filepath) throws java.io.IOException
    {
        return activity().openFileInput(filepath);
    }

    static FileOutputStream openPrivateOutputFile(String filepath) throws java.io.IOException
    {
        // MODE_PRIVATE overwrites any existing file.
        return activity().openFileOutput(filepath, Context.MODE_PRIVATE);
    }

    /**
     * The one gate for configuration state: activity(), the file helpers and trace all fail with
     * this exception before configure.
     */
    static AdManager adManager()
    {
        if (ad_manager == null)
            throw new RuntimeException("AdColony.configure() must be called before any other AdColony methods.");
        return ad_manager;
    }

    static void logInfo(String msg)
    {
        Log.i(LOGTAG, msg);
    }

    static void logDebug(String msg)
    {
        Log.i(LOGTAG, msg);
    }

    static void logError(String msg)
    {
        Log.e(LOGTAG, msg);
    }

    static void trace(String msg)
    {
        Toast.makeText(activity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only above 16 MB: a memory class of 16 gives false, 24 gives true.
     */
    static boolean hasLargeMemory(Activity act)
    {
        // getMemoryClass() is looked up by reflection; any failure counts as 16 MB.
        try
        {
            Class<?> amClass = Class.forName("android.app.ActivityManager");
            ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
            Method mClass = amClass.getDeclaredMethod("getMemoryClass", (Class[]) null);
            int memclass = (Integer) mClass.invoke(am);
            logInfo("Device memory class: " + memclass + " MB");
            return (memclass > 16);
        }
        catch (Exception e)
        {
            logInfo("Device memory class: 16 MB");
            return false;
        }
    }

    /**
     * Each listener is called count times with the same name and amount; for example, count 3 with
     * two listeners makes six success calls.
     */
    static void onV4VCResult(int count)
    {
        boolean success = (count > 0);
        String name = AdColonyVideoAd.vc_name;
        int amount = AdColonyVideoAd.vc_amount;

        // A failure is reported to each listener exactly once.
        if (!success) count = 1;
        for (int i = 1; i <= count; ++i)
            for (AdColonyV4VCListener l : vc_listeners)
                l.onV4VCResult(success, name, amount);
    }
}
