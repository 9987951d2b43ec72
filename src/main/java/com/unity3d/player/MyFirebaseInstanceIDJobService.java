/*
 * Queues intents as background work under one fixed job id, and when each piece of work runs,
 * hands that intent on to startService; errors in either step are swallowed.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class MyFirebaseInstanceIDJobService extends JobIntentService {
    /**
     * Every call reuses this id, so all enqueued intents for this service share one job queue.
     */
    public static final int JOB_ID = 1;
    public static void enqueueWork(Context context, Intent work) {
        try {
            enqueueWork(context, MyFirebaseInstanceIDJobService.class, JOB_ID, work);
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent){
        try {
            startService(intent);
        } catch (Exception e) {
            //ignore
        }
    }
}
