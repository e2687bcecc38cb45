/*
 * Starts PhotoStampService again, in the foreground, whenever this broadcast arrives.
 */
package com.map.automaticphotostamp.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.map.automaticphotostamp.services.PhotoStampService;

/**
 * Sent by PhotoStampService.onTaskRemoved while it was running; starts the service again.
 */
public class TaskRemovedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, PhotoStampService.class);
        // The action tells the service which start to run.
        serviceIntent.setAction(PhotoStampService.ACTION_START_FOREGROUND_SERVICE);
        // From API 26 on, a start from the background must go through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
