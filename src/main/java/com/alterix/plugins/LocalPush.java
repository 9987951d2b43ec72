/*
 * Schedules and cancels the one-shot alarms that AlarmReceiver turns into notifications, and
 * remembers the last activity passed to any of its methods. A single shared instance comes from
 * GetInstance. LocalNotification registers a wake-up alarm per id, CancelNotification walks a
 * fixed range of ids to remove alarms, and GetMainActivity returns the stored activity.
 */
package com.alterix.plugins;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class LocalPush
{
    private static LocalPush s_instance = null;
    private Activity m_mainActivity = null;

    public static LocalPush GetInstance()
    {
        if( s_instance == null )
        {
            s_instance = new LocalPush();
        }
        return s_instance;
    }

    /**
     * sec is a delay from now. id is both the broadcast's request code and the notification id
     * AlarmReceiver later uses.
     */
    public void LocalNotification(Activity mainActivity, long sec, String title, String text, int id)
    {
        try
        {
            Log.i("Unity", "AlarmStart : " + title + "," + sec + "," + id);

            Intent notificationIntent = new Intent(mainActivity, AlarmReceiver.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            notificationIntent.putExtra("id", id);
            notificationIntent.putExtra("title", title);
            notificationIntent.putExtra("text", text);

            // FLAG_CANCEL_CURRENT means that scheduling the same id again replaces the earlier
            // pending alarm.
            PendingIntent broadcast = PendingIntent.getBroadcast(mainActivity, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Calendar calendar = Calendar.getInstance();
            AlarmManager alarmManager = (AlarmManager)mainActivity.getSystemService(Context.ALARM_SERVICE);
            // For example, sec = 600 gives the current time plus 600,000 ms. RTC_WAKEUP fires at
            // that wall-clock time even if the device is asleep.
            long triggerAtMillis = (sec * 1000) + calendar.getTimeInMillis();
            Log.i("Unity","am.set : " + triggerAtMillis);
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, broadcast);
            m_mainActivity = mainActivity;
        }
        catch (Exception error)
        {
            Log.i("LocalNotification", error.toString());
        }
    }

    public void CancelNotification(Activity activity)
    {
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, AlarmReceiver.class);

        // The loop stops at the first request code with no pending broadcast, so only ids running
        // contiguously from 1000 are removed. With alarms at 1000, 1001 and 1003, only the first
        // two are cancelled, and ids outside 1000–1999 are never touched.
        for(int i = 1000; i < 2000; i++ )
        {
            // FLAG_NO_CREATE returns null instead of creating an intent. The match is on target
            // class and request code; extras are ignored.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, i, intent, PendingIntent.FLAG_NO_CREATE);
            if( pendingIntent == null )
            {
                Log.i("Unity","AlarmCancel %d" + i);
                break;
            }

            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups for this code
            // return null.
            pendingIntent.cancel();
        }

        m_mainActivity = activity;
        Log.i("Unity","AlarmCancel");
    }

    public void GetEmail(Activity activity)
    {

        AccountManager accountMgr =  AccountManager.get(activity.getApplicationContext());
        // Each account name of type "com.google" is only logged; nothing is returned.
        Account[] accounts = accountMgr.getAccountsByType("com.google");// Google Mail

        for(int i=0; i<accounts.length;i++)
        {
            //사용자 Email주소
            Log.i("Unity", accounts[i].name);
        }

        m_mainActivity = activity;
    }
    public Activity GetMainActivity()
    {
        return m_mainActivity;
    }
}
