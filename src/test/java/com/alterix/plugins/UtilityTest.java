/*
 * Tests four Utility calls against shadow state: IsAppInstalled after a package is registered,
 * Share's chooser and the send intent it wraps, GetCoupon2's hash of each signing certificate, and
 * GetCoupon3 and GetLogError, which both return the installer name. Each test sets only the
 * package-manager state its call reads.
 */
package com.alterix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest
{
    private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    private final ShadowPackageManager packages = shadowOf(activity.getPackageManager());

    @Test
    public void isAppInstalledLooksUpThePackage()
    {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        // Registers the package with the shadow package manager. The missing name is never
        // registered, so it must come back false.
        packages.installPackage(installed);

        assertTrue(Utility.IsAppInstalled(activity, "com.example.installed"));
        assertFalse(Utility.IsAppInstalled(activity, "com.example.missing"));
    }

    @Test
    public void shareStartsAChooserAroundTheText()
    {
        Utility.Share(activity, "Subject", "Text", "Title");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT, and every field is
        // checked on that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void getCoupon2HashesEachSigningCertificate() throws Exception
    {
        byte[][] certificates = {{1, 2, 3}, {4, 5, 6}};
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(certificates[0]), new Signature(certificates[1])};

        // Each certificate adds "[" + Base64 of its SHA-256 digest + "],", in signature order.
        // That includes the line terminator that Base64.DEFAULT appends, so two certificates give
        // "[h1\n],[h2\n],".
        String expected = "";
        for (byte[] certificate : certificates)
        {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificate);
            expected += "[" + Base64.encodeToString(hash, Base64.DEFAULT) + "],";
        }
        assertEquals(expected, Utility.GetCoupon2(activity));
    }

    @Test
    public void getCoupon3AndGetLogErrorGiveTheInstaller()
    {
        // GetCoupon3 and GetLogError must both return the name set here.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.example.store");
        assertEquals("com.example.store", Utility.GetCoupon3(activity));
        assertEquals("com.example.store", Utility.GetLogError(activity));
    }
}
