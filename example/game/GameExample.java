/*
 * Drives the plug-in's entry points in the order a game's scripts would call them, all on one
 * resumed Unity activity, and prints what each call leaves behind through show instead of
 * asserting. Before each call it puts in place the device state the call reads: an account, a
 * signing certificate, an installer name, a local gift server, the Facebook SDK with a signed-in
 * user, and the Facebook app stub. It then reads the Robolectric shadow that recorded the effect.
 * Work that the plug-in posts to the main looper only happens once the looper is idled. The steps
 * share the activity, so later ones see what earlier ones left, such as the SDK state and the
 * installed app stub.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.alterix.plugins.AndroidPermission;
import com.alterix.plugins.LocalPush;
import com.alterix.plugins.Utility;
import com.facebook.AccessToken;
import com.facebook.FacebookContentProvider;
import com.facebook.FacebookSdk;
import com.unity3d.player.MyFirebaseInstanceIDJobService;
import com.unity3d.player.MyFirebaseMessagingService;
import com.unity3d.player.UnityPlayerActivity;

import facebookapp.FacebookApp;
import giftserver.GiftServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

/**
 * The game's part: the calls that its scripts make to the plug-in, on the Unity activity, under
 * Robolectric. It prints the plug-in's log and what Android recorded. Run: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameExample
{
    /**
     * The "== " prefix keeps these lines apart from the plug-in's log lines, which ShadowLog also
     * writes to standard output.
     */
    private static void show(String what, Object value)
    {
        System.out.println("== " + what + ": " + value);
    }

    @Test
    public void run() throws Exception
    {
        // Makes Robolectric echo every android.util.Log call to standard output, so the plug-in's
        // own log lines appear between the show lines.
        ShadowLog.stream = System.out;
        // setup() takes the activity through create, start and resume, so the plug-in can start
        // activities from it straight away.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        // The delay is in seconds, so 3600 puts the alarm an hour ahead. The last argument, 1000,
        // is the notification id that is read back below.
        LocalPush.GetInstance().LocalNotification(activity, 3600, "Daily reward", "Your reward is waiting", 1000);
        show("alarms scheduled", shadowOf(alarms).getScheduledAlarms().size());
        // Robolectric never fires alarms on time. Sending the alarm's PendingIntent delivers its
        // broadcast, and idling the main looper runs the receiver that posts notification 1000.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        show("notification posted", shadowOf(notifications).getNotification(1000).extras);

        // Ids 1000 and 1001 follow each other. The count printed after CancelNotification shows
        // whether both alarms are gone.
        LocalPush.GetInstance().LocalNotification(activity, 60, "A", "a", 1000);
        LocalPush.GetInstance().LocalNotification(activity, 120, "B", "b", 1001);
        LocalPush.GetInstance().CancelNotification(activity);
        show("alarms after CancelNotification", shadowOf(alarms).getScheduledAlarms().size());

        // GetEmail logs the names of accounts of type com.google under the tag Unity, and
        // ShadowLog echoes that line here.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        LocalPush.GetInstance().GetEmail(activity);

        // The script's callbacks, a proxy of the plug-in's interface as Unity's AndroidJavaProxy makes one.
        AndroidPermission permissions = new AndroidPermission();
        show("IsPermission CAMERA", permissions.IsPermission(activity, Manifest.permission.CAMERA));
        // The callback interface is looked up by name. Its first super-interface is the parameter
        // type that RequestPermission declares, which getMethod needs. The proxy implements the
        // subtype, so it can also answer the extra callback. Every callback is void, so the
        // handler returns null.
        Class<?> callbackType = Class.forName("com.alterix.plugins.AndroidPermission$IPermissionRequestResult2");
        Object callbacks = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType},
                (proxy, method, args) -> { show("permission callback " + method.getName(), args[0]); return null; });
        String[] names = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        AndroidPermission.class.getMethod("RequestPermission", Activity.class, String[].class, callbackType.getInterfaces()[0])
                .invoke(permissions, activity, names, callbacks);
        // Runs the request that the plug-in posted, which starts the system's permission dialog
        // for a result.
        shadowOf(Looper.getMainLooper()).idle();
        // The user answers the system's dialog: yes to the camera, no to the microphone.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        show("permission dialog", asked);
        // Names and results are paired by index: CAMERA with PERMISSION_GRANTED, RECORD_AUDIO with
        // PERMISSION_DENIED.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        // Delivers the result, and the proxy prints one callback for each name.
        shadowOf(Looper.getMainLooper()).idle();

        // Checked before FacebookApp.install registers the Facebook app further down.
        show("IsAppInstalled com.facebook.katana", Utility.IsAppInstalled(activity, FacebookApp.PACKAGE));
        Utility.Share(activity, "My score", "I caught a big one!", "Share with");
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and that inner intent holds
        // the subject, text and title.
        show("share chooser", shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getExtras());

        // The device's part: the app's signing certificate and the store that installed it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // Both GetCoupon3 and GetLogError return this installer name.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        // GetCoupon2 hashes the signing certificate set just above, so it must come after that
        // assignment.
        show("GetCoupon2", Utility.GetCoupon2(activity));
        show("GetCoupon3", Utility.GetCoupon3(activity));
        show("GetLogError", Utility.GetLogError(activity));

        // Constructing the server starts it. CheckRestoreRewardGift posts to it, and once stop
        // runs, further calls return false.
        GiftServer server = new GiftServer();
        show("CheckRestoreRewardGift subscription", Utility.CheckRestoreRewardGift(activity, true, "pid.subscription"));
        show("CheckRestoreRewardGift item", Utility.CheckRestoreRewardGift(activity, false, "pid.item"));
        server.stop();

        // The game's Facebook SDK set-up, and a signed-in user.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // INTERNET is granted first and the SDK is initialised before the content provider is set
        // up. The provider serves the attachments that the SDK stages for shares.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        Robolectric.setupContentProvider(FacebookContentProvider.class);
        // The token carries the SDK's own application id. CanShowFBDialog is true only while a
        // current token is set.
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "1",
                List.of("public_profile"), null, null, null, null, null, null, null));
        File image = new File(activity.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(image))
        {
            // ShareImageFB takes a file path and decodes the file, so a real PNG is written to the
            // cache. A file that does not decode starts nothing.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        show("CanShowFBDialog", Utility.CanShowFBDialog(activity));
        Utility.ShareImageFB(activity, image.getPath());
        show("Facebook image share", shadowOf(activity).getNextStartedActivity());

        // Without this Facebook app stub, ShareVideoFB starts nothing. The video is passed as a
        // file URI string, not as a plain path like the image.
        FacebookApp.install(activity.getApplication());
        File video = new File(activity.getCacheDir(), "replay.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Utility.ShareVideoFB(activity, Uri.fromFile(video).toString());
        show("Facebook video share", shadowOf(activity).getNextStartedActivity());

        // This only schedules a job under MyFirebaseInstanceIDJobService.JOB_ID. Robolectric does
        // not run it, so the pending list shows it waiting.
        MyFirebaseInstanceIDJobService.enqueueWork(activity, new Intent(activity, MyFirebaseMessagingService.class));
        show("pending jobs", activity.getSystemService(JobScheduler.class).getAllPendingJobs());
    }
}
