/*
 * Starts SaveService whenever a broadcast arrives while Wi-Fi or mobile data is available, so
 * saves queued while offline get sent.
 */
package com.taldarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SaveLaterBroadcastReciever extends BroadcastReceiver
{
    @Override
    public void onReceive (Context context, Intent intent)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Either network type only needs to be available, not connected; a null info is skipped.
        if ((wifiInfo != null && wifiInfo.isAvailable()) || (mobileInfo != null && mobileInfo.isAvailable())) {
            Intent service = new Intent(context, SaveService.class);
            context.startService(service);
        }
    }
}
