/*
 * Measures how long the host app stays in the foreground and reports session statistics. configure
 * loads or creates persisted properties, stamps device and app fields, and starts a MonitorThread
 * that polls once a second. The thread feeds the foreground state to updateActiveStatus, which
 * adds the session length to the counters whenever the app goes from active to inactive. A JSON
 * snapshot is then posted by an AnalyticsSubmission on its own thread. The shared properties
 * object is guarded by the Analytics instance's monitor in updateActiveStatus and in the
 * submission's result handling.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

class Analytics
{
   boolean active;
   long start_time_ms;
   JSON.JSObject properties;
   MonitorThread update_thread;
   
   Analytics()
   {
      // Publishes the newest instance through the static field.
      instance = this;
   }

   public void configure(String app_version)
   {
      // Loads from storage only once, so later calls keep the in-memory counters and just refresh
      // the device and app fields.
      if (properties == null)
         try { properties = JSON.load("analytics.properties"); } catch (Exception e) {
            AdColony.logError("Failed to load analytics.properties");
            properties = new JSON.JSObject(); }

      if (!properties.contains("d_session_times"))
         properties.set("d_session_times",new JSON.JSArray());

      properties.set("device_os",System.getProperty("os.version"));
      properties.set("appver",app_version);
      properties.set("device_id",AdColony.getDeviceID());
      properties.set("device_type",Build.MODEL);
      properties.set("app_id",AdColony.adManager().app_id);
      // Counters are seeded only when absent, so persisted totals carry over between runs.
      if (!properties.contains("d_plays")) properties.set("d_plays",0L);
      if (!properties.contains("d_time")) properties.set("d_time",0L);

      if (active)
         AdColony.logError("Activity monitor restarted.");
      active = true;

      start_time_ms = System.currentTimeMillis();
      AdColony.logDebug("Activity monitor started.");

      // Tells any earlier monitor to stop. It notices within about a second and ends the session
      // by calling updateActiveStatus(false).
      if (update_thread != null)
         update_thread.terminate = true;
      update_thread = new MonitorThread();
      new Thread(update_thread).start();
   }

   void saveProperties()
   {
      try { properties.save("analytics.properties"); } catch (Exception e) {
         AdColony.logError("Failed to save analytics.properties"); }
   }

   void updateActiveStatus(boolean new_status)
   {
      String json_data = null;

      // The snapshot is taken under the lock, so the submission gets a consistent copy of the
      // properties.
      synchronized (this)
      {
         if (new_status && ReportingManager.urgent && NetworkStatus.isConnected())
            ReportingManager.synchronizedSubmit();

         // Repeated reports of the same state do nothing; only transitions start or end a session.
         if (active == new_status)
            return;

         active = new_status;

         if (active)
         {
            start_time_ms = System.currentTimeMillis();
            StateManager.clearCurPlays();
            AdColony.adManager().startRefresh();
            return;
         }


         long end_time_ms = System.currentTimeMillis();
         // Whole seconds, truncated; for example, a start of 1,000,000 ms and an end of 1,125,400
         // ms give 125.
         int seconds = (int) ((end_time_ms - start_time_ms) / 1000);


         // d_plays counts ended foreground sessions, and d_time sums their seconds.
         properties.set("d_plays",properties.getInt("d_plays") + 1);
         properties.set("d_time",properties.getInt("d_time") + seconds);

         properties.get("d_session_times").add(new JSON.JSNumber(seconds));


         json_data = properties.toJSON();
      }

      if (json_data != null)
         new AnalyticsSubmission(json_data);
   }


   /**
    * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
    */
   static final long AUTOREFRESH_INTERVAL_MS = 10 * 60 * 1000;

   class MonitorThread implements Runnable
   {
      volatile boolean terminate = false;

      public void run()
      {
         Activity activity = AdColony.activity();

         try { Thread.sleep(1000); } catch (InterruptedException e) { }

         // The first refresh waits one second and is skipped if the monitor was already cancelled
         // or the activity is finishing.
         if (!terminate && !activity.isFinishing())
            AdColony.adManager().startRefresh();

         while (true)
         {
            try { Thread.sleep(1000); } catch (InterruptedException e) { }
            if (terminate || activity.isFinishing())
            {
               ReportingManager.flush();
               StateManager.unload();
               updateActiveStatus(false);
               return;
            }
            if (System.currentTimeMillis() - AdManager.last_refresh_time_ms > AUTOREFRESH_INTERVAL_MS)
               AdColony.adManager().startRefresh();

            boolean foreground = false;
            int my_pid = android.os.Process.myPid();
            ActivityManager mgr = (ActivityManager) AdColony.activity().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = mgr.getRunningAppProcesses();
            if (processes != null)
               for (ActivityManager.RunningAppProcessInfo info : processes)
                  if (info.pid == my_pid)
                  {
                     // The own process is found by pid. If it is missing or the list is null,
                     // foreground stays false and any active session ends.
                     foreground = (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                     break;
                  }
            updateActiveStatus(foreground);
         }
      }
   }



   static Analytics instance;

   class AnalyticsSubmission implements Runnable
   {
      String json_data;

      AnalyticsSubmission(String json_data)
      {
         this.json_data = json_data;
         new Thread(this).start();
      }

      public void run()
      {
         String request = AdColony.URLS.app_stats_tracking;
         request += "&adcol_version=" + AdColony.adc_version;

         String response = HTTPRequest.post(URLSigner.sign(request,"SIGNING_KEY"),json_data,"text/json");

         // Success needs both " 200 " and "success" in the response. Only then are the sent
         // session times cleared; otherwise they are kept and saved, so the next submission
         // resends them.
         if (response.indexOf(" 200 ") != -1 && response.indexOf("success") != -1)
            synchronized (Analytics.this)
            {
               properties.set("d_session_times",new JSON.JSArray());
               saveProperties();
            }
         else
            synchronized (Analytics.this)
            {
               saveProperties();
            }
      }
   }




}
