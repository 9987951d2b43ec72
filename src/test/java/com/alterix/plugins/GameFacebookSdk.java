package com.alterix.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;

import com.facebook.FacebookContentProvider;
import com.facebook.FacebookSdk;

import org.robolectric.Robolectric;

import java.io.InputStream;

/**
 * The game's part in the Facebook share tests. The SDK and Utility keep static state, so each share
 * test class holds one test and runs in a JVM of its own.
 */
final class GameFacebookSdk
{
    /** The set-up that the game's Facebook SDK does, with the app id from the manifest. */
    static void setUp(Activity activity)
    {
        // INTERNET must be granted before sdkInitialize.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        // Without the provider, the content URLs of staged attachments could not be opened.
        Robolectric.setupContentProvider(FacebookContentProvider.class);
    }

    /** An attachment that the SDK staged for a share, read as the Facebook side reads it. */
    static byte[] attachment(Activity activity, String url) throws Exception
    {
        // Goes through the registered provider. try-with-resources closes the stream even if
        // reading fails.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(url)))
        {
            return in.readAllBytes();
        }
    }
}
