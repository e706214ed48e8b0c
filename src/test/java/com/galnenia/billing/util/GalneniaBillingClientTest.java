package com.galnenia.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.galnenia.GalneniaActivity.GalneniaUnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GalneniaBillingClientTest
{
    private static final String[] INAPP = { "gem100", "gem500" };
    private static final String[] SUBS = { "vip" };

    /**
     * Returns only messages sent to the Billing object, with the prefix stripped. It then clears
     * the log, so each call sees only what came after the last one.
     */
    private static List<String> heard()
    {
        List<String> messages = ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("UnitySendMessage Billing."))
                .map(msg -> msg.substring("UnitySendMessage Billing.".length())).collect(Collectors.toList());
        ShadowLog.clear();
        return messages;
    }

    @Before
    public void launch()
    {
        // Launched first so a running activity exists for billing flows.
        Robolectric.buildActivity(GalneniaUnityPlayerNativeActivity.class).setup();
        ShadowLog.clear();
    }

    @After
    public void unpaid()
    {
        // The stub's payment flag is static, so it is reset after every test.
        BillingClient.setStoreTakesPayment(false);
    }

    @Test
    public void initLoadsProductDetailsOfEachType()
    {
        GalneniaBillingClient both = new GalneniaBillingClient("Billing");
        both.init(INAPP, SUBS);
        assertEquals(List.of("onInit()"), heard());
        assertEquals("gem500", both.getSkuDetails("gem500").getSku());
        assertEquals("vip", both.getSkuDetails("vip").getSku());
        assertNull(both.getSkuDetails("gem1000"));

        GalneniaBillingClient subsOnly = new GalneniaBillingClient("Billing");
        // A null in-app list is accepted, and empty lists still give onInit.
        subsOnly.init(null, SUBS);
        assertEquals(List.of("onInit()"), heard());
        assertEquals("vip", subsOnly.getSkuDetails("vip").getSku());
        assertNull(subsOnly.getSkuDetails("gem100"));

        GalneniaBillingClient none = new GalneniaBillingClient("Billing");
        none.init(new String[0], new String[0]);
        assertEquals(List.of("onInit()"), heard());
        assertNull(none.getSkuDetails("vip"));
    }

    @Test
    public void unpaidFlowFailsAndUnknownSkuIsRefused()
    {
        GalneniaBillingClient billing = new GalneniaBillingClient("Billing");
        billing.init(INAPP, SUBS);
        heard();

        // An id with no loaded details returns false and sends nothing.
        assertFalse(billing.purchase("gem1000", "key", "account"));
        assertEquals(List.of(), heard());
        // True means the flow was launched; the cancelled payment arrives as onPurchaseFailure
        // with its response code.
        assertTrue(billing.purchase("gem100", "key", "account"));
        assertEquals(List.of("onPurchaseFailure(" + BillingClient.BillingResponseCode.USER_CANCELED + ")"), heard());
        assertNull(billing.getPurchase("gem100"));
    }

    @Test
    public void paidPurchaseIsOwnedAcknowledgedRestoredAndConsumedOnce()
    {
        BillingClient.setStoreTakesPayment(true);
        GalneniaBillingClient billing = new GalneniaBillingClient("Billing");
        billing.init(INAPP, SUBS);
        heard();

        assertTrue(billing.purchase("gem100", "key", "account"));
        assertEquals(List.of("onPurchase(gem100)"), heard());
        Purchase purchase = billing.getPurchase("gem100");
        assertEquals(List.of("gem100"), purchase.getSkus());

        billing.acknowledgePurchase(purchase);
        // Acknowledgement is reported through onConsume, with the listener's name as the argument.
        assertEquals(List.of("onConsume(onAcknowledgePurchaseResponse)"), heard());
        assertTrue(purchase.isAcknowledged());
        // An acknowledged purchase is not acknowledged again, so nothing is sent.
        billing.acknowledgePurchase(purchase);
        assertEquals(List.of(), heard());

        billing.refresh(INAPP, SUBS);
        // refresh sends onInit, then onPurchase for each purchase still owned.
        assertEquals(List.of("onInit()", "onPurchase(gem100)"), heard());
        assertEquals(purchase.getPurchaseToken(), billing.getPurchase("gem100").getPurchaseToken());

        billing.consume(purchase);
        assertEquals(List.of("onConsume(" + purchase.getPurchaseToken() + ")"), heard());
        // The store no longer owns the token, so a second consume fails.
        billing.consume(purchase);
        assertEquals(List.of("onConsumeFailure(" + purchase.getPurchaseToken() + ")"), heard());

        billing.refresh(INAPP, SUBS);
        assertEquals(List.of("onInit()"), heard());
        assertNull(billing.getPurchase("gem100"));

        // dispose drops the loaded product details.
        billing.dispose();
        assertNull(billing.getSkuDetails("gem100"));
    }
}
