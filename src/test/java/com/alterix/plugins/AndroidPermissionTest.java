/*
 * Tests AndroidPermission: IsPermission against granted permissions, and RequestPermission's round
 * trip through the system's permission dialog. The request helper starts a request, plays back the
 * dialog's answer, and returns the callbacks. Recorder and Recorder2 write each callback as
 * "kind:permission", so a single list comparison checks both the order and which callback each
 * permission got. The two request tests differ only in which callback interface the recorder
 * implements.
 */
package com.alterix.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionTest
{
    /**
     * JUnit makes a new instance for each test method, so each test gets its own resumed activity.
     */
    private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    /** Records each callback as "method:permission", as the game's script would receive it. */
    static class Recorder implements AndroidPermission.IPermissionRequestResult
    {
        final List<String> calls = new ArrayList<>();
        public void onBtnOK(String permission) { calls.add("OK:" + permission); }
        public void onBtnCancel(String permission) { calls.add("Cancel:" + permission); }
    }

    /**
     * Implementing the richer interface lets the plug-in report a denial with no rationale as
     * DontAskAgain instead of Cancel.
     */
    static class Recorder2 extends Recorder implements AndroidPermission.IPermissionRequestResult2
    {
        public void onBtnDontAskAgain(String permission) { calls.add("DontAskAgain:" + permission); }
    }

    @Test
    public void isPermissionFollowsTheGrant()
    {
        // Robolectric grants nothing by default, so RECORD_AUDIO stays denied.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(new AndroidPermission().IsPermission(activity, Manifest.permission.CAMERA));
        assertFalse(new AndroidPermission().IsPermission(activity, Manifest.permission.RECORD_AUDIO));
    }

    /** Plays the user's answers to the system's permission dialog and returns the callbacks made. */
    private List<String> request(Recorder callbacks, String[] names, int[] results)
    {
        // Only RECORD_AUDIO is marked as one the system would explain. A denial of READ_CONTACTS
        // therefore has no rationale.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        new AndroidPermission().RequestPermission(activity, names, callbacks);
        // The request runs from the main looper, so idling it is what starts the dialog checked
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        assertArrayEquals(names, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
        // After handling the result, nothing may be left in the activity's fragment manager.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        return callbacks.calls;
    }

    @Test
    public void requestCallsBackOncePerPermissionThenRemovesItself()
    {
        String[] names = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // Worked through: CAMERA granted gives OK. RECORD_AUDIO denied with a rationale gives
        // Cancel. READ_CONTACTS denied with no rationale gives DontAskAgain.
        assertEquals(List.of("OK:" + names[0], "Cancel:" + names[1], "DontAskAgain:" + names[2]),
                request(new Recorder2(), names, results));
    }

    @Test
    public void blockedPromptsAreACancelForTheFirstInterface()
    {
        String[] names = {Manifest.permission.READ_CONTACTS};
        // The plain interface has no DontAskAgain callback, so the same no-rationale denial
        // arrives as Cancel.
        assertEquals(List.of("Cancel:" + names[0]), request(new Recorder(), names, new int[]{PackageManager.PERMISSION_DENIED}));
    }
}
