/*
 * The base class for library tests. Before each test it starts the ad server on port 80, resets
 * the library statics that carry over between tests, starts a plain activity as the game, and
 * gives the device a 64 MB memory class and free storage. configure mirrors a game's call and
 * records that cleanup is needed; after each test the game is finished, and the test waits for the
 * analytics session and any refresh to end before the server stops. The static helpers poll for a
 * condition, drain the main looper and tap views, for subclasses and for the example driver.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import stubs.AdServer;

/**
 * Starts the stand-in ad server and a game activity on a device that ads can run on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdColonyTestCase
{
    AdServer server;
    ActivityController<Activity> game_controller;
    Activity game;
    /**
     * Set by configure. Without it there is no session to wait for at teardown.
     */
    boolean configured;

    @Before
    public void startServerAndGame() throws Exception
    {
        server = new AdServer(80, new File("stubs/ads")).start();
        // Static state left by an earlier test.
        AdColony.ads_disabled = false;
        AdColony.setDeviceID(null);
        AdColonyDialog.current = null;
        AdColonyDialog.img_bg = null;
        AdColonyVideo.active = false;
        AdColonyVideo.video_ad = null;
        Analytics.instance = null;

        game_controller = Robolectric.buildActivity(Activity.class).setup();
        game = game_controller.get();
        ActivityManager am = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryClass(64);
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
    }

    @After
    public void stopGameAndServer() throws Exception
    {
        try
        {
            if (configured)
            {
                // The monitor ends its session once the game's activity finishes.
                game.finish();
                // The instance is captured in a final local so that the lambda reads this
                // session's instance.
                final Analytics analytics = Analytics.instance;
                waitFor(() -> !analytics.active && !AdColony.adManager().refreshing);
            }
        }
        finally
        {
            // The server stops even when the wait times out.
            server.stop();
        }
    }

    /**
     * Configures the library as a game does and waits until the first refresh is done.
     */
    void configure(String... zone_ids)
    {
        // The app id goes first, followed by the zone ids, as AdColony.configure takes them.
        String[] ids = new String[zone_ids.length + 1];
        ids[0] = "app_demo";
        System.arraycopy(zone_ids, 0, ids, 1, zone_ids.length);
        AdColony.configure(game, "1.0", ids);
        configured = true;
        waitFor(() -> !AdColony.adManager().refreshing);
    }

    static void waitFor(BooleanSupplier condition)
    {
        // Polls every 20 ms for up to 20 seconds, then fails the test with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(20);
        }
    }

    static void idleMainLooper()
    {
        // Runs everything queued on the main looper, such as the handler messages the library
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View view, int x, int y)
    {
        long now = SystemClock.uptimeMillis();
        // Sends down and up at the same point, one pixel inside the given top-left corner, so the
        // end card's half-open hit test counts the tap on that button.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + 1, y + 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + 1, y + 1, 0));
    }
}
