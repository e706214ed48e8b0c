/*
 * Bridges Google Play Billing to a host engine: each result is sent as a named message, either to
 * a Unity GameObject through UnitySendMessage or, when no object name is set, to the matching
 * native method. init must run first; it creates the two maps and the BillingClient and connects,
 * and on success refresh loads in-app and then subscription SKU details into m_SkuMap, reports
 * onInit and calls queryPurchases to fill m_PurchaseMap with owned items. purchase launches the
 * Play flow only for a SKU already loaded, and its outcome arrives later in onPurchasesUpdated.
 * consume and acknowledgePurchase finish purchases, and both report through the onConsume and
 * onConsumeFailure messages.
 */
package com.galnenia.billing.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GalneniaBillingClient implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener
{

    private static final String TAG             = "GalneniaBillingClient";
    private static final String VERSION         = "4.2";
    /**
     * Defaults to true, so debugLog writes to Logcat until setDebugLoggingFlag(false) is called.
     */
    private boolean enableDebugLog              = true;
    /**
     * Null or empty selects the native callbacks in sendMessage; any other value is the Unity
     * GameObject that receives messages.
     */
    private String  unityObjectName             = "";

    /**
     * Each name is both the Unity method invoked on the GameObject and the switch key that picks
     * the native callback.
     */
    private static final String METHOD_INIT                 = "onInit";
    private static final String METHOD_INIT_FAILURE         = "onInitFailure";
    private static final String METHOD_REFRESH_FAILURE      = "onRefreshFailure";
    private static final String METHOD_REQUEST_FAILURE      = "onRequestFailure";
    private static final String METHOD_PURCHASE             = "onPurchase";
    private static final String METHOD_PURCHASE_FAILURE     = "onPurchaseFailure";
    private static final String METHOD_CONSUME              = "onConsume";
    private static final String METHOD_CONSUME_FAILURE      = "onConsumeFailure";

    private BillingClient m_billingClient;
    HashMap<String, SkuDetails> m_SkuMap;               // 商品情報マップ(SkuをKey、SkuDetailsをValue)
    HashMap<String, Purchase> m_PurchaseMap;                            // Purchase情報マップ(SkuをKey、Purchaseをvalue)
    /**
     * When null, UnityPlayer.currentActivity is used both to build the client and to launch the
     * billing flow; when set, purchase casts it to Activity, so it must be one.
     */
    Context m_UEmainActivity;

    public GalneniaBillingClient(String owner) {
        unityObjectName = owner;
    }

    private void sendMessage(String method, String value){
        // Null method or value drops the message with no trace, which is why success messages pass
        // "" instead of null.
        if(method == null || value == null) return;
        if(unityObjectName == null || unityObjectName.isEmpty()){
            // A method name matching no case is ignored.
            switch (method){
                case METHOD_INIT:
                    nativeonInit(value);
                    break;
                case METHOD_INIT_FAILURE:
                    nativeonInitFailure(value);
                    break;
                case METHOD_REFRESH_FAILURE:
                    nativeonRefreshFailure(value);
                    break;
                case METHOD_REQUEST_FAILURE:
                    nativeonRequestFailure(value);
                    break;
                case METHOD_PURCHASE:
                    nativeonPurchase(value);
                    break;
                case METHOD_PURCHASE_FAILURE:
                    nativeonPurchaseFailure(value);
                    break;
                case METHOD_CONSUME:
                    nativeonConsume(value);
                    break;
                case METHOD_CONSUME_FAILURE:
                    nativeonConsumeFailure(value);
                    break;
            }
        } else {
            UnityPlayer.UnitySendMessage(unityObjectName, method, value);
        }
    }

    private void debugLog(String str) {
        if (enableDebugLog) {
            Log.d(TAG, str);
        }
    }

    /**
     * Ends the Play connection and drops both maps; unityObjectName set to null sends any later
     * message to the native callbacks, and init must run again before refresh, purchase or
     * queryPurchases.
     */
    public void dispose() {
        if(m_billingClient != null){
            m_billingClient.endConnection();
            m_billingClient = null;
        }
        m_SkuMap.clear();
        m_SkuMap = null;
        m_PurchaseMap.clear();
        m_PurchaseMap = null;
        unityObjectName = null;
    }

    public void setDebugLoggingFlag(boolean enableDebugLog) {
        this.enableDebugLog = enableDebugLog;
    }

    /**
     * 初期化処理
     */
    public void init(final String[] inappItems, final String[] subsItems) {
        init(inappItems, subsItems, null);
    }

    /**
     * Each call builds fresh maps and a new client; startConnection is asynchronous, so this
     * returns before any callback and results come only as onInit or onInitFailure messages.
     */
    public void init(final String[] inappItems, final String[] subsItems, Context UEmainActivity) {
        Log.d(TAG, "init GalneniaBilling version: " + VERSION);
        m_SkuMap = new HashMap<String, SkuDetails>();
        m_PurchaseMap = new HashMap<String, Purchase>();
        m_UEmainActivity = UEmainActivity;

        if (m_UEmainActivity == null) {
            // The billing library requires enablePendingPurchases before build; this object
            // receives every purchase update as the listener.
            m_billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }
        else {
            m_billingClient = BillingClient.newBuilder(m_UEmainActivity)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }

        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                debugLog("onBillingSetupFinished "+"ResponseCode = " + billingResult.getResponseCode());
                // Only an OK setup goes on to refresh with the same SKU arrays; any other code is
                // sent as onInitFailure with its number as text.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    refresh(inappItems, subsItems);
                }
                else {
                    sendMessage(METHOD_INIT_FAILURE , String.valueOf(billingResult.getResponseCode()));
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                debugLog("onBillingServiceDisconnected");
                // A dropped service connection is reported as onInitFailure with the fixed text
                // "onBillingServiceDisconnected" instead of a numeric code.
                sendMessage(METHOD_INIT_FAILURE, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * 製品情報・権利情報再取得処理
     */
    public void refresh(final String[] inappItems, final String[] subsItems) {
        // Runs one of four chains: in-app then subscriptions, in-app only, subscriptions only, or
        // neither, which reports onInit at once; every path that succeeds ends in onInit followed
        // by queryPurchases.
        debugLog("refresh");

        // Both maps are emptied first, so getSkuDetails and getPurchase return null until the
        // asynchronous answers arrive.
        m_SkuMap.clear();
        m_PurchaseMap.clear();

        if (inappItems != null && inappItems.length>0) {
            debugLog("refresh querySkuDetails inapp item");
            final List<String> skuList = new ArrayList<String>(inappItems.length);
            for (String item: inappItems) {
                debugLog("refresh add inapp item = " + item);
                skuList.add(item);
            }

            String skuType = BillingClient.SkuType.INAPP;
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(skuType);
            m_billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            debugLog("refresh onSkuDetailsResponse "+"inapp item ResponseCode = " + billingResult.getResponseCode());

                            // A failed in-app query stops the chain, so subscriptions are never
                            // queried and only onInitFailure is sent.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                if (skuDetailsList != null) {
                                    for (SkuDetails skuItem : skuDetailsList) {
                                        debugLog("refresh onSkuDetailsResponse "+"inapp item m_SkuMap put " + skuItem.getSku());
                                        // SKUs unknown to Play are missing from the list and get
                                        // no key; both types share one map keyed by SKU string, so
                                        // a subscription with the same id replaces the in-app
                                        // entry.
                                        m_SkuMap.put(skuItem.getSku(), skuItem);
                                    }
                                }

                                if (subsItems != null && subsItems.length>0) {
                                    debugLog("refresh querySkuDetails subs item");
                                    final List<String> skuList = new ArrayList<String>(subsItems.length);
                                    for (String item: subsItems) {
                                        debugLog("refresh add subs item = " + item);
                                        skuList.add(item);
                                    }

                                    String skuType = BillingClient.SkuType.SUBS;
                                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                    params.setSkusList(skuList).setType(skuType);
                                    m_billingClient.querySkuDetailsAsync(params.build(),
                                            new SkuDetailsResponseListener() {
                                                @Override
                                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                                    debugLog("refresh onSkuDetailsResponse "+"subs item ResponseCode = " + billingResult.getResponseCode());

                                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                                        if (skuDetailsList != null) {
                                                            for (SkuDetails skuItem : skuDetailsList) {
                                                                debugLog("refresh onSkuDetailsResponse "+"subs item m_SkuMap put " + skuItem.getSku());
                                                                m_SkuMap.put(skuItem.getSku(), skuItem);
                                                            }
                                                        }

                                                        // onInit goes out before owned purchases are
                                                        // queried, so the host sees onInit first and the
                                                        // onPurchase messages for restored items afterward.
                                                        sendMessage(METHOD_INIT, "");
                                                        queryPurchases();                           // 権利情報の準備
                                                    }
                                                    else {
                                                        sendMessage(METHOD_INIT_FAILURE, String.valueOf(billingResult.getResponseCode()));
                                                    }
                                                }
                                            }
                                    );
                                }
                                else{
                                    sendMessage(METHOD_INIT, "");
                                    queryPurchases();                           // 権利情報の準備
                                }
                            }
                            else {
                                sendMessage(METHOD_INIT_FAILURE , String.valueOf(billingResult.getResponseCode()));
                            }
                        }
                    }
            );
        }
        else if (subsItems != null && subsItems.length>0) {
            // With no in-app items, only the subscription query runs, and its answer leads
            // directly to onInit.
            debugLog("refresh querySkuDetails subs item");
            if (subsItems != null && subsItems.length>0) {
                final List<String> skuList = new ArrayList<String>(subsItems.length);
                for (String item: subsItems) {
                    debugLog("refresh add subs item = " + item);
                    skuList.add(item);
                }

                String skuType = BillingClient.SkuType.SUBS;
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(skuType);
                m_billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                debugLog("refresh onSkuDetailsResponse subs "+"item ResponseCode = " + billingResult.getResponseCode());

                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                    if (skuDetailsList != null) {
                                        for (SkuDetails skuItem : skuDetailsList) {
                                            debugLog("refresh onSkuDetailsResponse "+"subs item m_SkuMap put " + skuItem.getSku());
                                            m_SkuMap.put(skuItem.getSku(), skuItem);
                                        }
                                    }

                                    sendMessage(METHOD_INIT, "");
                                    queryPurchases();                           // 権利情報の準備
                                }
                                else {
                                    sendMessage(METHOD_INIT_FAILURE, String.valueOf(billingResult.getResponseCode()));
                                }
                            }
                        }
                );
            }
        }
        else{
            sendMessage(METHOD_INIT, "");
            queryPurchases();                           // 権利情報の準備
        }
    }

    /**
     * 購入処理
     */
    public boolean purchase(String sku, String billingKey, String accountId) {
        // Returns true only when Play accepted the launch; the buyer's outcome comes later through
        // onPurchasesUpdated. A SKU not loaded by refresh, or a call before init, returns false.
        debugLog("purchase sku = " + sku);

        if(m_SkuMap != null) {
            SkuDetails skuDetails = m_SkuMap.get(sku);

            if(skuDetails != null) {
                debugLog("purchase get skuDetails = " + skuDetails.getSku());
                // The same accountId is passed as both the account id and the profile id.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(accountId)
                        .setObfuscatedProfileId(accountId)
                        .build();

                BillingResult responseCode;
                if(m_UEmainActivity == null){
                    responseCode = m_billingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
                }
                else{
                    responseCode = m_billingClient.launchBillingFlow((Activity) m_UEmainActivity, flowParams);
                }

                debugLog("purchase ResponseCode = " + responseCode.getResponseCode());
                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        debugLog("onPurchasesUpdated "+"ResponseCode = "+ billingResult.getResponseCode());

        // An OK result with a null list also goes to the failure branch, which then sends the OK
        // code itself as onPurchaseFailure.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                debugLog("onPurchasesUpdated "+"purchase state = "+ purchase.getPurchaseState());

                // 購入済みの場合
                if( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ){

                    // One Purchase can cover several SKUs; each gets its own map entry pointing to
                    // the same Purchase and its own onPurchase message, while pending purchases
                    // send nothing.
                    for (int n = 0; n < purchase.getSkus().size(); ++n) {
                        debugLog("onPurchasesUpdated "+"m_PurchaseMap put purchase = " + purchase.getSkus());
                        debugLog("onPurchasesUpdated "+"m_PurchaseMap put purchase = " + purchase.getOrderId());
                        debugLog("onPurchasesUpdated "+"send sku = " + purchase.getSkus().get(n));
                        m_PurchaseMap.put(purchase.getSkus().get(n), purchase);
                        sendMessage(METHOD_PURCHASE, purchase.getSkus().get(n));
                    }
                }
            }
        }
        else {
            sendMessage(METHOD_PURCHASE_FAILURE, String.valueOf(billingResult.getResponseCode()));
        }
    }

    /**
     * 権利情報の準備
     * （未Consume製品の復帰準備）
     */
    public void queryPurchases() {
        debugLog("queryPurchases");

        // The in-app and subscription queries run independently, and their answers may arrive in
        // either order, each reporting its own failure.
        m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                debugLog("queryPurchases ResponseCode = " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchases != null) {
                        debugLog("queryPurchases "+"purchases = " + purchases.size());
                        for (Purchase purchase : purchases) {
                            debugLog("onPurchasesUpdated "+"purchase state = "+ purchase.getPurchaseState());

                            // 購入済みの場合
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                                for (int n = 0; n < purchase.getSkus().size(); ++n) {
                                    debugLog("onPurchasesUpdated "+"m_PurchaseMap put purchase = " + purchase.getSkus());
                                    debugLog("onPurchasesUpdated "+"m_PurchaseMap put purchase = " + purchase.getOrderId());
                                    debugLog("onPurchasesUpdated "+"send sku = " + purchase.getSkus().get(n));
                                    // Entries are added without clearing, so the map holds only
                                    // current purchases when refresh has cleared it first; owned
                                    // items produce onPurchase again, just as new buys do.
                                    m_PurchaseMap.put(purchase.getSkus().get(n), purchase);
                                    sendMessage(METHOD_PURCHASE, purchase.getSkus().get(n));
                                }
                            }
                        }
                    }
                } else {
                    sendMessage(METHOD_PURCHASE_FAILURE, String.valueOf(billingResult.getResponseCode()));
                }
            }
        });

        m_billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                debugLog("queryPurchases ResponseCode = " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchases != null) {
                        debugLog("queryPurchases "+"purchases = " + purchases.size());
                        for (Purchase purchase : purchases) {
                            debugLog("onPurchasesUpdated "+"purchase state = "+ purchase.getPurchaseState());

                            // 購入済みの場合
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                                for (int n = 0; n < purchase.getSkus().size(); ++n) {
                                    debugLog("onPurchasesUpdated "+"m_PurchaseMap put purchase = " + purchase.getSkus());
                                    debugLog("onPurchasesUpdated "+"m_PurchaseMap put purchase = " + purchase.getOrderId());
                                    debugLog("onPurchasesUpdated "+"send sku = " + purchase.getSkus().get(n));
                                    m_PurchaseMap.put(purchase.getSkus().get(n), purchase);
                                    sendMessage(METHOD_PURCHASE, purchase.getSkus().get(n));
                                }
                            }
                        }
                    }
                } else {
                    sendMessage(METHOD_PURCHASE_FAILURE, String.valueOf(billingResult.getResponseCode()));
                }
            }
        });
    }

    /**
     * Consume処理
     */
    public void consume(Purchase purchase) {
        debugLog("consume getOrderId = " + purchase.getOrderId());
        debugLog("consume purchase state = " + purchase.getPurchaseState());

        // Consumption is keyed only by the purchase token.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // outToken is sent on both success and failure, so onConsumeFailure carries
                    // the token here and not a response code.
                    sendMessage( METHOD_CONSUME , outToken );
                }
                else{
                    sendMessage( METHOD_CONSUME_FAILURE , outToken );
                }
            }
        };

        m_billingClient.consumeAsync(consumeParams, listener);
    }

    public void acknowledgePurchase(Purchase purchase) {
        debugLog("acknowledgePurchase "+"getOrderId = " + purchase.getOrderId());
        debugLog("acknowledgePurchase "+"purchase state = " + purchase.getPurchaseState());

        // An already acknowledged purchase makes no request, so no message of any kind follows.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        debugLog("onAcknowledgePurchaseResponse ResponseCode = " + billingResult.getResponseCode());

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Acknowledgement success reuses the onConsume message with the fixed text
            // "onAcknowledgePurchaseResponse", which lets the host tell it apart from a consumed
            // token.
            sendMessage( METHOD_CONSUME , "onAcknowledgePurchaseResponse" );
        }
        else{
            // Unlike consume, failure here sends the numeric response code.
            sendMessage( METHOD_CONSUME_FAILURE , String.valueOf(billingResult.getResponseCode()) );
        }
    }


    /**
     * 権利情報を返す
     */
    public Purchase getPurchase(String productId) {
        debugLog("getPurchase sku = " + productId);

        // Null before init, after dispose, or when the SKU is not owned according to the latest
        // purchase data.
        if( m_PurchaseMap != null ){
            boolean containKey = m_PurchaseMap.containsKey(productId);
            if(containKey) {
                debugLog("getPurchase found sku = " + productId);
                return m_PurchaseMap.get(productId);
            }
        }
        return null;
    }

    /**
     * 商品情報を返す
     */
    public SkuDetails getSkuDetails(String productId) {
        debugLog("SkuDetails sku = " + productId);

        // Null before init, after dispose, or when Play returned no details for that SKU.
        if( m_SkuMap != null ){
            boolean containKey = m_SkuMap.containsKey(productId);
            if(containKey) {
                debugLog("SkuDetails found sku = " + productId);
                return m_SkuMap.get(productId);
            }
        }
        return null;
    }

    /**
     * Reached through sendMessage only when no Unity object name is set; the parameter carries the
     * message value, such as a SKU, a token or a response code.
     */
    public native void nativeonInit(String exception);
    public native void nativeonInitFailure(String exception);
    public native void nativeonRefreshFailure(String exception);
    public native void nativeonRequestFailure(String exception);
    public native void nativeonPurchase(String exception);
    public native void nativeonPurchaseFailure(String exception);
    public native void nativeonConsume(String exception);
    public native void nativeonConsumeFailure(String exception);
}
