/*
 * Tests MyFirebaseMessagingService as Firebase would reach it. The manifest must route the
 * messaging action to this class. Data messages with both title and body must post one
 * notification, on a channel the service created, with the app_icon drawable as the small icon.
 * receive builds a message from key and value pairs and returns every notification on the manager
 * so far. The tests cover a plain message, values that name string resources, and messages that
 * lack a title or body.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest
{
    private final MyFirebaseMessagingService service = messagingService();
    /**
     * Initialised after service, which it is looked up from.
     */
    private final NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The service that Firebase delivers to: the app's one for the messaging action. */
    private static MyFirebaseMessagingService messagingService()
    {
        Context app = RuntimeEnvironment.getApplication();
        // Limited to the app's own package, so the resolution checks this app's manifest entry for
        // the messaging action.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        return Robolectric.buildService(MyFirebaseMessagingService.class, event).create().get();
    }

    /** Sends a data message as the Firebase server would and returns what was posted. */
    private List<Notification> receive(String... data)
    {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments alternate key and value, so an odd count would read past the end of the array.
        for (int i = 0; i < data.length; i += 2)
        {
            message.addData(data[i], data[i + 1]);
        }
        service.onMessageReceived(message.build());
        // Returns all notifications posted on this manager so far, not only those from this
        // message.
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void dataMessagePostsOneNotification()
    {
        List<Notification> posted = receive("title", "Hello", "body", "A gift is waiting");

        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A gift is waiting", notification.extras.getString(Notification.EXTRA_TEXT));
        // Exactly one channel exists, and the notification is posted on it.
        assertEquals(1, notifications.getNotificationChannels().size());
        assertEquals(notifications.getNotificationChannels().get(0).getId(), notification.getChannelId());
        // The small icon must be the drawable named app_icon in the app's own package.
        int appIcon = service.getResources().getIdentifier("app_icon", "drawable", service.getPackageName());
        assertEquals(appIcon, notification.getSmallIcon().getResId());
    }

    @Test
    public void resourceNamesAreLookedUpAndOtherValuesShownRaw()
    {
        // The title's part before the bar names a string resource, and it comes out as the app's
        // label text. The body's part before the bar names no resource, so the whole value is
        // shown unchanged.
        Notification notification = receive("title", "app_name|1;2", "body", "no_such_name|1").get(0);

        assertEquals(service.getString(service.getApplicationInfo().labelRes), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("no_such_name|1", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messageWithoutBodyOrTitlePostsNothing()
    {
        // Each message lacks either title or body. Since the list accumulates, the second zero
        // also shows that the first message posted nothing.
        assertEquals(0, receive("title", "Hello").size());
        assertEquals(0, receive("body", "Hello").size());
    }
}
