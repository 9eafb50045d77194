/*
 * Drives the example game from start to finish under Robolectric. It starts a local ad server on
 * port 80, gives the emulated device a 64 MB memory class and free storage, starts the game, and
 * waits for the library's first refresh. It then clicks the earn button, accepts the V4VC offer,
 * plays the video through watchVideo, checks for 10 Gold and dismisses the post-popup, then plays
 * a plain video. Last, it waits until the queued tracking reports are sent, prints what the server
 * received, and finishes the game so that the session report goes out.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import example.ExampleGame;
import stubs.AdServer;

/**
 * Plays the device and the player for the example game under Robolectric, printing each step.
 * Run with `mvn -B test -Dtest=ExampleDriver`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleDriver
{
    /**
     * Prefixes each line with [driver] so that the driver's steps stand apart from the game's
     * [game] lines in the same output.
     */
    static void step(String text)
    {
        System.out.println("[driver] " + text);
    }

    /** Plays the video screen the game's activity asked for to its end, then taps continue. */
    static ActivityController<AdColonyFullscreen> watchVideo(ExampleGame game)
    {
        // The library started the video activity, but Robolectric only records the intent and does
        // not launch it, so the driver builds the screen from that intent. A null intent means
        // play() returned early and no video was started.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull("step: a video screen opens", intent);
        ActivityController<AdColonyFullscreen> screen = Robolectric.buildActivity(AdColonyFullscreen.class, intent).setup();
        AdColonyVideo video = screen.get();
        step("video screen plays " + shadowOf(video.video_view).getVideoPath());
        // Robolectric's VideoView does not play, so the completion callback is fired by hand.
        // onCompletion then reports continue, awards any V4VC reward and shows the end card.
        shadowOf(video.video_view).getOnCompletionListener().onCompletion(null);
        // Runs whatever onCompletion posted to the main looper before the end card is tapped.
        AdColonyTestCase.idleMainLooper();
        step("the video ended: the end card shows");
        // Index 3 is continue in the end card's row (replay, info, buy, continue), and tapping it
        // finishes the activity.
        VideoAdTest.tapEndCard(video, 3);
        // Pausing while the activity is finishing runs AdColonyVideo.close, which hands off either
        // to the post-popup or to the listener.
        screen.pause().stop().destroy();
        step("tapped Continue: the video screen closed");
        // Handles the messages sent by close, such as the post-popup, before the caller checks for
        // the dialog.
        AdColonyTestCase.idleMainLooper();
        return screen;
    }

    @Test
    public void playTheGame() throws Exception
    {
        AdServer server = new AdServer(80, new File("stubs/ads")).start();
        try
        {
            step("stand-in ad server on 127.0.0.1:80, the device has 64 MB and free storage");
            // Registers stats for the root path so the emulated file system reports free blocks.
            ShadowStatFs.registerStats("/", 100000, 100000, 100000);
            ActivityController<ExampleGame> controller = Robolectric.buildActivity(ExampleGame.class);
            ExampleGame game = controller.get();
            // The memory class is set after get() but before setup(), because setup runs onCreate
            // and onCreate configures the library. ConfigureTest shows that configure disables ads
            // when the memory class is too low.
            shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
            controller.setup();
            step("game started; waiting for the library's refresh");
            // Polls through waitFor for up to 20 seconds until a video and the dialog skins are
            // both ready.
            AdColonyTestCase.waitFor(() -> AdColony.adManager().isVideoAvailable() && AdColonyDialog.isReady());
            step("refresh done: skins, zone settings and videos downloaded");

            game.earn_button.performClick();
            assertNotNull("step: the V4VC offer shows", AdColonyDialog.current);
            step("dialog shown: \"Watch a video to earn\" / \"" + AdColonyDialog.current.amount + "\" (Yes / No)");
            VideoAdTest.tapDialogButton(1);
            step("tapped Yes");
            watchVideo(game);
            // The V4VC zone pays 10, and onV4VCResult credits the amount to gold.
            assertEquals("step: the reward", 10, game.gold);
            assertNotNull("step: the post-popup shows", AdColonyDialog.current);
            step("dialog shown: \"You earned " + AdColonyDialog.current.amount + "\" (Ok)");
            VideoAdTest.tapDialogButton(1);
            step("tapped Ok");

            game.video_button.performClick();
            step("asked for a plain video");
            watchVideo(game);

            // urgent is cleared only by a submit that leaves nothing queued, so false means every
            // tracking entry has been sent.
            AdColonyTestCase.waitFor(() -> !ReportingManager.urgent);
            // Prints each received tracking line up to its zone id, then the zone id part,
            // dropping the time and every parameter after it.
            for (String line : server.received("tracking_1_9_6"))
                step("the stand-in received " + line.substring(0, line.indexOf("&zone_id=")) + " " +
                    line.substring(line.indexOf("&zone_id="), line.indexOf("&time=")));
            // Stopping and finishing the game's activity ends the session, and its report reaches
            // the server as appTrack.
            controller.pause().stop();
            game.finish();
            AdColonyTestCase.waitFor(() -> !server.received("appTrack").isEmpty());
            step("the session went to the stand-in: " + server.received("appTrack").get(0));
            step("done: the player has " + game.gold + " Gold");
        }
        finally
        {
            server.stop();
        }
    }
}
