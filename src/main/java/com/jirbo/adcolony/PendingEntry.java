/*
 * Holds one queued record: a type with either a plain url or details of a video ad and its zone,
 * stamped at construction with a UTC time string.
 */
package com.jirbo.adcolony;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class PendingEntry
   {
   static String timeOffset()
      {
      // The "Z" pattern gives the local zone offset, such as "-0500".
      SimpleDateFormat format = new SimpleDateFormat("Z", Locale.US);
      return format.format(new Date());
      }

   PendingEntry(String type, String url)
      {
      this.type = type;
      this.url = url;
      }

   PendingEntry(String type, AdColonyVideoAd video_ad, AdManager.VideoInfo video_info, boolean for_vc)
      {
      this.type = type;
      this.for_vc = for_vc;
      AdManager.VideoZoneInfo zone_info = video_ad.zone_info;
      this.zone_id = zone_info.zone();
      this.vc_client_side = zone_info.clientSideVC();

      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      time = dateFormat.format(new Date());

      if (video_info != null)
         {
         ad_id  = video_info.adID();
         video_id = video_info.videoID();

         // Reads the text after the first 'X' in the video id as a version; with no 'X', the whole
         // id is parsed. A non-zero version, then "v" when for_vc is set, is appended to time, so
         // id "abcX2" with for_vc gives "...Z-2v".
         int v_index = video_id.indexOf('X');
         int version;
         try
            {
            version = Integer.parseInt(video_id.substring(v_index + 1));
            if (version != 0) time = time + "-" + version;
            }
         catch (NumberFormatException ex) {}
         if (for_vc) time += "v";


         // video_id is then replaced by the last path segment of the video URL, so
         // ".../v/clip.mp4" becomes "clip.mp4".
         video_id = video_info.videoURL();
         video_id = video_id.substring(video_id.lastIndexOf('/') + 1);
         }
      }


   public String toString()
      {
      return type + " : " + zone_id;
      }


   // PendingEntry properties
   String type;
   boolean for_vc;
   String url;

   String zone_id;
   boolean vc_client_side;
   String time;
   String ad_id;
   String video_id;
   }
