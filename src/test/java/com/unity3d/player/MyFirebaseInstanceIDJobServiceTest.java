/*
 * Tests MyFirebaseInstanceIDJobService.enqueueWork from start to finish. The work must become one
 * pending job with the class's JOB_ID and service component. The manifest must protect that
 * service with BIND_JOB_SERVICE. Running the job must start the enqueued intent as a service.
 * Robolectric does not run scheduled jobs, so the test binds the service and calls startJob
 * itself, with SystemJob playing the scheduler's side. The started service shows up
 * asynchronously, so the test polls for it.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIDJobServiceTest
{
    /** The system's side of a running job: it hands out the enqueued work once. */
    static class SystemJob extends IJobCallback.Stub
    {
        /**
         * Holds the single work item. dequeueWork returns it once, then null, which tells the
         * service that no work is left.
         */
        private JobWorkItem work;
        SystemJob(Intent intent) { work = new JobWorkItem(intent); }
        public JobWorkItem dequeueWork(int jobId) { JobWorkItem next = work; work = null; return next; }
        /**
         * Accepts every completion, so the service can go on to dequeue again.
         */
        public boolean completeWork(int jobId, int workId) { return true; }
        /**
         * The remaining callbacks are required by the interface and record nothing.
         */
        public void acknowledgeStartMessage(int jobId, boolean ongoing) {}
        public void acknowledgeStopMessage(int jobId, boolean reschedule) {}
        public void jobFinished(int jobId, boolean reschedule) {}
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {}
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {}
        public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long down, long up) {}
        public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long down, long up) {}
        public void setNotification(int jobId, int id, Notification notification, int policy) {}
    }

    @Test
    public void enqueuedWorkIsStartedWhenTheJobRuns() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent work = new Intent(app, MyFirebaseMessagingService.class).setAction("work");

        MyFirebaseInstanceIDJobService.enqueueWork(app, work);

        List<JobInfo> pending = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(MyFirebaseInstanceIDJobService.JOB_ID, pending.get(0).getId());
        assertEquals(new ComponentName(app, MyFirebaseInstanceIDJobService.class), pending.get(0).getService());
        // The system runs only a declared job service that is bound by its own permission.
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.getPackageManager().getServiceInfo(pending.get(0).getService(), 0).permission);

        MyFirebaseInstanceIDJobService service = Robolectric.buildService(MyFirebaseInstanceIDJobService.class).create().get();
        // The binder returned by onBind is the service's IJobService side. The SystemJob passed in
        // the parameters is the callback the service dequeues its work from.
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(new JobParameters(new SystemJob(work), null,
                MyFirebaseInstanceIDJobService.JOB_ID, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null));

        Intent started = null;
        // At most 100 rounds of 50 ms, about five seconds. Each round idles the main looper before
        // checking for a started service.
        for (int i = 0; i < 100 && started == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            Thread.sleep(50);
        }
        assertNotNull(started);
        // The started intent must be the enqueued one, with the same component and the same
        // action.
        assertEquals(work.getComponent(), started.getComponent());
        assertEquals("work", started.getAction());
    }
}
