/*
 * Checks how the library reports to the ad server: the session analytics posted when the game's
 * activity finishes, the per-video tracking events, and server-side rewards that wait until a
 * report is accepted. Tests drive real activities under Robolectric, stop and restart the AdServer
 * on port 80 so that requests are refused, and poll with waitFor because submissions run on other
 * threads. The results list records V4VC listener calls as "success amount name".
 */
package com.jirbo.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ReportingTest extends AdColonyTestCase
{
    List<String> results = new ArrayList<String>();

    /** Plays a V4VC video of the zone to its end and closes it. */
    void playV4VC(String zone_id)
    {
        new AdColonyVideoAd(zone_id).showV4VC(null, false);
        // showV4VC only records the activity it wants; Robolectric starts nothing, so the intent
        // is taken here and the activity built by hand.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<AdColonyFullscreen> screen = Robolectric.buildActivity(AdColonyFullscreen.class, intent).setup();
        // Firing the view's completion listener by hand is how the video is made to reach its end.
        shadowOf(screen.get().video_view).getOnCompletionListener().onCompletion(null);
        screen.get().finish();
        // The screen goes through pause, stop and destroy after finish so its closing callbacks
        // run as they would on a device.
        screen.pause().stop().destroy();
    }

    int sessionTimes()
    {
        // Counts the entries in the stored d_session_times list; a nonzero count means a session
        // is still waiting to be posted.
        return Analytics.instance.properties.get("d_session_times").count();
    }

    /** Finishes the game's activity and returns the session that the stand-in received. */
    String endSession()
    {
        game.finish();
        // The match includes the version string, so it must change whenever the library's reported
        // version does.
        waitFor(() -> !server.received("action=appTrack&adcol_version=1.9.7&signature=").isEmpty());
        // The first appTrack line holds both the request and its POST body.
        return server.received("appTrack").get(0);
    }

    @Test
    public void anEndedSessionIsPostedAndItsTimesCleared()
    {
        configure("vz_plain");
        String post = endSession();
        assertTrue(post, post.contains("\"d_plays\":1") && post.contains("\"app_id\":\"app_demo\""));
        // The stored times empty only after the post is accepted, so this waits for the reply to
        // be handled.
        waitFor(() -> sessionTimes() == 0);
    }

    @Test
    public void aPostEndsAtTheLengthOfALowercaseHeaderOnAnOpenConnection() throws Exception
    {
        // The AdServer is stopped to free port 80 for a raw socket that answers with a lowercase
        // content-length header and keeps the connection open.
        server.stop();
        try (ServerSocket http = new ServerSocket())
        {
            http.setReuseAddress(true);
            http.bind(new InetSocketAddress("127.0.0.1", 80));
            new Thread(() -> {
                try (Socket socket = http.accept())
                {
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\ncontent-length: 7\r\n\r\nsuccess".getBytes());
                    // Kept alive for another request until the client closes.
                    while (socket.getInputStream().read() != -1) ;
                }
                catch (Exception e) { }
            }).start();
            // The expected string shows that post returns the status line, a line break and
            // exactly content-length bytes of body, without waiting for the connection to close.
            assertEquals("HTTP/1.1 200 OK\r\nsuccess", HTTPRequest.post("http://ads.example/clients/index.php", "{}", "text/json"));
        }
    }

    @Test
    public void aRefusedPostKeepsTheSessionForTheNextOne() throws Exception
    {
        configure("vz_plain");
        server.stop();
        game.finish();
        // With the server stopped the post at finish is refused; waiting for Analytics to go
        // inactive and then half a second lets the failure settle before one time is expected to
        // remain.
        waitFor(() -> !Analytics.instance.active);
        Thread.sleep(500);
        assertEquals(1, sessionTimes());

        // A new server and a new activity start a second session, whose post must carry both
        // sessions' times and two plays.
        server = new stubs.AdServer(80, new File("stubs/ads")).start();
        game = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        configure("vz_plain");
        String post = endSession();
        assertTrue(post, post.contains("\"d_plays\":2") && post.matches(".*\"d_session_times\":\\[\\d+,\\d+\\].*"));
        waitFor(() -> sessionTimes() == 0);
        // An empty block on the same monitor waits until that save has ended, so the load below
        // reads the finished file.
        synchronized (Analytics.instance)
        {
            // The submission saves while it holds the lock.
        }
        assertEquals(2, JSON.load("analytics.properties").getInt("d_plays"));
    }

    @Test
    public void aShownVideoIsReportedToTheServerAndTheExternalTracker()
    {
        configure("vz_v4vc");
        playV4VC("vz_v4vc");
        // The monitor sends urgent entries on its next tick.
        waitFor(() -> !ReportingManager.urgent);
        // Each of the four tracking actions must arrive exactly once, carrying the zone, ad and
        // video ids, the app id and a signature.
        for (String action : new String[] {"Request", "Start", "Impression", "Continue"})
        {
            List<String> sent = server.received("action=acVid" + action + "Track&zone_id=vz_v4vc&ad_id=101&video_id=ad1.mp4&time=");
            assertEquals(action, 1, sent.size());
            assertTrue(sent.get(0).contains("&app_id=app_demo&signature="));
        }
        // The external tracker's start and impression URLs are each requested once, and nothing
        // about a skip is sent because the video ran to its end.
        assertEquals(1, server.received("GET /ext/start?ad=101").size());
        assertEquals(1, server.received("GET /ext/impression?ad=101").size());
        assertTrue(server.received("Skip").isEmpty());
    }

    @Test
    public void aServerSideRewardArrivesOnlyOnceTheServerAcceptsTheReport() throws Exception
    {
        configure("vz_server");
        AdColony.addV4VCListener((success, name, amount) -> results.add(success + " " + amount + " " + name));
        // Stopping the server before the video plays makes the reward report fail, so no listener
        // call may happen and the entry stays urgent.
        server.stop();
        playV4VC("vz_server");
        // synchronizedSubmit makes a submission attempt at once; idleMainLooper then runs any
        // callback it posted to the main thread.
        ReportingManager.synchronizedSubmit();
        idleMainLooper();
        assertEquals("[]", results.toString());
        assertTrue(ReportingManager.urgent);

        server = new stubs.AdServer(80, new File("stubs/ads")).start();
        // Once the server is back the monitor's retry clears urgent, and only then does the reward
        // of 5 Gems reach the listener.
        waitFor(() -> !ReportingManager.urgent);
        idleMainLooper();
        assertEquals("[true 5 Gems]", results.toString());
        assertEquals(1, server.received("acVidContinueTrack").size());
    }

    @Test
    public void pendingEntriesMarkTheVideoVersionAndV4VCInTheirTime()
    {
        configure("vz_v4vc", "vz_server");
        AdColonyVideoAd ad = new AdColonyVideoAd("vz_v4vc");
        // PendingEntry is built from a chosen video, so video_info is set first as it would be for
        // a real play.
        ad.video_info = ad.zone_info.chooseVideo();
        PendingEntry entry = new PendingEntry("start", ad, ad.video_info, true);
        // The time is a UTC timestamp to the second followed by a suffix, which differs between
        // the two zones checked here.
        assertTrue(entry.time, entry.time.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ-2v"));
        assertEquals("ad1.mp4", entry.video_id);
        assertEquals("101", entry.ad_id);
        assertTrue(entry.vc_client_side);

        ad = new AdColonyVideoAd("vz_server");
        ad.video_info = ad.zone_info.chooseVideo();
        entry = new PendingEntry("start", ad, ad.video_info, false);
        assertTrue(entry.time, entry.time.endsWith("Z-5301"));
        assertFalse(entry.vc_client_side);
    }
}
