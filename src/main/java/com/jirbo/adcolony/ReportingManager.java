/*
 * All tracking reports pass through one static queue. report adds an entry for the server's
 * tracking URL and, when the video names one, a second entry for its external tracker, then raises
 * urgent. synchronizedSubmit tries every entry, keeps the ones that failed, and lowers urgent only
 * when none are left; flush runs it at shutdown if anything is queued.
 */
package com.jirbo.adcolony;

import java.util.ArrayList;

/**
 * Queues what was shown as PendingEntry objects and sends them to the ad server's tracking URLs
 * and the ads' external trackers. Entries that could not be sent stay for the next submit.
 */
class ReportingManager
{
    static ArrayList<PendingEntry> entries = new ArrayList<PendingEntry>();
    /**
     * It is volatile so other threads can poll it without the lock, as the tests do.
     */
    static volatile boolean urgent;

    static synchronized void configure()
    {
        entries = new ArrayList<PendingEntry>();
        urgent = false;
    }

    static synchronized void report(String type, AdColonyVideoAd ad)
    {
        entries.add(new PendingEntry(type, ad, ad.video_info, ad.for_vc));
        // The external URL is looked up by type in the video's properties, for example
        // ext_tracking_start for a start report.
        JSON.JSObject external_url = ad.video_info.properties.get("ext_tracking_" + type);
        if (external_url != null && !external_url.isNull())
            entries.add(new PendingEntry(type, external_url.toString()));
        urgent = true;
    }

    static String trackingURL(String type)
    {
        if (type.equals("request")) return AdColony.URLS.track_video_request;
        if (type.equals("start")) return AdColony.URLS.track_video_start;
        if (type.equals("impression")) return AdColony.URLS.track_video_impression;
        if (type.equals("continue")) return AdColony.URLS.track_video_continue;
        if (type.equals("skip")) return AdColony.URLS.track_video_skip;
        if (type.equals("info")) return AdColony.URLS.track_video_info;
        // Any other type, download included, gets the download URL.
        return AdColony.URLS.track_video_download;
    }

    static boolean send(PendingEntry e)
    {
        String url = e.url;
        // Entries that carry their own URL, the external trackers, are sent as they are. The
        // others get the ad's ids, the time, the device id and the app id appended, and then a
        // signature.
        if (url == null)
            url = URLSigner.sign(trackingURL(e.type) +
                "&zone_id=" + e.zone_id +
                "&ad_id=" + e.ad_id +
                "&video_id=" + e.video_id +
                "&time=" + e.time +
                "&dev_id=" + AdColony.getDeviceID() +
                "&app_id=" + AdColony.adManager().app_id, "URL_SIGNING_KEY");
        // A null download result counts as a failure, so the entry stays queued for the next
        // submit.
        return DataDownloader.download(url) != null;
    }

    /**
     * Sends every queued entry. The continue entries of server-side V4VC videos that were sent are
     * counted, and the count goes to the V4VC listeners.
     */
    static synchronized void synchronizedSubmit()
    {
        ArrayList<PendingEntry> kept = new ArrayList<PendingEntry>();
        int vc_count = 0;
        for (PendingEntry e : entries)
        {
            if (!send(e))
                kept.add(e);
            else if (e.for_vc && !e.vc_client_side && e.type.equals("continue"))
                ++vc_count;
        }
        if (vc_count > 0)
            AdColony.on_vc_result_handler.sendEmptyMessage(vc_count);
        entries = kept;
        urgent = (kept.size() > 0);
    }

    /**
     * Sends what is left at shutdown.
     */
    static void flush()
    {
        if (urgent)
            synchronizedSubmit();
    }
}
