/*
 * Pairs a zone's info with the video chosen for it and starts the video screen. show plays a plain
 * video when the zone's interval allows, showV4VC plays a rewarded one, and offerV4VC asks first
 * through a dialog. The V4VC paths copy the reward's name and amount into statics for the dialogs.
 * play picks the video, queues the request report, and hands this ad to AdColonyVideo through its
 * statics before starting the phone or tablet activity.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.Intent;

/**
 * A video ad of one zone, as a game shows it: a plain video, or a video for virtual currency.
 */
public class AdColonyVideoAd
{
    /**
     * The reward of the last V4VC ad that was shown or offered, shared across all instances.
     */
    static String vc_name;
    static int vc_amount;

    AdManager.VideoZoneInfo zone_info;
    AdManager.VideoInfo video_info;
    AdColonyVideoListener listener;
    boolean for_vc;

    public AdColonyVideoAd()
    {
        // With no zone id, the manager picks the zone. Every show method checks zone_info for null
        // before using it.
        zone_info = AdColony.adManager().findVideoZoneInfo();
    }

    public AdColonyVideoAd(String zone_id)
    {
        zone_info = AdColony.adManager().findVideoZoneInfo(zone_id);
    }

    /**
     * Plays a video unless the zone's interval skips this request.
     */
    public void show(AdColonyVideoListener listener)
    {
        this.listener = listener;
        for_vc = false;
        if (zone_info != null && zone_info.updateCurInterval())
            play();
    }

    public void showV4VC(AdColonyVideoListener listener, boolean post_popup)
    {
        this.listener = listener;
        for_vc = true;
        AdColony.vc_post_popup = post_popup;
        if (zone_info == null) return;
        vc_name = zone_info.vcRewardName();
        vc_amount = zone_info.vcRewardAmount();
        play();
    }

    /**
     * Offers the reward in a dialog whose Yes plays the video, or says that today's cap is
     * reached.
     */
    public void offerV4VC(AdColonyVideoListener listener, boolean post_popup)
    {
        this.listener = listener;
        AdColony.vc_post_popup = post_popup;
        // Disabled ads or a missing zone end the call silently: no dialog appears and the listener
        // is not called.
        if (AdColony.ads_disabled || zone_info == null) return;
        vc_name = zone_info.vcRewardName();
        vc_amount = zone_info.vcRewardAmount();
        // V4VCAvailable decides between the offer and the cap message. The offer's text is the
        // amount followed by the name, such as 10 Gold.
        if (zone_info.V4VCAvailable())
            new AdColonyDialog(vc_amount + " " + vc_name, AdColonyDialog.pre_popup, this);
        else
            new AdColonyDialog("", AdColonyDialog.maxed_out, this);
    }

    void play()
    {
        if (AdColony.ads_disabled) return;
        video_info = zone_info.chooseVideo();
        // Without a ready video nothing happens, and no request is reported.
        if (video_info == null || !video_info.isReady()) return;

        ReportingManager.report("request", this);
        // These statics must be set before startActivity, so that the new screen's onCreate sees
        // this ad and counts its play only once.
        AdColonyVideo.video_ad = this;
        AdColonyVideo.active = true;
        AdColonyVideo.started = false;
        Activity activity = AdColony.activity();
        // Tablets get the overlay activity and other devices get the full-screen one.
        if (AdColony.is_tablet)
            activity.startActivity(new Intent(activity, AdColonyOverlay.class));
        else
            activity.startActivity(new Intent(activity, AdColonyFullscreen.class));
    }
}
