/*
 * Declares the billing operations a game calls: loading products, buying, changing one item for
 * another, restoring, rewarded skus and promo codes. It also declares the package-private
 * requestSuccess and requestFail, through which receipt-check answers come back. Results reach the
 * game through the MRGSBillingDelegate given to setDelegate, while loadRewardedSku answers through
 * its own BillingRewardListener.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

/**
 * What a game calls on a billing backend.
 */
public abstract class MRGSBilling {

    /**
     * Receives the outcome of loadRewardedSku: either a store response code or an error with no
     * code, as the tests expect for a known and an unknown sku.
     */
    public interface BillingRewardListener {
        void onRewardResponse(int responseCode);

        void onRewardResponseError();
    }

    public abstract void autoRestoreTransactions(boolean restore);

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String purchaseInfo);

    public abstract void buyItem(String sku, String purchaseInfo, String developerPayload);

    public abstract void buyItem(MRGSPurchaseItem purchaseItem);

    public abstract void changeItem(String sku, String oldSku, String purchaseInfo);

    public abstract void changeItem(String sku, String oldSku, String purchaseInfo, String developerPayload);

    public abstract void changeItem(MRGSPurchaseItem newPurchaseItem, MRGSPurchaseItem oldPurchaseItem);

    public abstract String getBillingName();

    public abstract MRGSPurchaseItem getProductInfo(String sku);

    public abstract void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> purchaseItemsList);

    public abstract void getProductsInfoWithTypes(ArrayList<Pair<String, String>> idList);

    public abstract boolean isBillingAvailable(Context context);

    public abstract void loadRewardedSku(String sku, BillingRewardListener listener);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void redeemPromoCode(String code);

    /**
     * The server refused a receipt check, or could not be reached.
     */
    abstract void requestFail(String answer, String sku, MRGSMap map);

    /**
     * The server accepted a receipt check.
     */
    abstract void requestSuccess(String answer, String sku, MRGSMap map);

    public abstract void restoreTransaction();

    /**
     * The delegate set here gets the load, pending, complete and fail results.
     */
    public abstract void setDelegate(MRGSBillingDelegate billingDelegate);
}
