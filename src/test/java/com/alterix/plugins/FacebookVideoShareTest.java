/*
 * Checks that ShareVideoFB starts nothing until the Facebook app stub is installed. After that it
 * must send an intent addressed to that app, whose VIDEO argument, read back through the content
 * provider, holds exactly the bytes of the given file. Unlike the image share, no signed-in user
 * is set up.
 */
package com.alterix.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import facebookapp.FacebookApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FacebookVideoShareTest
{
    private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    @Test
    public void videoSharesThroughTheFacebookAppOnly() throws Exception
    {
        GameFacebookSdk.setUp(activity);
        byte[] bytes = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        File clip = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), bytes);
        // The video is given as a file URI string, not as a plain path.
        String video = Uri.fromFile(clip).toString();

        Utility.ShareVideoFB(activity, video);
        // The Facebook app is not installed yet, so no activity may be started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        FacebookApp.install(activity.getApplication());
        Utility.ShareVideoFB(activity, video);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookApp.PLATFORM_ACTIVITY, share.getAction());
        assertEquals(FacebookApp.PACKAGE, share.getPackage());
        String attached = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("VIDEO");
        // Compared byte for byte, so any re-encoding or truncation of the staged copy fails.
        assertArrayEquals(bytes, GameFacebookSdk.attachment(activity, attached));
    }
}
