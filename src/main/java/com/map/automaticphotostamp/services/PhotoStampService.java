/*
 * Runs a foreground service whose notification lets the user start and stop automatic photo
 * stamping. Actions arrive as intents in onStartCommand, which either rebuilds the notification in
 * a running or stopped state or tears the service down. Each state change goes through
 * sendServiceStatus. On Android N and later it schedules or cancels PhotosContentJob, and on every
 * release it saves the flag in preferences and announces it by local broadcast. The saved flag is
 * read again when the task is removed from recents, to decide whether to ask
 * TaskRemovedBroadcastReceiver to bring the service back.
 */
package com.map.automaticphotostamp.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.activities.MainActivity;
import com.map.automaticphotostamp.broadcastreceivers.TaskRemovedBroadcastReceiver;
import com.map.automaticphotostamp.utils.PrefsUtils;

public class PhotoStampService extends Service {

    /**
     * Intent actions handled by onStartCommand; the notification buttons send them back to this
     * same service.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_PHOTO_STAMP = "ACTION_STOP_PHOTO_STAMP";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    /**
     * One fixed ID, so each call to startForeground replaces the same notification instead of
     * adding another.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A normal shutdown reports stamping as off, which cancels the content job and clears the
        // stored flag.
        sendServiceStatus(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent after killing
        // it, so a missing intent or action is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_START_FOREGROUND_SERVICE:
                        startForegroundService(true);
                        break;
                    case ACTION_STOP_FOREGROUND_SERVICE:
                        stopForegroundService();
                        break;
                    // Stop keeps the service in the foreground but switches the notification to
                    // its stopped state with a Start button.
                    case ACTION_STOP_PHOTO_STAMP:
                        startForegroundService(false);
                        break;
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // This is the flag that sendServiceStatus stores; false is assumed when it was never
        // written.
        boolean isPhotoStampServiceRunning = PrefsUtils.getBoolean(this, "is_photo_stamp_service_running", false);
        if (isPhotoStampServiceRunning) //Restart service if it was running when removed from recents
            sendBroadcast(new Intent(this, TaskRemovedBroadcastReceiver.class));
    }

    /**
     * Builds the notification for the running state (isStart true) or the stopped state and posts
     * it with startForeground. Both branches call sendServiceStatus first, so the job and the
     * stored flag match the buttons shown.
     */
    private void startForegroundService(boolean isStart) {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // If on Oreo then notification required a notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ID must match the one passed to the builder below, or on Oreo and later
            // the notification has no channel to post to.
            NotificationChannel notificationChannel = new NotificationChannel("channel_id_0", "High Priority", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("High Priority Channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id_0");

        //Notification Style
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("Automatic Photo Stamp");
        builder.setStyle(bigTextStyle);

        //Priority
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationManager.IMPORTANCE_MAX);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        //Small icon
        builder.setSmallIcon(R.drawable.ic_notification);

        //Content Intent
        builder.setContentIntent(pendingIntent);

        //Ongoing i.e. cannot dismiss notification
        builder.setOngoing(true);

        //Auto cancel
        builder.setAutoCancel(false);

        //Priority JellyBean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        if (isStart) {
            sendServiceStatus(true);

            bigTextStyle.bigText("Running...");

            //Action Stop
            Intent stopIntent = new Intent(this, PhotoStampService.class);
            stopIntent.setAction(ACTION_STOP_PHOTO_STAMP);
            // Every PendingIntent here uses request code 0, but their intents differ by action, so
            // the system keeps them as separate PendingIntents rather than reusing one.
            PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);
            builder.addAction(new NotificationCompat.Action(0, "Stop", stopPendingIntent));

            //Action Close Notification
            Intent closeNotificationIntent = new Intent(this, PhotoStampService.class);
            closeNotificationIntent.setAction(ACTION_STOP_FOREGROUND_SERVICE);
            PendingIntent closePendingIntent = PendingIntent.getService(this, 0, closeNotificationIntent, 0);
            builder.addAction(new NotificationCompat.Action(0, "Stop and Remove Notification", closePendingIntent));

        } else {
            sendServiceStatus(false);

            bigTextStyle.bigText("Stopped");

            //Action Start
            Intent startIntent = new Intent(this, PhotoStampService.class);
            startIntent.setAction(ACTION_START_FOREGROUND_SERVICE);
            PendingIntent startPendingIntent = PendingIntent.getService(this, 0, startIntent, 0);
            builder.addAction(new NotificationCompat.Action(0, "Start", startPendingIntent));

            //Action Close
            Intent closeNotificationIntent = new Intent(this, PhotoStampService.class);
            closeNotificationIntent.setAction(ACTION_STOP_FOREGROUND_SERVICE);
            PendingIntent closePendingIntent = PendingIntent.getService(this, 0, closeNotificationIntent, 0);
            builder.addAction(new NotificationCompat.Action(0, "Remove Notification", closePendingIntent));

        }
        // Posting under the same ID replaces the previous notification, so switching between
        // running and stopped swaps the text and buttons in place.
        startForeground(NOTIFICATION_ID, builder.build());

    }

    /**
     * Clears the state before stopForeground(true) removes the notification and stopSelf ends the
     * service; onDestroy then sends the false status again.
     */
    private void stopForegroundService() {
        sendServiceStatus(false);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Conveys the running state of service to the receivers
     *
     * @param isRunning running status of service
     */
    private void sendServiceStatus(boolean isRunning) {

        // The job depends on JobInfo content triggers, so on releases up to M only the stored flag
        // and the broadcast are updated.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (isRunning)
                PhotosContentJob.scheduleJob(this);
            else
                PhotosContentJob.cancelJob(this);
        }

        //Store status in SharedPreference and send it through LocalBroadcastManager
        PrefsUtils.putBoolean(this, "is_photo_stamp_service_running", isRunning);
        // Receivers match this action and read the same extra key. The preference uses that key
        // too, so code that starts later can read the state without waiting for a broadcast.
        Intent intent = new Intent("photo_stamp_service_status_broadcast");
        intent.putExtra("is_photo_stamp_service_running", isRunning);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
