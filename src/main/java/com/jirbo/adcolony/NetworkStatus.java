/*
 * Reports the device's current network kind from the active network of Android's
 * ConnectivityManager, looked up again through AdColony.activity() on every call. Only Wi-Fi and
 * mobile types count as connected; no active network, or any other type, reads as not connected.
 * status() checks "wifi" before "cell" and falls back to "offline".
 */
package com.jirbo.adcolony;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkStatus
{
    static boolean usingWiFiNetwork()
    {
        ConnectivityManager cm = (ConnectivityManager)AdColony.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork == null ? false : activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    static boolean usingMobileNetwork()
    {
        ConnectivityManager cm = (ConnectivityManager)AdColony.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork == null ? false : activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    static boolean isConnected()
    { return usingWiFiNetwork() || usingMobileNetwork(); }

    public static String status()
       {
       if (usingWiFiNetwork()) return "wifi";
       if (usingMobileNetwork()) return "cell";
       return "offline";
       }
}
