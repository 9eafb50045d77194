/*
 * Shows an AdColonyDialog of kind AdColonyDialog.post_popup for the ad in m.obj, with text built
 * from the static amount and name, such as "10 coins.".
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Message;

class OnVCSuccessHandler extends Handler
   {
   public void handleMessage(Message m)
      {
      final AdColonyVideoAd ad = (AdColonyVideoAd) m.obj;
      int amount = AdColonyVideoAd.vc_amount;
      String currency_name = AdColonyVideoAd.vc_name;
      new AdColonyDialog(amount + " " + currency_name + ".", AdColonyDialog.post_popup, ad);
      }
   }
