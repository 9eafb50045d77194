/*
 * Passes each message's what code to AdColony.onV4VCResult, dropping it while the activity is
 * finishing.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Message;

class OnVCResultHandler extends Handler
   {
   public void handleMessage(Message m)
      {
      if(!AdColony.activity().isFinishing())
         AdColony.onV4VCResult(m.what);
      }
   }
