/*
 * Video activity that rebuilds its layout when the configuration changes, but only if the display
 * size really changed. On tablets, landscape gets an opaque black backdrop and a video height cut
 * to 90%, while portrait keeps a half-transparent backdrop. Playback position is saved before the
 * views are re-added and restored unless the video has finished. Any RuntimeException raised
 * during this is caught and ignored.
 */
package com.jirbo.adcolony;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.widget.FrameLayout;

public class AdColonyOverlay extends AdColonyVideo
{
  @Override
    public void onConfigurationChanged(Configuration new_config)
    {
        try
    {
      super.onConfigurationChanged(new_config);
      if (video_view != null)
      {
        Display display = getWindowManager().getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();
       
	      if ((w != display_width) || (h != display_height))
        {
          display_width = w;
          display_height = h;
          // On tablets, landscape gets an opaque backdrop and a slightly shorter video.
          if (AdColony.is_tablet)
          {
            if (w > h)
            {
              getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));            
              // Example: an 1280x800 landscape tablet lays the video out at 1280x720.
              h = (int) (h * 0.9);
            }   
            else
            {
              getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));         
            }
          }              
          // Rebuild the layout for the new size and resume playback where it was.
          video_seek_to_ms = video_view.getCurrentPosition();
          layout.removeAllViews();          
          layout.addView(video_view, new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
          layout.addView(video_overlay, new FrameLayout.LayoutParams(w, h, Gravity.CENTER));        
          // A finished video is re-laid out but not restarted.
          if (!video_finished)
          {
            video_view.requestFocus();
            video_view.seekTo(video_seek_to_ms);
            video_view.start();  
          }
        }            
      }
    }
  	catch (RuntimeException e){}       
  }   
}
