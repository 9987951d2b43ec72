package facebookapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

/**
 * Stand-in for the Facebook app on the device, which cannot be had here: an installed package with
 * the platform activity that the Facebook SDK shares through, and this provider, which tells the SDK
 * the protocol versions that the app speaks. Its signature is no Facebook signature: the SDK takes it
 * only by its own rule for emulators, a "generic" build brand and a debuggable app.
 */
public class FacebookApp extends ContentProvider
{
    public static final String PACKAGE = "com.facebook.katana";
    public static final String PLATFORM_ACTIVITY = "com.facebook.platform.PLATFORM_ACTIVITY";
    private static final String AUTHORITY = PACKAGE + ".provider.PlatformProvider";
    /** The protocol versions that the app speaks: the video share's and the newest. */
    private static final int[] PROTOCOL_VERSIONS = {20141028, 20210906};

    /** Installs the app on the device that the application runs on. */
    public static void install(Application app)
    {
        ShadowBuild.setBrand("generic");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = PACKAGE;
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = PACKAGE;
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = PACKAGE;
        provider.name = FacebookApp.class.getName();
        provider.authority = AUTHORITY;
        provider.applicationInfo = facebook.applicationInfo;
        facebook.providers = new ProviderInfo[]{provider};
        shadowOf(app.getPackageManager()).installPackage(facebook);

        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".ProxyAuth");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter platform = new IntentFilter(PLATFORM_ACTIVITY);
        platform.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, platform);
        Robolectric.setupContentProvider(FacebookApp.class, AUTHORITY);
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor versions = new MatrixCursor(new String[]{"version"});
        for (int version : PROTOCOL_VERSIONS)
        {
            versions.addRow(new Object[]{version});
        }
        return versions;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
