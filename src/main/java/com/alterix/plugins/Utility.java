/*
 * Static helpers that check whether a package is installed, open the system share chooser or the
 * Facebook share dialog, report a product id to a reward server, and read identifiers of the app's
 * own package. Those identifiers are signing-certificate digests, the installer name and a digest
 * of the APK file. The Facebook helpers share one cached ShareDialog tied to the activity it was
 * built for. CheckRestoreRewardGift ties the parts together: it takes GetCoupon2's signature
 * string, wraps it with the product id in JSON, compresses it with zipStringToBytes and posts it.
 */
package com.alterix.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 유틸오브젝트 클래스
 */
public class Utility
{
    /**
     * These are the cached dialog and the activity it was built with. Each Facebook method
     * rebuilds both when called with a different activity.
     */
    private static ShareDialog shareDialog = null;
    private static Activity shareDialogActivity = null;
    public static boolean IsAppInstalled(Activity mainActivity, String packagename)
    {
        final PackageManager packageManager = mainActivity.getApplicationContext().getPackageManager();
        try{

            // getApplicationInfo throws NameNotFoundException for an unknown package; that
            // exception is caught below and mapped to false.
            packageManager.getApplicationInfo( packagename , PackageManager.GET_META_DATA );
            return true;
        }
        catch (PackageManager.NameNotFoundException notfound)
        {
        }

        return false;
    }
    public static void Share(Activity mainActivity, String subject, String text, String title)
    {
        Log.i("Unity","Share : " + subject + "," + text + "," + title);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.setType("text/plain");
        // The chooser titled "SHARE" is shown on every call, rather than sending straight to a
        // remembered app.
        mainActivity.startActivity(Intent.createChooser(intent, "SHARE"));
    }

    /**
     * The dialog is kept for the activity passed in and made anew when a call comes from another
     * activity, such as the game's activity after a relaunch.
     */
    public static void ShareVideoFB(Activity activity, String filepath)
    {
        if (shareDialog == null || shareDialogActivity != activity)
        {
            shareDialog = new ShareDialog(activity);
            shareDialogActivity = activity;
        }

        // canShow is a static check on whether video content can be presented. If it cannot, the
        // method returns without showing anything.
        if (shareDialog != null && ShareDialog.canShow(ShareVideoContent.class))
        {
            ShareVideo shareVideo = new ShareVideo.Builder().setLocalUrl(Uri.parse(filepath)).build();
            if (shareVideo != null)
            {
                ShareVideoContent content = new ShareVideoContent.Builder().setVideo(shareVideo).build();
                if(content != null)
                {
                    shareDialog.show(content);
                }
            }
        }
    }

    /**
     * Refreshes the cache the same way as the share methods, but reports only photo-sharing
     * ability, which is the check ShareImageFB makes, not ShareVideoFB's video check.
     */
    public static boolean CanShowFBDialog(Activity activity)
    {
        if (shareDialog == null || shareDialogActivity != activity)
        {
            shareDialog = new ShareDialog(activity);
            shareDialogActivity = activity;
        }

        if (shareDialog != null && ShareDialog.canShow(SharePhotoContent.class))
        {
            return true;
        }

        return false;
    }

    public static void ShareImageFB(Activity activity, String filepath)
    {
        if (shareDialog == null || shareDialogActivity != activity)
        {
            shareDialog = new ShareDialog(activity);
            shareDialogActivity = activity;
        }

        if (shareDialog != null && ShareDialog.canShow(SharePhotoContent.class))
        {
            // decodeFile returns null for a missing or non-image file, and in that case nothing is
            // shown.
            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
            if (bitmap != null)
            {
                SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
                if(photo != null)
                {
                    SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
                    if(content != null)
                    {
                        shareDialog.show(content);
                    }
                }
            }
        }
    }

