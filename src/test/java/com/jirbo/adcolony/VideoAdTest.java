/*
 * Drives the video ad flow under Robolectric: V4VC offer dialogs, the fullscreen video activity
 * and its end card buttons, play caps and intervals, pause and resume, and the tablet overlay.
 * Library calls only record the activity they want started; videoScreen takes that intent, checks
 * its target class and builds the activity, and endVideo, tapEndCard and tapDialogButton then act
 * as the user would. The events list records V4VC results as "success amount name" and
 * video-listener calls as "finished", so each test checks the order of callbacks through that
 * list's string form.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class VideoAdTest extends AdColonyTestCase
{
    List<String> events = new ArrayList<String>();
    AdColonyV4VCListener v4vc_listener = (success, name, amount) -> events.add(success + " " + amount + " " + name);
    AdColonyVideoListener video_listener = () -> events.add("finished");

    /** Starts the video screen that the library asked for. */
    <T extends AdColonyVideo> ActivityController<T> videoScreen(Class<T> type)
    {
        // The next started intent is consumed here, so each call handles exactly one requested
        // screen.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void endVideo(AdColonyVideo video)
    {
        shadowOf(video.video_view).getOnCompletionListener().onCompletion(null);
    }

    /** Taps the end card's button: 0 replay, 1 info, 2 buy, 3 continue. */
    static void tapEndCard(AdColonyVideo video, int button)
    {
        AdColonyVideo.EndCard card = (AdColonyVideo.EndCard) video.video_overlay;
        // calculatePosition runs first so button_x and button_y hold the coordinates of the
        // current layout.
        card.calculatePosition();
        tap(card, card.button_x[button], card.button_y);
    }

    static void tapDialogButton(int button)
    {
        AdColonyDialog dialog = AdColonyDialog.current;
        dialog.calculatePosition();
        // Button 1 taps at button_x1 and any other value at button_x2; both buttons share
        // button_y.
        tap(dialog, button == 1 ? dialog.button_x1 : dialog.button_x2, dialog.button_y);
    }

    @Test
    public void aV4VCOfferPlaysThroughYesAndRewardsTheListeners()
    {
        configure("vz_v4vc", "vz_plain");
        AdColony.addV4VCListener(v4vc_listener);
        new AdColonyVideoAd("vz_v4vc").offerV4VC(video_listener, true);
        // The offer opens as a pre_popup dialog showing the zone's amount and currency name.
        assertEquals(AdColonyDialog.pre_popup, AdColonyDialog.current.dialog_type);
        assertEquals("10 Gold", AdColonyDialog.current.amount);

        // Button 1 accepts: the dialog closes and the fullscreen video is requested with the
        // zone's first video.
        tapDialogButton(1);
        assertNull(AdColonyDialog.current);
        ActivityController<AdColonyFullscreen> screen = videoScreen(AdColonyFullscreen.class);
        AdColonyVideo video = screen.get();
        assertTrue(shadowOf(video.video_view).getVideoPath().endsWith("ad1.mp4"));
        // The zone does not allow rotation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());

        // The reward is paid when the video ends, before the end card is dismissed.
        endVideo(video);
        idleMainLooper();
        assertEquals("[true 10 Gold]", events.toString());
        assertEquals(View.VISIBLE, video.video_overlay.getVisibility());

        // Button 3 continues, which finishes the video activity.
        tapEndCard(video, 3);
        assertTrue(video.isFinishing());
        screen.pause().stop().destroy();
        idleMainLooper();
        // After the screen is destroyed a post_popup appears with its amount ending in a period,
        // and no second reward is paid.
        assertEquals(AdColonyDialog.post_popup, AdColonyDialog.current.dialog_type);
        assertEquals("10 Gold.", AdColonyDialog.current.amount);
        assertEquals("[true 10 Gold]", events.toString());

        // Only dismissing the post_popup calls the video listener, so "finished" comes after the
        // reward.
        tapDialogButton(1);
        assertEquals("[true 10 Gold, finished]", events.toString());
        assertNull(AdColonyDialog.current);
    }

    @Test
    public void noOnTheOfferClosesItAndLeavingTheVideoEarlyFailsOnce()
    {
        configure("vz_v4vc");
        AdColony.addV4VCListener(v4vc_listener);
        new AdColonyVideoAd("vz_v4vc").offerV4VC(video_listener, false);
        // Button 2 declines: the offer closes and no activity is started.
        tapDialogButton(2);
        assertNull(AdColonyDialog.current);
        assertNull(shadowOf(game).getNextStartedActivity());

        // showV4VC skips the offer dialog and starts the video at once.
        new AdColonyVideoAd("vz_v4vc").showV4VC(video_listener, false);
        ActivityController<AdColonyFullscreen> screen = videoScreen(AdColonyFullscreen.class);
        screen.get().finish();
        screen.pause().stop().destroy();
        idleMainLooper();
        // Leaving before the video ends calls the video listener first and then reports one failed
        // reward.
        assertEquals("[finished, false 10 Gold]", events.toString());
        // The static active flag is cleared once the screen is gone.
        assertFalse(AdColonyVideo.active);
    }

    @Test
    public void theOfferSaysMaxedOutOnceTheDailyCapIsReached()
    {
        configure("vz_v4vc");
        AdManager.VideoZoneInfo zone = AdColony.adManager().findVideoZoneInfo("vz_v4vc");
        // Three awards reach this zone's daily cap, with the zone checked as available before each
        // one.
        for (int play = 1; play <= 3; play++)
        {
            assertTrue(zone.V4VCAvailable());
            zone.awardVirtualCurrency();
        }
        assertFalse(zone.V4VCAvailable());
        new AdColonyVideoAd("vz_v4vc").offerV4VC(video_listener, true);
        // Offering while capped shows the maxed_out dialog, which button 1 simply closes.
        assertEquals(AdColonyDialog.maxed_out, AdColonyDialog.current.dialog_type);
        tapDialogButton(1);
        assertNull(AdColonyDialog.current);

        // A new day starts the count again.
        zone.setLastVCPlayDate("2000-01-01");
        // A last play date in the past makes V4VCAvailable true again, and the next award resets
        // the count to 1 and stores today's date.
        assertTrue(zone.V4VCAvailable());
        zone.awardVirtualCurrency();
        assertEquals(1, zone.getCurVCPlays());
        assertEquals(AdManager.todaysDate(), zone.getLastVCPlayDate());
    }

    @Test
    public void aPlainVideoTellsItsListenerWhenItCloses()
    {
        configure("vz_plain");
        // The ad built without a zone id plays vz_plain, as the play count below shows; starting
        // the screen already counts that play.
        new AdColonyVideoAd().show(video_listener);
        ActivityController<AdColonyFullscreen> screen = videoScreen(AdColonyFullscreen.class);
        assertEquals(1, AdColony.adManager().findVideoZoneInfo("vz_plain").getCurPlays());
        endVideo(screen.get());
        // Ending the video alone calls no listener; only closing through the end card does.
        assertEquals("[]", events.toString());
        tapEndCard(screen.get(), 3);
        screen.pause().stop().destroy();
        assertEquals("[finished]", events.toString());

        // Nothing plays while ads are disabled.
        AdColony.enable(false);
        new AdColonyVideoAd("vz_plain").show(video_listener);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void plainVideosFollowThePlaylistTheIntervalAndThePlayCap()
    {
        configure("vz_plain");
        AdManager.VideoZoneInfo zone = AdColony.adManager().findVideoZoneInfo("vz_plain");
        // The playlist puts ad 202 first, then 201.
        assertEquals("202", zone.chooseVideo().adID());
        assertEquals("201", zone.chooseVideo().adID());
        assertEquals("202", zone.chooseVideo().adID());
        // An entry whose video is missing gives way to a ready one.
        new java.io.File(AdColony.adManager().data_dir + "ad2.mp4").delete();
        // Index 0 points again at ad 202, whose file is now gone, so the choice falls through to
        // 201.
        StateManager.setPlaylistIndex("vz_plain", 0);
        assertEquals("201", zone.chooseVideo().adID());

        // Interval 1: every other request plays.
        assertTrue(zone.updateCurInterval());
        assertFalse(zone.updateCurInterval());
        assertTrue(zone.updateCurInterval());

        // Play cap 4: no video is ready once four have played.
        zone.setCurPlays(4);
        // The interval is reset so that only the play cap can be what stops the show below.
        zone.setCurInterval(0);
        new AdColonyVideoAd("vz_plain").show(video_listener);
        assertNull(shadowOf(game).getNextStartedActivity());
        // isVideoAvailable agrees and reports no video while the cap is reached.
        assertFalse(AdColony.adManager().isVideoAvailable());
    }

    @Test
    public void theEndCardOpensTheInfoLinkAndReplays()
    {
        configure("vz_plain");
        new AdColonyVideoAd("vz_plain").show(video_listener);
        AdColonyVideo video = videoScreen(AdColonyFullscreen.class).get();
        endVideo(video);

        // Button 1 opens the ad's info link with ACTION_VIEW, started from the video activity
        // rather than from the game.
        tapEndCard(video, 1);
        Intent browser = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://ads.example/info/202", browser.getDataString());

        // Button 0 hides the end card and plays the video again.
        tapEndCard(video, 0);
        assertEquals(View.INVISIBLE, video.video_overlay.getVisibility());
        assertTrue(video.video_view.isPlaying());
    }

    @Test
    public void allFourEndCardButtonsFitTheScreenAndContinueCloses()
    {
        configure("vz_plain");
        new AdColonyVideoAd("vz_plain").show(video_listener);
        AdColonyVideo video = videoScreen(AdColonyFullscreen.class).get();
        endVideo(video);
        AdColonyVideo.EndCard card = (AdColonyVideo.EndCard) video.video_overlay;
        card.calculatePosition();
        // The card is 320 pixels wide here, and each button's image must lie fully inside that
        // width.
        assertEquals(320, card.getWidth());
        for (int i = 0; i < 4; i++)
            assertTrue(card.button_x[i] >= 0 && card.button_x[i] + card.normal[i].width <= card.getWidth());
        tapEndCard(video, 3);
        assertTrue(video.isFinishing());
    }

    @Test
    public void aPausedVideoPlaysOnFromItsPositionOnResume()
    {
        configure("vz_plain");
        new AdColonyVideoAd("vz_plain").show(video_listener);
        ActivityController<AdColonyFullscreen> screen = videoScreen(AdColonyFullscreen.class);
        VideoView view = screen.get().video_view;
        // The view is moved to 1500 ms before the pause so the position to restore is known.
        view.seekTo(1500);
        screen.pause();
        assertFalse(view.isPlaying());
        // The device releases the player while the screen is away.
        view.seekTo(0);
        screen.resume();
        assertTrue(view.isPlaying());
        // Resuming seeks back to the position kept at pause and restarts playback, even though the
        // view itself was reset to 0.
        assertEquals(1500, view.getCurrentPosition());
    }

    @Test
    public void resumeShowsAPendingDialogInTheGamesNewActivity()
    {
        configure("vz_v4vc");
        new AdColonyVideoAd("vz_v4vc").offerV4VC(video_listener, true);
        // The dialog is kept so the check below can prove that resume builds a new one rather than
        // reusing it.
        AdColonyDialog pending = AdColonyDialog.current;

        android.app.Activity new_game = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // resume returns true here, and the dialog it shows is a new one in new_game with the same
        // amount.
        assertTrue(AdColony.resume(new_game));
        assertTrue(AdColonyDialog.current != pending);
        assertEquals(new_game, AdColonyDialog.current.getContext());
        assertEquals("10 Gold", AdColonyDialog.current.amount);
    }

    @Test
    public void theTabletOverlayRelaysOutOnRotationAndResumesPlayback()
    {
        configure("vz_plain");
        // is_tablet makes show start AdColonyOverlay instead of AdColonyFullscreen; the finally
        // block resets it because the flag is static and would carry into other tests.
        AdColony.is_tablet = true;
        try
        {
            new AdColonyVideoAd("vz_plain").show(video_listener);
            ActivityController<AdColonyOverlay> screen = videoScreen(AdColonyOverlay.class);
            AdColonyOverlay overlay = screen.get();
            int width = overlay.display_width;

            // The manifest lets the overlay handle rotation itself.
            RuntimeEnvironment.setQualifiers("+land");
            // Adding the land qualifier changes the configuration, and onConfigurationChanged is
            // called by hand as a device would for a change the activity handles.
            overlay.onConfigurationChanged(overlay.getResources().getConfiguration());
            assertTrue(overlay.display_width != width);
            assertEquals(overlay.display_width, overlay.video_overlay.getLayoutParams().width);
            // The video's height is 90% of the display height cut to an int, so a height of 481
            // gives 432 (432.9 truncated), while the overlay spans the new display width and
            // playback goes on.
            assertEquals((int) (overlay.display_height * 0.9), overlay.video_view.getLayoutParams().height);
            assertTrue(overlay.video_view.isPlaying());
        }
        finally
        {
            AdColony.is_tablet = false;
        }
    }
}
