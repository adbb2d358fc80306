/*
 * Stand-in for Google Play billing's client, which the registries here do not serve. The Play
 * store is played by state that every client shares, as a device's store is. It answers unpaid:
 * a billing flow ends as USER_CANCELED unless a test's own call to setPaidState has set it to pay.
 * Only a test's own calls fill the catalogue (addProduct) or drop the connection (dropConnection).
 * Paid flows become owned purchases, which queryPurchases, consumeAsync and acknowledgePurchase
 * work on. Callbacks come on the main thread, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /**
     * Only some of the library's response codes are here, with the library's values; others, such
     * as ERROR, are absent.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, SkuDetails> catalogue = new ConcurrentHashMap<>();
    private static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    private static final List<BillingClient> connectedClients = new CopyOnWriteArrayList<>();
    private static volatile int paidState = Purchase.PurchaseState.UNSPECIFIED_STATE;

    private final PurchasesUpdatedListener listener;
    private volatile BillingClientStateListener stateListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the library's client uses it to connect to the Play
     * store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * A no-op here; the library's call turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** A test's call: puts a product in the store's catalogue. */
    public static void addProduct(SkuDetails details) {
        catalogue.put(details.getSku(), details);
    }

    /** A test's call: flows end paid, in this purchase state (PURCHASED or PENDING). */
    public static void setPaidState(int purchaseState) {
        paidState = purchaseState;
    }

    /** A test's call: every connected client loses its connection to the store. */
    public static void dropConnection() {
        for (BillingClient client : connectedClients) {
            final BillingClientStateListener stateListener = client.stateListener;
            client.stateListener = null;
            connectedClients.remove(client);
            post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onBillingServiceDisconnected();
                }
            });
        }
    }

    /** A test's call: an empty, unpaid store with no connection. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        connectedClients.clear();
        paidState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    /** A test's call: what the user owns. */
    public static List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static Purchase findOwned(String sku, String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Setup always finishes with OK here, while the library's setup can report failures such as
     * BILLING_UNAVAILABLE.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        this.stateListener = stateListener;
        connectedClients.add(this);
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return stateListener != null;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            SkuDetails details = catalogue.get(sku);
            if (details != null && details.getType().equals(params.type)) {
                found.add(details);
            }
        }
        final int code = isReady() ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(code), found);
            }
        });
    }

    /**
     * A flow with an old SKU replaces that owned purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen is shown, unlike the library, which opens
        // the store's purchase dialog.
        String sku = params.skuDetails.getSku();
        Purchase old = params.oldSku == null ? null : findOwned(params.oldSku, null);
        if (!isReady()) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        } else if (!catalogue.containsKey(sku)) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        } else if (findOwned(sku, null) != null) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        } else if (params.oldSku != null && old == null) {
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED);
        }

        final BillingResult result;
        final List<Purchase> purchases;
        if (paidState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED);
            purchases = null;
        } else {
            owned.remove(old);
            Purchase purchase = new Purchase(sku, paidState);
            owned.add(purchase);
            result = new BillingResult(BillingResponseCode.OK);
            purchases = Collections.singletonList(purchase);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (catalogue.get(purchase.getSku()).getType().equals(skuType)) {
                result.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), result);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = findOwned(null, params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        final int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(code));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final int code = owned.remove(findOwned(null, params.purchaseToken)) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
            }
        });
    }

    public void loadRewardedSku(RewardLoadParams params, final RewardResponseListener listener) {
        final int code = isReady() && catalogue.containsKey(params.skuDetails.getSku()) ? BillingResponseCode.OK : BillingResponseCode.ITEM_UNAVAILABLE;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardResponse(new BillingResult(code));
            }
        });
    }
}