    /**
     * The call blocks until the server answers. It returns true only for HTTP 200, and false on
     * JSON, compression, URL or I/O errors. isSub picks which of the two endpoints receives the
     * post.
     */
    public static boolean CheckRestoreRewardGift(Activity activity, boolean isSub, String pid)
    {
        HttpURLConnection con = null;
        OutputStreamWriter output = null;

        try
        {
            String url;
            if (isSub)
            {
                url = "https://gift-server.example:20400/RewardGift.aspx";
            }
            else
            {
                url = "https://gift-server.example:20400/RewardSystemGift.aspx";
            }

            URL requestUrl = new URL(url);
            con = (HttpURLConnection) requestUrl.openConnection();
            con.setDoOutput(true);


            JSONObject jsonObj = new JSONObject();
            // couponid is GetCoupon2's bracketed signature digests, or "ErrorCoupon" if they could
            // not be read.
            String couponid = GetCoupon2(activity);

            Log.d("WebSend : " + "CouponID2 ", couponid);
            try
            {
                jsonObj.put("PID", pid);
                jsonObj.put("CouponID", couponid);
            }
            catch(JSONException j)
            {
                Log.d("RewardGift:" + "JException", "JSONException");
                return false;
            }

            String json = jsonObj.toString();
            Log.d("WebSend : " + "OutJsonData", json);

            // The body is built in this order: JSON text, then UTF-8 bytes, then gzip, then Base64
            // with a "MSG=" prefix. A null result means compression failed.
            byte[] btString = zipStringToBytes(json, "UTF-8");
            if ( null == btString )
            {
                Log.d("RewardGift : " + "errrr", "null == btString");
                return false;
            }
            // Base64.DEFAULT wraps lines every 76 characters and ends with a newline, and those
            // line breaks are posted as they are.
            json = "MSG=" + Base64.encodeToString(btString, Base64.DEFAULT);

            Log.d("WebSend : " + "MSG", json);
            output = new OutputStreamWriter(con.getOutputStream());
            output.write(json);
            output.flush();
            output.close();

            if(con.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Log.d("RewardGift : " + "errrr ", String.format("%d", con.getResponseCode()));
                return false;
            }
            else
            {
                Log.d("WebSend : " + "end", "OK!!");
                Log.d("RewardGift : " + "end", "OK!!");
                return true;
            }

        }
        catch(MalformedURLException url)
        {
            Log.d("RewardGift:" + "URLException", "MalformedURLException");
            url.printStackTrace();
            return false;
        }
        catch(IOException io)
        {
            Log.d("RewardGift:" + "IOException", "IOException");
            io.printStackTrace();
            return false;
        }
        finally
        {
            // The finally block runs after every return above, so the connection is released on
            // success and on each failure path.
            if (null != con)
            {
                Log.d("RewardGift : " + "disconnect", "disconnect");
                con.disconnect();
            }
        }
    }

    /**
     * Closing bos2 flushes its buffer into the gzip stream and closes it, which writes the gzip
     * trailer. Reading bos before that would give an incomplete stream. An IOException yields
     * null, which the caller treats as failure.
     */
    private static byte[] zipStringToBytes(String str, String charsetName)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            BufferedOutputStream bos2 = new BufferedOutputStream(gzip);
            bos2.write(str.getBytes(charsetName));
            bos2.close();
            bos.close();
            return bos.toByteArray();

        } catch (IOException e) {
        }

        return null;
    }

    /**
     * Returns, for each signing certificate, its SHA-256 digest in Base64 wrapped as "[digest],"
     * and concatenated. One certificate gives "[" + 44 Base64 characters + newline + "],". Lookup
     * or algorithm errors return "ErrorCoupon".
     */
    public static String GetCoupon2(Activity activity)
    {
        try
        {
            Context context = activity.getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            String sign = "";
            for (final Signature signature : packageInfo.signatures) {
                // A fresh digest per signature keeps one certificate's bytes from mixing into the
                // next one's hash.
                final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(signature.toByteArray());
                String encodedSign = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                sign +=  "[" + encodedSign + "]" + ",";
            }

            return sign;
        }
        catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return "ErrorCoupon";
        }
    }

    public static String GetCoupon3(Activity activity)
    {
        try
        {
            Context context = activity.getApplicationContext();
            // Returns the package name recorded as the installer, or null when none is recorded;
            // null is passed back as it is. A SecurityException yields "ErrorLog".
            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installerPackageName;
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            return "ErrorLog";
        }
    }

    /**
     * Returns exactly GetCoupon3's value.
     */
    public static String GetLogError(Activity activity)
    {
        return GetCoupon3(activity);
    }

    /**
     * Hashes the installed APK file with the named algorithm and returns lowercase hex. Every
     * failure path returns an empty string.
     */
    private static String GetError(Activity activity, String algorithm)
    {
        PackageManager packagemanager = activity.getApplicationContext().getPackageManager();
        String apppath = activity.getPackageName();
        PackageInfo packageinfo = null;
        try
        {
            packageinfo = packagemanager.getPackageInfo(apppath, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }

        String sourcedir = null;
        if( packageinfo != null )
        {
            // sourceDir is the path of the installed base APK, which is the file hashed below.
            sourcedir = packageinfo.applicationInfo.sourceDir;
        }

        String resultkey = "";
        FileInputStream fileStream = null;
        try
        {
            fileStream = new FileInputStream(sourcedir);
        }
        catch (FileNotFoundException e)
        {
            return "";
        } catch (SecurityException e)
        {
            return "";
        }
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance(algorithm);
            if (digest == null) return "";
            digest.reset();
        } catch (NoSuchAlgorithmException e)
        {
            return "";
        }
        int bufSize = 2048;
        byte[] byteArray = new byte[bufSize];
        int byteCount = -1;
        try
        {
            // Reads in 2048-byte chunks and feeds only byteCount bytes, since the last read is
            // usually short.
            while ((byteCount = fileStream.read(byteArray)) != -1)
            {
                digest.update(byteArray, 0, byteCount);
            }

            byte messageDigest[] = digest.digest();
            StringBuffer sb = new StringBuffer();
            for (int index = 0; index < messageDigest.length; ++index)
            {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two with
                // any leading zero. For example, byte 0x0a gives 266, which is "10a", which
                // becomes "0a".
                sb.append(Integer.toString((messageDigest[index] & 0xff) + 0x100, 16).substring(1));
            }
            resultkey = sb.toString();
        } catch (IOException e)
        {
            return "";
        }
        return resultkey;
    }
}
