/*
 * Checks that ShareImageFB opens the Facebook SDK's share dialog only when a user is signed in and
 * the file decodes as an image, and that the dialog carries the picture itself. Three shares run
 * in order on one activity: with no token, with a token but a file that is not an image, and with
 * both. Only the last one starts an activity. The staged image is then read back through the SDK's
 * content provider and decoded so its size can be compared.
 */
package com.alterix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookImageShareTest
{
    private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    @Test
    public void imageSharesThroughTheDialogForASignedInUserOnly() throws Exception
    {
        // Must run before CanShowFBDialog or any share. It also sets up the provider that serves
        // the staged attachment read at the end.
        GameFacebookSdk.setUp(activity);
        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image))
        {
            // Width and height differ, so an image that was swapped or rescaled fails the final
            // size checks.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // No token is set yet, so the dialog is unavailable and the share below starts nothing.
        assertFalse(Utility.CanShowFBDialog(activity));
        Utility.ShareImageFB(activity, image.getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());

        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "1",
                List.of("public_profile"), null, null, null, null, null, null, null));
        assertTrue(Utility.CanShowFBDialog(activity));
        File notAnImage = new File(activity.getCacheDir(), "notes.txt");
        // Three bytes that do not decode as an image, so the share is dropped even though a user
        // is signed in.
        Files.write(notAnImage.toPath(), new byte[]{1, 2, 3});
        Utility.ShareImageFB(activity, notAnImage.getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Utility.ShareImageFB(activity, image.getPath());
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog's method arguments hold a params bundle whose media array lists content URLs.
        // The first of them is the staged image.
        String[] media = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getStringArray("media");
        byte[] shared = GameFacebookSdk.attachment(activity, media[0]);
        Bitmap photo = BitmapFactory.decodeByteArray(shared, 0, shared.length);
        assertEquals(4, photo.getWidth());
        assertEquals(3, photo.getHeight());
    }
}
