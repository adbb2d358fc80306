package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * Implemented by the game; every call comes on the UI thread.
 */
public interface MRGSBillingDelegate {
    void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items);

    void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item);

    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer);

    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer);
}
