/*
 * Tests LocalPush's alarm-based notifications and its account logging. LocalNotification schedules
 * an RTC_WAKEUP alarm whose broadcast reaches AlarmReceiver, which posts the notification under
 * the given id. fire stands in for the clock by sending the alarm's PendingIntent and idling the
 * looper. The other tests drive AlarmReceiver directly with no title, cancel two alarms, and check
 * which accounts GetEmail writes under the tag Unity.
 */
package com.alterix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest
{
    private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    /**
     * Fields initialise in declaration order, so activity already exists when these lookups run.
     */
    private final AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Sending the PendingIntent delivers the broadcast, and idling runs the receiver. The alarm is
     * returned so calls can be chained.
     */
    private ScheduledAlarm fire(ScheduledAlarm alarm) throws Exception
    {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return alarm;
    }

    @Test
    public void scheduledAlarmPostsItsNotification() throws Exception
    {
        long before = System.currentTimeMillis();
        LocalPush.GetInstance().LocalNotification(activity, 60, "Title", "Text", 1000);

        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The delay is in seconds, so 60 means 60000 ms. The trigger time must lie between the
        // clock before the call plus 60000 and the clock after it plus 60000, which allows for
        // time passing during the call.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

        fire(alarm);
        Notification posted = shadowOf(notifications).getNotification(1000);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void emptyTitleIsLeftOffAndMissingTitlePostsNothing() throws Exception
    {
        // An empty title still posts a notification, but without a title extra.
        LocalPush.GetInstance().LocalNotification(activity, 1, "", "Text", 1001);
        fire(shadowOf(alarms).getNextScheduledAlarm());
        Notification posted = shadowOf(notifications).getNotification(1001);
        assertNull(posted.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Text", posted.extras.getString(Notification.EXTRA_TEXT));

        // Clearing first means a size of zero shows that the broadcast below posted nothing.
        notifications.cancelAll();
        // The broadcast reaches AlarmReceiver with an id and text but no title extra, and the
        // receiver posts nothing.
        activity.sendBroadcast(new Intent(activity, AlarmReceiver.class).putExtra("id", 1002).putExtra("text", "Text"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cancelRemovesConsecutiveAlarms()
    {
        // Only ids that follow each other are covered here.
        LocalPush.GetInstance().LocalNotification(activity, 60, "A", "a", 1000);
        LocalPush.GetInstance().LocalNotification(activity, 120, "B", "b", 1001);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        LocalPush.GetInstance().CancelNotification(activity);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void getEmailLogsOnlyGoogleAccounts()
    {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        shadowOf(AccountManager.get(activity)).addAccount(new Account("other@example.com", "com.example"));
        // Drops the log lines left by setup, so only GetEmail's lines are counted.
        ShadowLog.clear();

        LocalPush.GetInstance().GetEmail(activity);

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            logged.add(item.msg);
        }
        // Only the com.google account is logged. The other type is skipped.
        assertEquals(List.of("player@example.com"), logged);
    }
}
