/*
 * All state goes through state(), which loads adc.txt on first use, falls back to an empty object,
 * and makes sure the timestamps and zones objects exist. The per-zone getters and setters work on
 * one JSON object per zone id, created when first asked for, so an unknown zone reads as 0 or the
 * empty string. Changes live in memory until saveState writes the whole object back, and configure
 * and unload both save before dropping it.
 */
package com.jirbo.adcolony;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Keeps per-file timestamps and per-zone counters in adc.txt, plain JSON in the data folder. The
 * file is read on first use after configure() and written by saveState() and unload().
 */
class StateManager
{
    static JSON.JSObject state;
    static String state_filepath;

    static synchronized void configure()
    {
        // The data folder of a new configure may differ, so state is read again on first use.
        saveState();
        state = null;
    }

    static synchronized JSON.JSObject state()
    {
        if (state == null)
        {
            // The path is fixed when the state is loaded, so saveState writes back to the folder
            // it was read from.
            state_filepath = AdColony.adManager().data_dir + "adc.txt";
            try
            {
                FileInputStream in = new FileInputStream(state_filepath);
                // A missing or unreadable file lands in the catch, and if parsing leaves state
                // null, the check below still makes an empty object.
                state = JSON.parse(in);
                in.close();
            }
            catch (Exception e)
            {
                AdColony.logInfo("No saved state, starting afresh.");
            }
            if (state == null)
                state = new JSON.JSObject();
            if (!state.contains("timestamps"))
                state.set("timestamps", new JSON.JSObject());
            if (!state.contains("zones"))
                state.set("zones", new JSON.JSObject());
        }
        return state;
    }

    static synchronized void saveState()
    {
        // When nothing has been loaded there is nothing to save, so calling this before any use
        // does not create the file.
        if (state == null)
            return;
        try
        {
            FileOutputStream out = new FileOutputStream(state_filepath);
            state.save(out);
            out.close();
        }
        catch (Exception e)
        {
            AdColony.logError("Error saving adc.txt: " + e);
        }
    }

    static synchronized void unload()
    {
        saveState();
        state = null;
    }

    static synchronized void clearCurPlays()
    {
        // Resets every zone's cur_plays to 0 and leaves its other counters as they are.
        for (JSON.JSObject zone : state().get("zones"))
            zone.set("cur_plays", 0L);
    }

    static synchronized long getTimestamp(String filepath)
    {
        return state().get("timestamps").getLong(filepath, 0);
    }

    static synchronized void setTimestamp(String filepath, long timestamp)
    {
        state().get("timestamps").set(filepath, timestamp);
    }

    /**
     * This method is not synchronized itself, but every caller shown here is synchronized on the
     * class.
     */
    static JSON.JSObject zone(String zone_id)
    {
        JSON.JSObject zones = state().get("zones");
        if (!zones.contains(zone_id))
            zones.set(zone_id, new JSON.JSObject());
        return zones.get(zone_id);
    }

    /**
     * The setters store the counts as long, and the getters read them back as int.
     */
    static synchronized int getCurPlays(String zone_id) {return zone(zone_id).getInt("cur_plays", 0);}
    static synchronized void setCurPlays(String zone_id, int n) {zone(zone_id).set("cur_plays", (long) n);}
    static synchronized int getCurInterval(String zone_id) {return zone(zone_id).getInt("cur_interval", 0);}
    static synchronized void setCurInterval(String zone_id, int n) {zone(zone_id).set("cur_interval", (long) n);}
    static synchronized int getCurVCPlays(String zone_id) {return zone(zone_id).getInt("cur_vc_plays", 0);}
    static synchronized void setCurVCPlays(String zone_id, int n) {zone(zone_id).set("cur_vc_plays", (long) n);}
    static synchronized String getLastVCPlayDate(String zone_id) {return zone(zone_id).getString("last_vc_play_date", "");}
    static synchronized void setLastVCPlayDate(String zone_id, String d) {zone(zone_id).set("last_vc_play_date", d);}
    static synchronized int getPlaylistIndex(String zone_id) {return zone(zone_id).getInt("playlist_index", 0);}
    static synchronized void setPlaylistIndex(String zone_id, int n) {zone(zone_id).set("playlist_index", (long) n);}
}
