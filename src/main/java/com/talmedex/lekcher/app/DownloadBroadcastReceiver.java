/*
 * Logs the action of each broadcast it receives and does nothing else; the intent's extras and the
 * context are ignored.
 */
package com.talmedex.lekcher.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("DownloadBroadcast", "Received event broadcast action: " + action);
    }
}
