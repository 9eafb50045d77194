/*
 * Tests configuration against the local ad server. A first configure downloads zone settings,
 * skins and videos, and a second one works offline from what was saved. Disabled ads are not
 * refreshed until they are enabled again, a small memory class disables ads, and the device id
 * lasts across runs but can be overridden.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ConfigureTest extends AdColonyTestCase
{
    @Test
    public void configureDownloadsAdsAndASecondConfigureReadsThemBack() throws Exception
    {
        // The operator name is set before configure, so it appears, URL-encoded, in the zone
        // request that the server records.
        org.robolectric.Shadows.shadowOf((android.telephony.TelephonyManager)
            game.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setNetworkOperatorName("AT&T Mobility");
        configure("vz_v4vc", "vz_plain");
        AdManager manager = AdColony.adManager();
        assertTrue(AdColony.isConfigured());
        assertTrue(AdColonyDialog.isReady());
        assertTrue(manager.isVideoAvailable());
        assertTrue(new File(manager.data_dir + "ad1.mp4").exists());
        assertTrue(new File(manager.data_dir + "endcard.png").exists());
        // zone.properties holds the info for both configured zones.
        assertEquals(2, JSON.load("zone.properties").get("zone_info").count());
        assertFalse(server.received("zid=vz_plain&network=AT%26T+Mobility&").isEmpty());

        // Offline, the second configure works from what the first one saved.
        manager.findVideoZoneInfo("vz_v4vc").setCurVCPlays(2);
        // With the server stopped, the second configure can only use the files the first one left
        // behind.
        server.stop();
        configure("vz_v4vc", "vz_plain");
        assertTrue(AdColony.adManager() != manager);
        assertEquals("Gold", AdColony.adManager().findVideoZoneInfo("vz_v4vc").vcRewardName());
        // The counter written before the restart must survive the second configure.
        assertEquals(2, AdColony.adManager().findVideoZoneInfo("vz_v4vc").getCurVCPlays());
        assertTrue(AdColony.adManager().isVideoAvailable());
        // Restarted so that the teardown's server.stop has a running server to stop.
        server = new stubs.AdServer(80, new File("stubs/ads")).start();
    }

    @Test
    public void disabledAdsAreNotRefreshed()
    {
        AdColony.enable(false);
        configure("vz_plain");
        // Not a single request reaches the server while ads are disabled.
        assertTrue(server.received.isEmpty());
        assertFalse(AdColony.adManager().isVideoAvailable());

        AdColony.enable(true);
        // Enabling ads again starts the refresh that configure skipped.
        waitFor(() -> AdColony.adManager().isVideoAvailable());
    }

    @Test
    public void aSmallMemoryClassDisablesAds()
    {
        org.robolectric.Shadows.shadowOf((android.app.ActivityManager)
            game.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryClass(16);
        configure("vz_plain");
        assertTrue(AdColony.ads_disabled);
    }

    @Test
    public void theDeviceIdIsKeptAcrossRunsAndCanBeSet()
    {
        configure();
        String id = AdColony.getDeviceID();
        // Clearing the set id makes getDeviceID fall back to the saved installation id, which
        // stays the same.
        AdColony.setDeviceID(null);
        assertEquals(id, AdColony.getDeviceID());

        AdColony.setDeviceID("my-device");
        assertEquals("my-device", AdColony.getDeviceID());
        // setDeviceID changes what getDeviceID returns but does not rewrite the installation file.
        assertNotEquals("my-device", Installation.id(game));
    }
}
