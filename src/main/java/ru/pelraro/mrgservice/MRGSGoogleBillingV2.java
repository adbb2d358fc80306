/*
 * Connects to Google Play Billing through a single BillingClient. It loads product details,
 * launches purchase and subscription-change flows, and hands each completed purchase to a server
 * receipt check. When the server succeeds, the purchase is consumed or acknowledged. Requests made
 * while the client is not ready wait in a queue that is drained when setup finishes. Results reach
 * the delegate through a main-looper Handler keyed by message type. State shared across calls
 * includes the connection flags, a sku-keyed product map and a per-sku developer payload map saved
 * to an encoded file. init(context) must run first, because it builds the client, the payload map
 * and the handler that every other path uses.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.RewardLoadParams;
import com.android.billingclient.api.RewardResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSGoogleBillingV2 extends MRGSBilling implements PurchasesUpdatedListener {

    /**
     * Returned by getBillingName and put into every receipt request through setBilling.
     */
    static String NAME = "google";

    /**
     * MRGS product type strings. SUBS is mapped to BillingClient.SkuType.SUBS and every other
     * value to INAPP. After the server succeeds, CONS and REWARDED items are consumed and all
     * other types are acknowledged.
     */
    static String SUBS = "subs";
    static String NONCONS = "noncons";
    static String CONS = "cons";
    static String REWARDED = "rewarded";

    /**
     * Values stored in Message.arg1 so that the handler callback knows which delegate method to
     * call.
     */
    private static final int HANDLER_TYPE_LOAD_PRODUCTS = 1000;
    private static final int HANDLER_TYPE_PURCHASE_PENDING = 1001;
    private static final int HANDLER_TYPE_PURCHASE_COMPLETE = 1002;
    private static final int HANDLER_TYPE_PURCHASE_FAIL = 1003;

    /**
     * Lazily created singleton; the handler passes it to the delegate as the billing source.
     */
    private static MRGSGoogleBillingV2 self;

    /**
     * connecting blocks a second startConnection while one is in flight. connected holds the
     * outcome of the last setup and is cleared on disconnect.
     */
    private boolean connecting;
    private boolean connected;
    private boolean autoRestoreTransactions;
    /**
     * Volatile because it is set inside a UI-thread runnable and cleared on a background thread in
     * restoreTransaction.
     */
    private volatile boolean restoringState;

    private BillingClient billingClient;
    private MRGSBillingTransactions transactions;
    /**
     * Maps each sku to a JSON string holding the userId and developerPayload recorded when a flow
     * was started; the whole map is persisted on every change.
     */
    private MRGSMap developerPayload;
    private Optional<MRGSBillingDelegate> delegate =  Optional.empty();

    /**
     * Last sku a buy or change flow was started for. Cancel and error handlers use it when Google
     * returns no purchase list.
     */
    private Optional<String> currentSku = Optional.empty();

    /**
     * Filled only from SKU detail queries, so buy, change, reward and restore calls find nothing
     * until products have been loaded.
     */
    private final Map<String, MRGSGooglePurchaseItem> products = new ConcurrentHashMap<>();
    /**
     * Runnables waiting for a connection; proceedRequestQueue drains them after
     * onBillingSetupFinished.
     */
    private ConcurrentLinkedQueue<Runnable> googleRequestQueue = new ConcurrentLinkedQueue<>();
    private Handler handler;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized MRGSGoogleBillingV2 instance() {
        if (self == null) {
            self = new MRGSGoogleBillingV2();
        }

        return self;
    }

    /**
     * Runs a synchronous purchase query on a background thread. For each purchase whose sku
     * matches, it reports success immediately if the purchase is already acknowledged, or
     * otherwise after the acknowledgement call returns OK. If no purchase matches, no delegate
     * message is sent at all.
     */
    private void acknowladgeBoughtItemAsync(final String answer, final MRGSGooglePurchaseItem item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // The query type follows the item type, so a subscription is looked for among
                // subscriptions and anything else among in-app purchases.
                Purchase.PurchasesResult res = billingClient.queryPurchases(item.type.equals(SUBS) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
                if (res.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : res.getPurchasesList()) {
                        if (purchase.getSku().equals(item.sku)) {
                            if (purchase.isAcknowledged()) {
                                callDelegateSuccess(answer, item);
                            } else {
                                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            callDelegateSuccess(answer, item);
                                        } else {
                                            // Failures here pass sendLogOnly=false, so the pay log
                                            // is also sent to the server.
                                            requestFail("[MRGS] acknowladgeBoughtItemAsync error: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage(), item, false);
                                        }
                                    }
                                });
                            }
                        }
                    }
                } else {
                    requestFail("[MRGS] acknowladgeBoughtItemAsync get purchases error: " + res.getBillingResult().getDebugMessage(), item, false);
                }
            }
        });
    }

    /**
     * put replaces any earlier entry for the same sku, so reloading products refreshes the cached
     * details.
     */
    private void addProductInfo(MRGSGooglePurchaseItem item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.sku + "; item: " + item);
        products.put(item.sku, item);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Order of checks: null item, record the sku, activity, current user, save the payload, then
     * launch. The outcome of the launched flow arrives later in onPurchasesUpdated, not here.
     */
    private void buyItemInternal(final MRGSGooglePurchaseItem purchaseItem) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setBankBuyProductCalled();
        final Activity activity = MRGService.instance().getCurrentActivity();

        if (purchaseItem == null) {
            requestFail("[MRGS] BuyItem: purchase null", "", null);
            return;
        }
        // Set before the remaining checks so that a later cancel or error without a purchase list
        // can still name this sku.
        currentSku = Optional.of(purchaseItem.sku);

        if (activity == null) {
            requestFail("[MRGS] BuyItem: activity is null", purchaseItem, false);
            return;
        }

        // The payload record needs a userId, so purchases are refused until a user is known.
        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            requestFail("[MRGS] BuyItem: current user is unknown! Payment is not available!", purchaseItem, false);
            return;
        }

        // Stored before launching so that the userId at purchase time survives restarts.
        // sendRequestToServer later reads it for consumable and rewarded items.
        putDeveloperPayload(purchaseItem.sku, purchaseItem.developerPayload);

        // Runs on the UI thread now if billing is ready; otherwise it is queued and a connection
        // is started.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                MRGSMetrics.addMetric(-2, 1, 2, 2);
                // getSkuDetails is the detail object this item was built from in
                // SkuDetailsCollector.
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(purchaseItem.getSkuDetails()).build();
                BillingResult result = billingClient.launchBillingFlow(activity, params);
                // Only a failure to launch is reported here. A launched flow reports its result
                // through onPurchasesUpdated.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    requestFail("Can not start purchase flow: " + result.getResponseCode(), purchaseItem, false);
                }
            }
        });
    }

    /**
     * Puts the answer into the bundle under "answer" and the item into obj. The handler's
     * PURCHASE_COMPLETE case requires both before calling purchaseComplete on the delegate, on the
     * main thread. The pay log is cleared first.
     */
    private void callDelegateSuccess(String answer, MRGSGooglePurchaseItem item) {
            MRGSLog.function(true);
            Bundle bundle = new Bundle();
            bundle.putString("answer", answer);

            final Message message = new Message();
            message.arg1 = HANDLER_TYPE_PURCHASE_COMPLETE;
            message.obj = item;
            message.setData(bundle);

            MRGSPayLog.instance().clear();

            handler.sendMessage(message);
    }

    /**
     * Same steps as buyItemInternal, but setOldSku tells Google which owned sku the new one
     * replaces.
     */
    private void changeItemInternal(final MRGSGooglePurchaseItem newPurchase, final MRGSGooglePurchaseItem oldPurchase) {
        final Activity activity = MRGService.instance().getCurrentActivity();

        if (activity == null) {
            requestFail("[MRGS] changeItem: activity is null", newPurchase, false);
            return;
        }
        currentSku = Optional.of(newPurchase.sku);

        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            requestFail("[MRGS] changeItem: current user is unknown! Payment is not available!", newPurchase, false);
            return;
        }

        putDeveloperPayload(newPurchase.sku, newPurchase.developerPayload);

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(newPurchase.getSkuDetails()).setOldSku(oldPurchase.sku).build();
                BillingResult result = billingClient.launchBillingFlow(activity, params);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        // Clearing connected makes the next executeServiceRequest queue its work
                        // and call connectToService again.
                        connected = false;
                    }
                    requestFail("Can not start changeItem: " + result.getResponseCode(), newPurchase, false);
                }
            }
        });
    }

    /**
     * Starts at most one connection at a time. The queue is drained whether or not setup
     * succeeded, so queued requests run even after a failed setup.
     */
    private void connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected="+connected +" connecting="+connecting);

        if (!connected && !connecting) {
            connecting = true;
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    connecting = false;
                    // Only an OK setup result marks the client usable; isBillingAvailable also
                    // checks billingClient.isReady().
                    connected = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    if (!connected) {
                        MRGSLog.vp("MRGSGoogleBilling can not connect to billing service " + result.getDebugMessage());
                    }
                    proceedRequestQueue();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");
                    connecting = false;
                    connected = false;
                }
            });
        }
    }

    /**
     * Always queries INAPP, since CONS and REWARDED items are in-app products. Every purchase
     * whose sku matches is consumed, and each consume response sends its own success or failure to
     * the delegate.
     */
    private void consumeBuyedItemAsync(final String answer, final MRGSGooglePurchaseItem item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult res = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (res.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : res.getPurchasesList()) {
                        if (purchase.getSku().equals(item.sku)) {
                            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        callDelegateSuccess(answer, item);
                                    } else {
                                        requestFail("[MRGS] consumeBuyedItemAsync error: " + billingResult.getDebugMessage(), item, false);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    requestFail("[MRGS] consumeBuyedItemAsync get purchases error: " + res.getBillingResult().getDebugMessage(), item, false);
                }
            }
        });
    }

    /**
     * Either runs the request on the UI thread at once, or stores it and starts a connection.
     * Stored requests later run in insertion order.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.invokeInUiThread(runnable);
        } else {
            googleRequestQueue.add(runnable);
            connectToService();
        }
    }

    /**
     * Loads the persisted map on first use if it is still null. A null sku or an unknown sku
     * yields empty.
     */
    private Optional<String> getDeveloperPayload(String sku) {
        if (developerPayload == null) {
            Optional<MRGSMap> payload = loadSkuDeveloperPayload();
            developerPayload = payload.isPresent() ? payload.get() : new MRGSMap();
        }

        if (sku != null) {
            // The stored value is the JSON string written by putDeveloperPayload, not the caller's
            // raw payload.
            return Optional.ofNullable((String) developerPayload.get(sku));
        }
        return Optional.empty();
    }

    /**
     * Pulls the "developerPayload" field out of the stored JSON. If the string does not parse as a
     * map, the whole stored string is returned unchanged.
     */
    private Optional<String> getOriginalDeveloperPayload(String sku) {
        Optional<String> payload = getDeveloperPayload(sku);
        if (payload.isPresent()) {
            MRGSMap map = MRGSJson.mapWithString(payload.get());
            if (map != null) {
                payload = Optional.ofNullable((String) map.get("developerPayload"));
            }
        }
        return payload;
    }

    /**
     * Empty for a null sku or a sku not yet loaded into products.
     */
    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(String sku) {
        MRGSLog.function();
        MRGSGooglePurchaseItem item = null;

        if (sku != null && products.containsKey(sku)) {
            item = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }

        MRGSLog.d("getProductInfoInternal item is: " + item);
        return Optional.empty();
    }

    /**
     * Copies the caller's developerPayload onto the cached product object. Later lookups for the
     * same sku therefore see this payload too.
     */
    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();

        MRGSGooglePurchaseItem item = null;

        if (purchaseItem != null && purchaseItem.sku != null && products.containsKey(purchaseItem.sku)) {
            Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(purchaseItem.sku);
            if (itemOptional.isPresent()) {
                item = itemOptional.get();
                item.developerPayload = purchaseItem.developerPayload;
                return itemOptional;
            }
        }

        MRGSLog.d("getProductInfoInternal purchaseItem is: " + item);
        return Optional.empty();
    }

    /**
     * Prefers the token saved on the item by purchaseComplete. Otherwise it runs a synchronous
     * purchase query and takes the first matching sku, so it must not run on the main thread.
     * Empty if nothing matches or the query fails.
     */
    private Optional<String> getPurchaseToken(MRGSGooglePurchaseItem item) {
        String result = null;
        MRGSLog.v("getPurchaseToken for sku: " + item.sku + " and type: " + item.type);

        if (!MRGSStringUtils.isEmpty(item.purchaseToken)) {
            result = item.purchaseToken;
        } else {
            String bType = item.type.equals(SUBS) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
            Purchase.PurchasesResult res = billingClient.queryPurchases(bType);
            if (res.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : res.getPurchasesList()) {
                    if (purchase.getSku().equals(item.sku)) {
                        result = purchase.getPurchaseToken();
                        break;
                    }
                }
            } else {
                MRGSLog.error("getPurchaseToken: " + res.getBillingResult().getDebugMessage());
            }
        }

        return Optional.ofNullable(result);
    }

    /**
     * Three cases. Test skus get a new id on every call. A purchase without an orderId gets an md5
     * of sku, purchase time and token, which stays the same for the same purchase on repeated
     * restores. All others use the orderId.
     */
    private static String getTransactionId(String sku, Purchase purchase) {
        String transactionID;

        // Test SKUs get a unique id each time
        if ("android.test.purchased".equals(sku) || "android.test.reward".equals(sku)) {
            transactionID = MRGS.generateUniqueId() + MRGS.timeUnix();
        } else if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
            transactionID = MRGS.md5(purchase.getSku() + purchase.getPurchaseTime() + purchase.getPurchaseToken());
        } else {
            transactionID = purchase.getOrderId();
        }

        return transactionID;
    }

    /**
     * Returns the "userId" recorded in the stored JSON when the flow started. If the string does
     * not parse, the raw stored string is returned.
     */
    private Optional<String> getUserFromDeveloperPayload(String sku) {
        Optional<String> payload = getDeveloperPayload(sku);
        if (payload.isPresent()) {
            MRGSMap map = MRGSJson.mapWithString(payload.get());
            if (map != null) {
                payload = Optional.ofNullable((String) map.get("userId"));
            }
        }
        return payload;
    }

    /**
     * Each case returns true only when msg.obj and the bundle have the expected shape; otherwise
     * it breaks and returns false, and the delegate is not called.
     */
    private void initHandler() {

        Handler.Callback callback = new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.arg1) {
                    case HANDLER_TYPE_LOAD_PRODUCTS:
                        // A null obj comes from an empty product request. The delegate gets an
                        // empty list, and auto-restore is not started.
                        if (msg.obj == null) {
                            if(delegate.isPresent()) {
                                delegate.get().loadProductsDidFinished(self, new ArrayList<MRGSPurchaseItem>());
                            } else {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            return false;
                        }
                        if (msg.obj instanceof ArrayList) {
                            @SuppressWarnings("unchecked") ArrayList<MRGSPurchaseItem> productsList = (ArrayList<MRGSPurchaseItem>) msg.obj;
                            if(delegate.isPresent()) {
                                delegate.get().loadProductsDidFinished(self, productsList);
                            } else {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }

                            // Safe to restore here because addProductInfo filled products before
                            // this message was sent, and restoreTransaction does nothing while
                            // products is empty.
                            if (autoRestoreTransactions) {
                                restoreTransaction();
                            }
                            return true;
                        }
                        break;
                    // Sent by purchasePending; obj may be null when the sku was never loaded, in
                    // which case nothing reaches the delegate.
                    case HANDLER_TYPE_PURCHASE_PENDING:
                        if (msg.obj instanceof MRGSPurchaseItem) {
                            MRGSPurchaseItem purchase = (MRGSPurchaseItem) msg.obj;
                            if(delegate.isPresent()) {
                                delegate.get().purchaseIsPending(self, purchase);
                            } else {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            return true;
                        }
                        break;
                    case HANDLER_TYPE_PURCHASE_COMPLETE:
                        final Bundle bundleComplete = msg.getData();
                        if (msg.obj instanceof MRGSPurchaseItem && bundleComplete != null && bundleComplete.containsKey("answer")) {
                            MRGSPurchaseItem purchase = (MRGSPurchaseItem) msg.obj;
                            String answer = bundleComplete.getString("answer");
                            if(delegate.isPresent()) {
                                delegate.get().purchaseComplete(self, purchase, answer);
                            } else {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            return true;
                        }
                        break;
                    case HANDLER_TYPE_PURCHASE_FAIL:
                        final Bundle bundleFail = msg.getData();
                        // A null obj is accepted here because failures without a loaded item, such
                        // as unknown skus, still have to reach the delegate.
                        if ((msg.obj == null || msg.obj instanceof MRGSPurchaseItem) && bundleFail != null && bundleFail.containsKey("answer")) {
                            MRGSPurchaseItem purchase = (MRGSPurchaseItem) msg.obj;
                            String answer = bundleFail.getString("answer");
                            if(delegate.isPresent()) {
                                delegate.get().purchaseFail(self, purchase, answer);
                            } else {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            return true;
                        }
                        break;
                }

                return false;
            }
        };

        // The main looper means that every delegate callback runs on the UI thread, whichever
        // thread sent the message.
        handler = new Handler(Looper.getMainLooper(), callback);
    }

    /**
     * Both the local flag from setup and the client's own readiness must hold.
     */
    private boolean isBillingAvailable() {
        boolean available = connected && billingClient.isReady();
        MRGSLog.v("isBillingAvailable: " + available);
        return available;
    }

    /**
     * Reads the payload file, decodes it with the key from MRGSDefine and parses the JSON into a
     * map. A missing file or failed decode gives empty, and callers then start with a new map.
     */
    private Optional<MRGSMap> loadSkuDeveloperPayload() {
        MRGSLog.function();
        Optional<MRGSMap> result = Optional.empty();

        byte[] filedata = MRGSFileManager.readFile(getPayloadPath());

        if (filedata != null) {
            byte[] decoded = MRGS.decode(filedata, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());

            if (decoded != null) {
                result = Optional.ofNullable(MRGSJson.mapWithString(new String(decoded, Charset.forName("utf-8"))));
            } else {
                MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            }
        }

        return result;
    }

    private void logPurchase(String info, String prchData, String signature, String payload) {
        MRGSLog.vp("purchaseData = " + prchData);
        MRGSLog.vp("dataSignature = " + signature);
        MRGSLog.vp("purchaseInfo = " + info);
        MRGSLog.vp("payload = " + payload);
    }

    /**
     * PURCHASED goes to server verification, PENDING notifies the delegate, and UNSPECIFIED_STATE
     * becomes a failure. Any other state value falls through with no message.
     */
    private void proceedPurchase(Purchase purchase) {
        MRGSLog.function();
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                purchaseComplete(purchase);
                break;
            case Purchase.PurchaseState.PENDING:
                purchasePending(purchase);
                break;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                requestFail("proceedPurchase UNSPECIFIED_STATE", getProductInfo(purchase.getSku()), false);
                break;
        }
    }

    /**
     * The list is copied before the background loop so that the loop does not read the caller's
     * list.
     */
    private void proceedPurchasesAsync(final List<Purchase> purchases) {
        MRGSLog.function();
        final LinkedList<Purchase> list = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : list) {
                    proceedPurchase(purchase);
                }
            }
        });
    }

    /**
     * With a purchase list, each purchase gets its own failure message. Without one, currentSku
     * from the last started flow identifies the item.
     */
    private void proceedPurchasesError(Optional<List<Purchase>> mayBe, String errorCode) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + errorCode);
        if (mayBe.isPresent()) {
            final List<Purchase> purchases = mayBe.get();
            for (Purchase purchase : purchases) {
                requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + errorCode, getProductInfo(purchase.getSku()), false);
            }
        } else {
            requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + errorCode, getProductInfo(currentSku.orElse("")), false);
        }
    }

    /**
     * Drains the queue to the UI thread in insertion order.
     */
    private void proceedRequestQueue() {
        while (!googleRequestQueue.isEmpty()) {
            // Each runnable is posted separately to the UI thread, where it runs after this loop
            // returns.
            MRGSThreadUtil.invokeInUiThread(googleRequestQueue.poll());
        }
    }

    /**
     * The sku is looked up, logged and tracked, and the token is saved on the item. If the
     * transaction id was already recorded for the current user, success is reported without asking
     * the server. Otherwise the receipt is sent for verification. An unloaded sku ends in failure.
     */
    private void purchaseComplete(Purchase purchase) {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(purchase.getSku());
        String info = item.isPresent() ? item.get().rawPurchaseInfo : "";
        String prchData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        String payload = getOriginalDeveloperPayload(purchase.getSku()).orElse("");

        logPurchase(info, prchData, signature, payload);
        sendPurchaseToTracker(info, prchData, signature);

        if (item.isPresent()) {
            MRGSGooglePurchaseItem purchaseItem = item.get();
            purchaseItem.purchaseToken = purchase.getPurchaseToken();
            String transactionId = getTransactionId(purchaseItem.sku, purchase);

            // saveTransaction is only called in requestSuccess for non-consumable types. Only
            // those repeats, such as a restored subscription, skip the server here.
            if (transactions.isTransactionSent(transactionId, MRGSUsers.instance().getCurrentUserIdOptional().orElse(""))) {
                callDelegateSuccess("[MRGS] Item already bought", purchaseItem);
            } else {
                sendRequestToServer(purchase, purchaseItem, payload);
            }
        } else {
            requestFail("[MRGS] purchaseComplete. Ошибка при покупке item is null", purchase.getSku(), null);
        }
    }

    /**
     * No Bundle is attached; the handler's PENDING case only needs the item in obj.
     */
    private void purchasePending(Purchase purchase) {
        MRGSLog.function();
        final Message message = new Message();
        message.arg1 = HANDLER_TYPE_PURCHASE_PENDING;
        message.obj = getProductInfo(purchase.getSku());
        handler.sendMessage(message);
    }

    /**
     * Returns false and saves nothing when there is no current user or the sku is null. A null
     * payload is stored as an empty string, and the whole map is rewritten to the file on every
     * call.
     */
    private boolean putDeveloperPayload(String sku, String payload) {
        Optional<String> userId = MRGSUsers.instance().getCurrentUserIdOptional();

        if (!userId.isPresent()) {
            return false;
        }

        if (sku == null) {
            return false;
        }

        MRGSMap map = new MRGSMap();
        map.setObject("userId", userId.get());
        map.setObject("developerPayload", payload == null ? "" : payload);
        String str = map.asJsonString();

        // Entries are overwritten per sku, so only the latest flow's user and payload are kept for
        // a given product.
        developerPayload.put(sku, str);

        saveSkuDeveloperPayload(developerPayload);

        return true;
    }

    /**
     * sendLogOnly=true skips sending the pay log to the server and is used for user cancellations.
     * The delegate is told of the failure either way.
     */
    private void requestFail(String answer, final MRGSPurchaseItem purchase, boolean sendLogOnly) {
        MRGSLog.function(true);
        MRGSLog.error("Billing " + answer);
        MRGSPayLog.log("requestFail", "Answer from server " + answer, purchase);

        Bundle bundle = new Bundle();
        bundle.putString("answer", answer);

        if (!sendLogOnly) {
            MRGSPayLog.instance().sendToServer(answer);
        }

        final Message message = new Message();
        message.arg1 = HANDLER_TYPE_PURCHASE_FAIL;
        message.obj = purchase;
        message.setData(bundle);

        handler.sendMessage(message);
    }

    /**
     * CONS and REWARDED items are consumed so that they can be bought again. Other types are
     * marked as sent in the transaction store, then acknowledged.
     */
    private void requestSuccess(final String answer, final MRGSGooglePurchaseItem purchase) {
        MRGSLog.function(true);
        if (purchase == null) {
            return;
        }

        if (purchase.type.equals(CONS) || purchase.type.equals(REWARDED)) {
            consumeBuyedItemAsync(answer, purchase);
        } else {
            // Recording the transaction here is what lets purchaseComplete skip the server for the
            // same transaction later.
            transactions.saveTransaction(purchase.transactionId, MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
            acknowladgeBoughtItemAsync(answer, purchase);
        }
    }

    /**
     * Serialises the map to JSON, encodes it with the same key loadSkuDeveloperPayload uses and
     * overwrites the payload file.
     */
    private void saveSkuDeveloperPayload(MRGSMap payload) {
        if (payload == null) {
            return;
        }

        String jsonPayload = payload.asJsonString();
        byte[] encoded = MRGS.encode(jsonPayload.getBytes(Charset.forName("utf-8")), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        MRGSFileManager.writeFile(encoded, getPayloadPath());
    }

    private void sendPurchaseToTracker(String info, String prchData, String signature) {
        if (MRGSMyTracker.getInstance() != null && MRGSMyTracker.getInstance().isEnable()) {
            MRGSMyTracker.getInstance().trackPurchaseEvent(info, prchData, signature);
        }
    }

    /**
     * The receipt is built from signature and original JSON. The price comes from the detail
     * micros when they are usable; for example, 990000 micros times 0.000001 gives 0.99 in the
     * detail currency. Otherwise the item's price field is used. The request is buffered through
     * MRGSTransferManager.
     */
    private void sendRequestToServer(Purchase purchase, MRGSGooglePurchaseItem item, String payload) {
        String jsonReceipt = MRGSJson.stringWithMap(new MRGSMap().addObject("signature", purchase.getSignature()).addObject("data", purchase.getOriginalJson()));
        String param;

        // Stored on the item because requestSuccess later saves this id for non-consumable types.
        item.transactionId = getTransactionId(item.sku, purchase);
        item.resultCode = purchase.getPurchaseState();

        MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);
        request.setGooglePurchaseInfo(item.rawPurchaseInfo, purchase.getOriginalJson(), purchase.getSignature());

        if (item.getSkuDetails().getPriceAmountMicros() > 0 && !MRGSStringUtils.isEmpty(item.getSkuDetails().getPriceCurrencyCode())) {
            request.setPrice(item.getSkuDetails().getPriceAmountMicros() * 0.000001, item.getSkuDetails().getPriceCurrencyCode());
        } else {
            request.setPrice(item.price);
        }

        // Rewarded items always report a zero USD price, overriding whatever was set above.
        if (item.type.equals(REWARDED)) {
            request.setPrice(0.0, "USD");
        }

        request
                .setProductDescription(item.description)
                .setProductTitle(item.title)
                .setProductSku(item.sku)
                .setTransactionReceipt(jsonReceipt)
                .setTransactionId(item.transactionId)
                .setDeveloperPayload(payload)
                .setBilling(getBillingName());

        // Consumables use the userId saved when the flow started and fall back to the current
        // user. Other types always use the current user.
        if (item.type.equals(CONS) || item.type.equals(REWARDED)) {
            String sku = purchase.getSku();
            Optional<String> userId = getUserFromDeveloperPayload(sku);
            request.setUserId(userId.orElse(MRGSUsers.instance().getCurrentUserIdOptional().orElse("")));
        } else {
            request.setUserId(MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
        }

        // A purchase with no orderId is flagged as promo.
        if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
            request.setPromoFlag(true);
        }

        // Intro price follows the same micros-or-string rule as the main price, paired with the
        // regular price currency code.
        if (item.hasIntroductoryPrice()) {
            if (item.getSkuDetails().getIntroductoryPriceAmountMicros() > 0 && !MRGSStringUtils.isEmpty(item.getSkuDetails().getPriceCurrencyCode())) {
                request.addOfferPrice(item.getSkuDetails().getIntroductoryPriceAmountMicros() * 0.000001, item.getSkuDetails().getPriceCurrencyCode());
            } else {
                request.addOfferPrice(item.getSkuDetails().getIntroductoryPrice());
            }
        }

        request.setProductType(item.type);

        // The built string is only logged; the request object itself is what gets buffered.
        param = request.build();
        MRGSLog.vp("billing params2Send = " + param);

        MRGSTransferManager.addToSendingBuffer(request);
        MRGSLog.v("информация о товаре отправлена");
    }

    /**
     * Mirrors proceedPurchasesError, but passes sendLogOnly=true, so cancellations are not sent to
     * the server.
     */
    private void userCanceledPurchases(Optional<List<Purchase>> optional) {
        MRGSLog.function();

        if (optional.isPresent()) {
            final List<Purchase> purchases = optional.get();
            for (Purchase purchase : purchases) {
                requestFail("[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED", getProductInfo(purchase.getSku()), true);
            }
        } else {
            requestFail("[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED", getProductInfo(currentSku.orElse("")), true);
        }
    }

    @Override
    public void autoRestoreTransactions(boolean restore) {
        MRGSLog.v("autoRestoreTransactions is " + (restore ? "enabled" : "disabled"));
        autoRestoreTransactions = restore;
    }

    /**
     * All four buyItem variants reject skus missing from products with a failure that has no item
     * attached.
     */
    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);

        if (!item.isPresent()) {
            requestFail("MRGSGooglePurchaseItem is null", null, false);
            return;
        }

        buyItemInternal(item.get());
    }

    @Override
    public void buyItem(String sku, String purchaseInfo) {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);

        if (!item.isPresent()) {
            requestFail("MRGSGooglePurchaseItem is null", null, false);
            return;
        }

        MRGSGooglePurchaseItem productItem = item.get();
        productItem.sku = sku;

        buyItemInternal(productItem);
    }

    @Override
    public void buyItem(String sku, String purchaseInfo, String developerPayload) {
        MRGSLog.function();

        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);

        if (!item.isPresent()) {
            requestFail("MRGSGooglePurchaseItem is null", null, false);
            return;
        }

        MRGSGooglePurchaseItem productItem = item.get();
        productItem.sku = sku;
        productItem.developerPayload = developerPayload;

        buyItemInternal(productItem);
    }

    @Override
    public void buyItem(MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();

        // The lookup already copies the caller's payload onto the cached item; the next assignment
        // repeats it.
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(purchaseItem);

        if (!item.isPresent()) {
            requestFail("MRGSGooglePurchaseItem is null", null, false);
            return;
        }

        MRGSGooglePurchaseItem productItem = item.get();
        productItem.developerPayload = purchaseItem.developerPayload;

        buyItemInternal(productItem);
    }

    /**
     * Both skus must be loaded. Otherwise a failure is sent with no item, through the String-sku
     * requestFail overload.
     */
    @Override
    public void changeItem(String sku, String oldSku, String purchaseInfo) {
        MRGSLog.function();

        Optional<MRGSGooglePurchaseItem> purchase = getProductInfoInternal(sku);
        Optional<MRGSGooglePurchaseItem> oldPurchase = getProductInfoInternal(oldSku);

        if (purchase.isPresent() && oldPurchase.isPresent()) {
            final MRGSGooglePurchaseItem newPurchase = purchase.get();
            final MRGSGooglePurchaseItem oldPruchase = oldPurchase.get();
            newPurchase.sku = sku;
            oldPruchase.sku = oldSku;
            changeItemInternal(newPurchase, oldPruchase);
        } else {
            requestFail("[MRGS] changeItem: purchase null", "", null);
        }
    }

    /**
     * Only the new item's payload is replaced; the old item is used just for its sku.
     */
    @Override
    public void changeItem(String sku, String oldSku, String purchaseInfo, String developerPayload) {
        MRGSLog.function();

        Optional<MRGSGooglePurchaseItem> purchase = getProductInfoInternal(sku);
        Optional<MRGSGooglePurchaseItem> oldPurchase = getProductInfoInternal(oldSku);

        if (purchase.isPresent() && oldPurchase.isPresent()) {
            final MRGSGooglePurchaseItem newPurchase = purchase.get();
            final MRGSGooglePurchaseItem oldPruchase = oldPurchase.get();
            newPurchase.developerPayload = developerPayload;
            changeItemInternal(newPurchase, oldPruchase);
        } else {
            requestFail("[MRGS] changeItem: purchase null", "", null);
        }
    }

    @Override
    public void changeItem(MRGSPurchaseItem newPurchaseItem, MRGSPurchaseItem oldPurchaseItem) {
        MRGSLog.function();

        Optional<MRGSGooglePurchaseItem> purchase = getProductInfoInternal(newPurchaseItem);
        Optional<MRGSGooglePurchaseItem> oldPurchaseOpt = getProductInfoInternal(oldPurchaseItem);

        if (purchase.isPresent() && oldPurchaseOpt.isPresent()) {
            changeItemInternal(purchase.get(), oldPurchaseOpt.get());
        } else {
            requestFail("[MRGS] changeItem: purchase null", "", null);
        }
    }

    @Override
    public String getBillingName() {
        return NAME;
    }

    /**
     * The file sits in the MRGS pasteboard directory and is shared by load and save.
     */
    public String getPayloadPath() {
        return MRGSFileManager.getPastboardPath() + "developerPayload.dat";
    }

    /**
     * Null when the sku is unknown or null.
     */
    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);
        return item.orElse(null);
    }

    /**
     * Reduces each item to a (sku, type) pair. An empty or null list sends LOAD_PRODUCTS with no
     * obj, which gives the delegate an empty list.
     */
    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> purchaseItemsList) {
        MRGSLog.function();

        if (purchaseItemsList == null || purchaseItemsList.isEmpty()) {
            MRGSLog.error("getProductsInfoFromPurchaseInfo called with empty list");
            Message message = new Message();
            message.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
            handler.sendMessage(message);
            return;
        }

        ArrayList<Pair<String, String>> idList = new ArrayList<Pair<String, String>>(purchaseItemsList.size());
        for (MRGSPurchaseItem purchaseItem : purchaseItemsList) {
            idList.add(new Pair<String, String>(purchaseItem.sku, purchaseItem.type));
        }

        getProductsInfoWithTypes(idList);
    }

    /**
     * Waits for a connection if needed, then lets SkuDetailsCollector query in-app and
     * subscription skus one batch after the other.
     */
    @Override
    public void getProductsInfoWithTypes(final ArrayList<Pair<String, String>> idList) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setBankLoadProductsCalled();

        if (idList == null || idList.isEmpty()) {
            Message message = new Message();
            message.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
            handler.sendMessage(message);
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsCollector collector = new SkuDetailsCollector(idList, billingClient, new SkuDetailsCollector.MRGSSkuDetailsListener() {
                    @Override
                    public void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> details) {
                        // Products are stored before the message is sent, so the delegate and
                        // auto-restore can already look them up.
                        for (MRGSGooglePurchaseItem item : details) {
                            addProductInfo(item);
                        }
                        MRGSLog.v("onSkuDetailsResponse");
                        Message message = new Message();
                        message.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
                        message.obj = details;
                        handler.sendMessage(message);
                    }
                });
                collector.collect();
            }
        });
    }

    /**
     * Order matters: the client exists before connectToService, the payload map before any
     * putDeveloperPayload, and the handler before any message. enablePendingPurchases lets PENDING
     * purchases reach onPurchasesUpdated.
     */
    void init(Context context) {
        MRGSLog.v("MRGSGoogleBillingV2 init");
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        Optional<MRGSMap> payload = loadSkuDeveloperPayload();
        developerPayload = payload.isPresent() ? payload.get() : new MRGSMap();
        transactions = new MRGSBillingTransactions();
        initHandler();
        connectToService();
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        return isBillingAvailable();
    }

    /**
     * Fails at once through the listener when the sku is not loaded. Otherwise the raw Google
     * response code is passed on, after waiting for a connection if needed.
     */
    @Override
    public void loadRewardedSku(String sku, final BillingRewardListener listener) {
        MRGSLog.function();

        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);

        if(!item.isPresent()) {
            MRGSLog.error("loadRewardedSku item is null");
            listener.onRewardResponseError();
            return;
        }

        final MRGSGooglePurchaseItem rewardedItem = item.get();

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                RewardLoadParams.Builder builder = RewardLoadParams.newBuilder();
                builder.setSkuDetails(rewardedItem.getSkuDetails());
                billingClient.loadRewardedSku(builder.build(), new RewardResponseListener() {
                    @Override
                    public void onRewardResponse(BillingResult result) {
                        listener.onRewardResponse(result.getResponseCode());
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        MRGSLog.function();
    }

    /**
     * OK with a list starts processing. USER_CANCELED and every other code, including OK with a
     * null list, become failures for each listed purchase, or for currentSku when there is no
     * list.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
        MRGSLog.function();
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            proceedPurchasesAsync(purchases);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            MRGSMetrics.addMetric(-2, 1, 2, 12);
            userCanceledPurchases(Optional.ofNullable(purchases));
        } else {
            MRGSMetrics.addMetric(-2, 1, 2, 4);
            proceedPurchasesError(Optional.ofNullable(purchases), "" + result.getResponseCode());
        }
    }

    /**
     * Reconnects only if the client is neither connected nor connecting.
     */
    @Override
    public void onResume() {
        connectToService();
    }

    /**
     * The code is appended to the redeem URL as given. Nothing happens when no activity is
     * current.
     */
    @Override
    public void redeemPromoCode(String code){
        Activity activity = MRGService.instance().getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code="+code));
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * For a known sku that is not loaded, a blank MRGSPurchaseItem is sent so the delegate still
     * gets an object. An empty or null sku sends no item.
     */
    @Override
    void requestFail(String answer, String sku, MRGSMap map) {
        if (sku != null && sku.length() != 0) {
            Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(sku);
            requestFail(answer, itemOptional.isPresent() ? itemOptional.get() : new MRGSPurchaseItem(), false);
        } else {
            requestFail(answer, null, false);
        }
    }

    /**
     * When the sku is empty, it is recovered from the purchase info stored under
     * SENDING_PARAMS/GOOGLE_ITEM. A sku that is still unknown ends in failure.
     */
    @Override
    void requestSuccess(String answer, String sku, MRGSMap map) {
        MRGSLog.function(true);
        MRGSLog.v("MRGSGoogleBilling requestSuccess answer: " + answer);

        MRGSMap params = (MRGSMap) map.get("SENDING_PARAMS");

        if (MRGSStringUtils.isEmpty(sku) && params != null) {
            String purchaseInfo = (String) params.get("GOOGLE_ITEM");
            if (!MRGSStringUtils.isEmpty(purchaseInfo)) {
                sku = MRGSPurchaseItem.createWithPurchaseInfo(purchaseInfo).sku;
            }
        }

        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);

        if (item.isPresent()) {
            requestSuccess(answer, item.get());
        } else {
            requestFail("[MRGS] requestSuccess: purchase null", "", null);
        }
    }

    /**
     * Does nothing while products is empty. Once connected, a restore already running makes later
     * calls return. The background job queries INAPP then SUBS, and each purchase goes through
     * proceedPurchase like a fresh one.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setBankRestoreProductsCalled();

        if (products.size() > 0) {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    if (restoringState) {
                        return;
                    } else {
                        restoringState = true;
                        MRGSThreadUtil.invokeInBackground(new Runnable() {
                            @Override
                            public void run() {
                                LinkedList<Purchase> list = new LinkedList<>();
                                String[] types = new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS};
                                for (String type : types) {
                                    Purchase.PurchasesResult res = billingClient.queryPurchases(type);
                                    // A failed query for one type is logged, and purchases from
                                    // the other type are still processed.
                                    if (res.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        list.addAll(res.getPurchasesList());
                                    } else {
                                        MRGSLog.v("restoreTransaction: " + res.getBillingResult().getDebugMessage());
                                    }
                                }

                                if (list.isEmpty()) {
                                    MRGSLog.v("restoreTransaction list is empty");
                                } else {
                                    for (Purchase purchase : list) {
                                        proceedPurchase(purchase);
                                    }
                                }
                                // Cleared after every purchase has been handed on, so the next
                                // restore can start.
                                restoringState = false;
                            }
                        });
                    }
                }
            });
        } else {
            MRGSLog.v("restoreTransaction called but products list is empty");
        }
    }

    /**
     * Passing null clears the delegate; handler cases then only log.
     */
    @Override
    public void setDelegate(MRGSBillingDelegate billingDelegate) {
        MRGSLog.function();
        delegate = Optional.ofNullable(billingDelegate);
    }

    // Queries SKU details one product type after another and reports all results at once
    private static class SkuDetailsCollector implements SkuDetailsResponseListener {
        /**
         * Called once with every item collected across all batches.
         */
        public interface MRGSSkuDetailsListener {
            void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> details);
        }

        private BillingClient client;

        /**
         * Keeps the caller's MRGS type per sku. A repeated sku keeps the last type given.
         */
        private TreeMap<String, String> mrgsProductTypes = new TreeMap<>();

        /**
         * Pending queries as (Google sku type, sku list), taken one at a time by collect.
         */
        private Queue<MRGSPair<String, List<String>>> items = new LinkedList<>();
        private MRGSSkuDetailsListener listener;
        private ArrayList<MRGSGooglePurchaseItem> result;

        /**
         * SUBS entries go to the subscription batch and every other type to in-app. For example,
         * (a,cons), (b,subs), (c,rewarded) gives INAPP [a,c] queued first and SUBS [b] second. An
         * empty input queues nothing, so collect reports at once.
         */
        SkuDetailsCollector(ArrayList<Pair<String, String>> idList, BillingClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;
            this.result = new ArrayList<>(idList.size());
            ArrayList<String> subs = new ArrayList<>();
            ArrayList<String> inapps = new ArrayList<>();

            for (Pair<String, String> pair : idList) {
                mrgsProductTypes.put(pair.first, pair.second);
                if (SUBS.equals(pair.second)) {
                    subs.add(pair.first);
                } else {
                    inapps.add(pair.first);
                }
            }

            if (inapps.size() > 0) {
                items.add(new MRGSPair<>(BillingClient.SkuType.INAPP, inapps));
            }
            if (subs.size() > 0) {
                items.add(new MRGSPair<>(BillingClient.SkuType.SUBS, subs));
            }
        }

        /**
         * Google details do not carry the MRGS type, so it is looked up by sku and set on each
         * built item.
         */
        private void fillResult(List<SkuDetails> list) {
            for (SkuDetails details : list) {
                MRGSGooglePurchaseItem item = MRGSGooglePurchaseItem.fromGoogleDetails(details);
                item.type = mrgsProductTypes.get(details.getSku());
                result.add(item);
            }
        }

        /**
         * Runs one query at a time, in-app batch first and subscriptions second. Each
         * response calls collect() again, and the listener fires only once the queue is empty.
         */
        void collect() {
            MRGSPair<String, List<String>> next = items.poll();
            if (next != null) {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(next.second).setType(next.first);
                client.querySkuDetailsAsync(builder.build(), this);
            } else {
                listener.onSkuDetailsResponse(result);
            }
        }

        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
            // An error response is logged and the next batch is still queried, so the listener
            // gets the items collected from the other batches.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                fillResult(list);
            } else {
                MRGSLog.error("Error loading skuDetails. Response code: " + result.getResponseCode());
            }
            // Called after both outcomes; this is what moves on to the next batch or finally
            // notifies the listener.
            collect();
        }
    }
}
