/*
 * Tests CheckRestoreRewardGift against the local GiftServer, which records each request as its
 * path, a space, and the JSON body. The expected coupon comes from GetCoupon2 after a signing
 * certificate is set. Each request must carry that coupon as CouponID and the product id as PID. A
 * subscription goes to one path and an item to the other, and once the server has stopped the call
 * returns false.
 */
package com.alterix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.unity3d.player.UnityPlayerActivity;

import giftserver.GiftServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardGiftTest
{
    private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    /**
     * Splits at the first space: the path comes before it and the JSON body after it.
     */
    private static void assertReceived(String request, String path, String pid, String coupon) throws Exception
    {
        assertEquals(path, request.substring(0, request.indexOf(' ')));
        JSONObject json = new JSONObject(request.substring(request.indexOf(' ') + 1));
        assertEquals(pid, json.getString("PID"));
        assertEquals(coupon, json.getString("CouponID"));
    }

    @Test
    public void giftServerAnswersBothPathsAndNoServerIsFalse() throws Exception
    {
        // Gives GetCoupon2 a certificate to hash, so the coupon sent to the server has a known
        // value.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        String coupon = Utility.GetCoupon2(activity);

        GiftServer server = new GiftServer();
        try
        {
            assertTrue(Utility.CheckRestoreRewardGift(activity, true, "pid.subscription"));
            assertTrue(Utility.CheckRestoreRewardGift(activity, false, "pid.item"));
        }
        finally
        {
            // Stops the server even when a check inside fails, so it does not outlive the test.
            server.stop();
        }
        assertEquals(2, server.received.size());
        assertReceived(server.received.get(0), "/RewardGift.aspx", "pid.subscription", coupon);
        assertReceived(server.received.get(1), "/RewardSystemGift.aspx", "pid.item", coupon);

        // With the server stopped, the call returns false instead of throwing.
        assertFalse(Utility.CheckRestoreRewardGift(activity, true, "pid.subscription"));
    }
}
