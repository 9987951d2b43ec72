/*
 * Turns a fired alarm broadcast into a status-bar notification that opens the Unity player
 * activity when tapped. onReceive reads the id, title and text extras. It picks a builder by
 * platform level: a channel-bound Notification.Builder on Android O and later, a plain
 * Notification.Builder with sound and vibration defaults from Jelly Bean up, and
 * NotificationCompat below that. It then clears the notifications this app has posted and posts
 * the new one under the extra id. An exception along the way is logged and swallowed, so a bad
 * broadcast ends with no notification instead of a crash.
 */
package com.alterix.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Receives the broadcasts scheduled by LocalPush.LocalNotification, whose Intent targets this
 * class and carries the id, title and text extras read here.
 */
public class AlarmReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("AlarmReceiver","onReceive");
        Log.i("Unity","onReceive");

        try
        {
            // A missing "id" becomes 0. The value serves both as the notification id and as the
            // request code of the content PendingIntent.
            int noticeId = intent.getIntExtra("id", 0);
            // The ticker is read from the same "title" extra as the title.
            String ticker = intent.getStringExtra("title");
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("text");

            Log.i("Unity","noticeId : " + noticeId + "_ticker : " + ticker + "_title : " + title + "_message : " + message );
            Log.i("AlarmReceiver",title + ":" + message);

            // If the title or text extra is absent, equals throws NullPointerException, which the
            // final catch logs, and no notification is posted. An empty string only leaves that
            // line of the notification unset.
            boolean bIsTitle = !title.equals("");
            boolean bIsMessage = !message.equals("");

            Resources resources = context.getResources();

            // A fully qualified "package:drawable/name" lookup needs no type or package arguments,
            // and it returns 0 when no such resource exists.
            int appIconId = resources.getIdentifier("com.risingwings.fishingvoyage:drawable/app_icon", null, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                NotificationManager alarmNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Using noticeId as the request code keeps tap intents of different ids apart.
                // FLAG_UPDATE_CURRENT reuses the existing one for a repeated id.
                PendingIntent contentIntent = PendingIntent.getActivity(context, noticeId, new Intent(context, UnityPlayerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder alarmNotification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    alarmNotification = new Notification.Builder(context, "FishingVoyage");

                    // The channel is created only when it is missing, so later alarms reuse it as
                    // it stands. From O on, the channel rather than setDefaults governs sound and
                    // vibration.
                    if(alarmNotificationManager.getNotificationChannel("FishingVoyage") == null)
                    {
                        NotificationChannel channel = new NotificationChannel("FishingVoyage", "FishingVoyage", NotificationManager.IMPORTANCE_DEFAULT);
                        channel.enableVibration(true);
                        alarmNotificationManager.createNotificationChannel(channel);
                    }

                    // The large icon is optional: an id of 0 means the drawable is absent, and the
                    // notification is built without it.
                    int largeIconId = resources.getIdentifier("com.risingwings.fishingvoyage:drawable/app_icon_large", null, null);

                    Icon largeIcon = null;
                    if (largeIconId != 0)
                    {
                        largeIcon = Icon.createWithResource(context, largeIconId);
                    }

                    // Both branches set the same fields except the large icon. BigTextStyle lets
                    // the whole message show when the notification is expanded.
                    if( largeIcon != null )
                    {
                        alarmNotification
                                .setSmallIcon(appIconId)
                                .setLargeIcon(largeIcon)
                                .setTicker(ticker)
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(contentIntent)
                                .setChannelId("FishingVoyage")
                                .setStyle(new Notification.BigTextStyle().bigText(message))
                                .setAutoCancel(true);

                        if (bIsTitle) alarmNotification.setContentTitle(title);
                        if (bIsMessage) alarmNotification.setContentText(message);
                    }
                    else
                    {
                        alarmNotification
                                .setSmallIcon(appIconId)
                                .setTicker(ticker)
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(contentIntent)
                                .setChannelId("FishingVoyage")
                                .setStyle(new Notification.BigTextStyle().bigText(message))
                                .setAutoCancel(true);
                        if (bIsTitle) alarmNotification.setContentTitle(title);
                        if (bIsMessage) alarmNotification.setContentText(message);
                    }
                }
                else
                {
                    // Before O there are no channels, so sound and vibration are requested per
                    // notification through setDefaults.
                    alarmNotification = new Notification.Builder(context);

                    // Icon objects exist only from Android M, so a large icon is tried only from
                    // that level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        int largeIconId = resources.getIdentifier("com.risingwings.fishingvoyage:drawable/app_icon_large", null, null);
                        Icon largeIcon = null;
                        if (largeIconId != 0)
                        {
                            largeIcon = Icon.createWithResource(context, largeIconId);
                        }

                        if (largeIcon != null)
                        {
                            alarmNotification
                                    .setSmallIcon(appIconId)
                                    .setLargeIcon(largeIcon)
                                    .setTicker(ticker)
                                    .setWhen(System.currentTimeMillis())
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                    .setContentIntent(contentIntent)
                                    .setStyle(new Notification.BigTextStyle().bigText(message))
                                    .setAutoCancel(true);
                            if (bIsTitle) alarmNotification.setContentTitle(title);
                            if (bIsMessage) alarmNotification.setContentText(message);
                        }
                        else
                        {
                            alarmNotification
                                    .setSmallIcon(appIconId)
                                    .setTicker(ticker)
                                    .setWhen(System.currentTimeMillis())
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                    .setContentIntent(contentIntent)
                                    .setStyle(new Notification.BigTextStyle().bigText(message))
                                    .setAutoCancel(true);
                            if (bIsTitle) alarmNotification.setContentTitle(title);
                            if (bIsMessage) alarmNotification.setContentText(message);
                        }
                    }
                    else
                    {
                        // Between Jelly Bean and M no large icon is set.
                        alarmNotification
                                .setSmallIcon(appIconId)
                                .setTicker(ticker)
                                .setWhen(System.currentTimeMillis())
                                .setContentTitle(title)
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setContentIntent(contentIntent)
                                .setStyle(new Notification.BigTextStyle().bigText(message))
                                .setAutoCancel(true);

                        if ( bIsTitle ) alarmNotification.setContentTitle(title);
                        if ( bIsMessage ) alarmNotification.setContentText(message);
                    }
                }
                // cancelAll removes this app's earlier notifications first, so only the newest
                // alarm notification remains on screen.
                alarmNotificationManager.cancelAll();
                alarmNotificationManager.notify(noticeId, alarmNotification.build());
            }
            else
            {
                NotificationManager alarmNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent contentIntent = PendingIntent.getActivity(context, noticeId, new Intent(context, UnityPlayerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                // Below Jelly Bean the compat builder is used, and it has no big-text style.
                NotificationCompat.Builder alarmNotification = new NotificationCompat.Builder(context);

                alarmNotification
                        .setSmallIcon(appIconId)
                        .setTicker(ticker)
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);

                if ( bIsTitle ) alarmNotification.setContentTitle(title);
                if ( bIsMessage ) alarmNotification.setContentText(message);

                alarmNotificationManager.cancelAll();
                alarmNotificationManager.notify(noticeId, alarmNotification.build());
            }
        }
        catch(Exception error)
        {
            // Only logs the error, so the broadcast ends without a notification.
            Log.i("AlarmReceiver", error.toString());
        }
    }
}
