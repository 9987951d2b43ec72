/*
 * Turns Firebase data messages into a single system notification. onMessageReceived checks that
 * the data payload carries both a body and a title, then hands the message to handleNow. handleNow
 * treats each value as a string-resource name with optional '|'-separated format arguments, falls
 * back to the raw text, and posts the notification through a builder path chosen by SDK level.
 * GetStringValue does the resource lookup and gives an empty string when the lookup fails.
 * Exceptions are logged and swallowed at each level, so a malformed message never stops the
 * service.
 */
package com.unity3d.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage message){
        try {
            Log.d(TAG, "From: " + message.getFrom());
            // Check if message contains a data payload.
            if (message.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + message.getData());
                Log.d(TAG, "GetBody: " + message.getData().get("body"));
                Log.d(TAG, "GetTitle: " + message.getData().get("title"));

                // Both body and title are required to build a notification
                if (message.getData().get("body") == null || message.getData().get("title") == null) {
                    // Returning here also skips the notification-payload log below, so a data
                    // message lacking either key produces no notification and no further output.
                    return;
                }

                // Only data messages reach handleNow; a notification-only payload is logged and
                // nothing is posted by this code.
                handleNow(message);
            }

            // Check if message contains a notification payload.
            if (message.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
            }
        } catch (Exception e) {
            // Any failure while reading the message ends up here, so one bad message cannot crash
            // the service.
            Log.e(TAG, "onMessageReceived() Error = " + e.getMessage());
        }
    }

    /**
     * Builds and shows a notification from the data payload's body and title.
     */
    private void handleNow(RemoteMessage message) {
        Log.d(TAG, "Short lived task is done.");
        try {
            Intent intent = new Intent(this, UnityPlayerActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing UnityPlayerActivity to the front
            // instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The body has the form "name|args", for example "reward_msg|red;3", which splits into
            // ["reward_msg", "red;3"]. Index 0 is always the resource name, and a body without '|'
            // yields a single element.
            String[] messageBody = message.getData().get("body").split("\\|");
            // NEW_TASK is added because the activity is launched from a service context rather
            // than from an activity.
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            String bodyValue = GetStringValue(this, messageBody[0]);
            // 포맷 문자열 처리
            if (bodyValue != "" && 1 < messageBody.length ) {
                // Arguments are split on ';' and up to three are passed separately. For example,
                // "red;3" gives two pieces, so the call is String.format(template, "red", "3").
                // Four or more pieces fall to the last branch, which passes the whole unsplit
                // argument string as one value.
                String[] bodyFormatVar = messageBody[1].split("\\;");
                if(bodyFormatVar.length == 1) {
                    bodyValue = String.format(bodyValue, bodyFormatVar[0]);
                } else if(bodyFormatVar.length == 2 ) {
                    bodyValue = String.format(bodyValue, bodyFormatVar[0], bodyFormatVar[1]);
                } else if(bodyFormatVar.length == 3 ) {
                    bodyValue = String.format(bodyValue, bodyFormatVar[0], bodyFormatVar[1], bodyFormatVar[2]);
                } else {
                    bodyValue = String.format(bodyValue, messageBody[1]);
                }
            }
            // When the resource lookup found nothing, the raw data value is shown as it arrived,
            // including any '|' argument part.
            if(bodyValue == "" ){
                bodyValue = message.getData().get("body");
            }

            // The title is resolved exactly like the body: a resource name, optional ';'-separated
            // arguments after '|', and the raw value as fallback.
            String[] messageTitle = message.getData().get("title").split("\\|");
            String titleValue = GetStringValue(this, messageTitle[0]);
            if (titleValue != "" && 1 < messageTitle.length ) {
                String[] titleFormatVar = messageTitle[1].split("\\;");
                if(titleFormatVar.length == 1) {
                    titleValue = String.format(titleValue, titleFormatVar[0]);
                } else if(titleFormatVar.length == 2 ) {
                    titleValue = String.format(titleValue, titleFormatVar[0], titleFormatVar[1]);
                } else if(titleFormatVar.length == 3 ) {
                    titleValue = String.format(titleValue, titleFormatVar[0], titleFormatVar[1], titleFormatVar[2]);
                } else {
                    titleValue = String.format(titleValue, messageTitle[1]);
                }
            }
            if(titleValue == "" ){
                titleValue = message.getData().get("title");
            }

            // A resolved value of exactly "0" suppresses that line. The title or text is then left
            // unset, and the big-text style receives null for the body.
            boolean useTitle = !titleValue.equals("0");
            boolean useBodyValue = !bodyValue.equals("0");

            Resources res = getResources();
            // getIdentifier returns 0 when the drawable is not found. The same id is reused as the
            // PendingIntent request code and as the notification id, so each new notification
            // replaces the previous one.
            int app_icon_id = res.getIdentifier("com.risingwings.fishingvoyage:drawable/app_icon", null, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // FLAG_UPDATE_CURRENT makes the existing PendingIntent with this request code take
                // the new intent's contents instead of keeping stale ones.
                PendingIntent contentIntent = PendingIntent.getActivity(this, app_icon_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O on, a notification must name a channel. The channel is
                    // created only when it does not already exist, and a channel's importance and
                    // vibration cannot be changed by the app after creation.
                    builder = new Notification.Builder(this, "FishingVoyage");

                    // Create the channel once, with vibration enabled
                    if (null == notificationManager.getNotificationChannel("FishingVoyage")) {
                        NotificationChannel notificationChannel
                                = new NotificationChannel("FishingVoyage", "FishingVoyage", NotificationManager.IMPORTANCE_DEFAULT);

                        notificationChannel.enableVibration(true);

                        notificationManager.createNotificationChannel(notificationChannel);
                    }

                    Icon largeIcon = null;
                    // The app icon doubles as the large icon, attached only when the drawable
                    // resolves; otherwise the notification is built without one.
                    if( app_icon_id != 0) largeIcon = Icon.createWithResource(this, app_icon_id);
                    if(largeIcon != null) {
                        builder.setSmallIcon(app_icon_id)
                                .setLargeIcon(largeIcon)
                                .setTicker(titleValue)
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(contentIntent)
                                .setChannelId("FishingVoyage")
                                .setStyle(new Notification.BigTextStyle().bigText(useBodyValue ? bodyValue : null))
                                .setAutoCancel(true);

                        if(useTitle) builder.setContentTitle(titleValue);
                        if(useBodyValue) builder.setContentText(bodyValue);
                    } else {
                        builder.setSmallIcon(app_icon_id)
                                .setTicker(titleValue)
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(contentIntent)
                                .setChannelId("FishingVoyage")
                                .setStyle(new Notification.BigTextStyle().bigText(useBodyValue ? bodyValue : null))
                                .setAutoCancel(true);

                        if(useTitle) builder.setContentTitle(titleValue);
                        if(useBodyValue) builder.setContentText(bodyValue);
                    }

                    // cancelAll removes every notification this app has posted, so only the newest
                    // message stays visible.
                    notificationManager.cancelAll();
                    notificationManager.notify(app_icon_id, builder.build());
                } else {

                    // Before Android O there are no channels, so sound and vibration are requested
                    // per notification through setDefaults.
                    builder = new Notification.Builder(this);
                    // Icon and setLargeIcon(Icon) exist only from API 23, so older versions take
                    // the branch without a large icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Icon largeIcon = null;
                        if( app_icon_id != 0) largeIcon = Icon.createWithResource(this, app_icon_id);
                        if(largeIcon != null) {
                            builder.setSmallIcon(app_icon_id)
                                    .setLargeIcon(largeIcon)
                                    .setTicker(titleValue)
                                    .setWhen(System.currentTimeMillis())
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                    .setContentIntent(contentIntent)
                                    .setStyle(new Notification.BigTextStyle().bigText(useBodyValue ? bodyValue : null))
                                    .setAutoCancel(true);

                            if(useTitle) builder.setContentTitle(titleValue);
                            if(useBodyValue) builder.setContentText(bodyValue);
                        } else {
                            builder.setSmallIcon(app_icon_id)
                                    .setTicker(titleValue)
                                    .setWhen(System.currentTimeMillis())
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                    .setContentIntent(contentIntent)
                                    .setStyle(new Notification.BigTextStyle().bigText(useBodyValue ? bodyValue : null))
                                    .setAutoCancel(true);

                            if(useTitle) builder.setContentTitle(titleValue);
                            if(useBodyValue) builder.setContentText(bodyValue);
                        }
                    } else {
                        // Below API 23 the notification is built with the same fields but no large
                        // icon.
                        builder.setSmallIcon(app_icon_id)
                                .setTicker(titleValue)
                                .setWhen(System.currentTimeMillis())
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setContentIntent(contentIntent)
                                .setStyle(new Notification.BigTextStyle().bigText(useBodyValue ? bodyValue : null))
                                .setAutoCancel(true);

                        if(useTitle) builder.setContentTitle(titleValue);
                        if(useBodyValue) builder.setContentText(bodyValue);
                    }

                    notificationManager.cancelAll();
                    notificationManager.notify(app_icon_id, builder.build());
                }

            } else {
                // Below Jelly Bean the compat builder is used, and no big-text style is set, so
                // long bodies show as a single line.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent contentIntent = PendingIntent.getActivity(this, app_icon_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setSmallIcon(app_icon_id)
                        .setTicker(titleValue)
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);

                if(useTitle) builder.setContentTitle(titleValue);
                if(useBodyValue) builder.setContentText(bodyValue);

                notificationManager.cancelAll();
                notificationManager.notify(app_icon_id, builder.build());
            }
        } catch (Exception e) {
            // Errors from parsing, formatting or posting are logged here; when one occurs, no
            // notification is posted for that message.
            Log.e(TAG, "handleNow() Error = " + e.getMessage());
        }
    }

    /**
     * Looks up a string resource by name in the app's own package. It returns "" when the name is
     * unknown (getIdentifier gives 0) or when the lookup throws.
     */
    private String GetStringValue(Context context, String stringName) {
        String str = "";
        try {
            int resId = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
            // A zero id means no resource matched, so str keeps its empty initial value, which
            // handleNow uses to decide on the raw-text fallback.
            if ( resId > 0 )
                str = context.getResources().getString(resId);
        } catch(Exception ignore) {
            // ignore
        }

        return str;
    }
}
