/*
 * Wraps a Google Play SkuDetails as an MRGSPurchaseItem. fromGoogleDetails copies the sku, store
 * type, title, description and price text, keeps the store's JSON as rawPurchaseInfo, and holds on
 * to the details object for later calls.
 */
package ru.pelraro.mrgservice;

import com.android.billingclient.api.SkuDetails;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * A product of Google Play billing, with the store's details.
 */
public class MRGSGooglePurchaseItem extends MRGSPurchaseItem {
    public String purchaseToken;
    public String rawPurchaseInfo;

    private SkuDetails skuDetails;

    public static MRGSGooglePurchaseItem fromGoogleDetails(SkuDetails details) {
        MRGSGooglePurchaseItem item = new MRGSGooglePurchaseItem();
        item.skuDetails = details;
        item.sku = details.getSku();
        item.type = details.getType();
        item.title = details.getTitle();
        item.description = details.getDescription();
        item.price = details.getPrice();
        item.rawPurchaseInfo = details.getOriginalJson();
        return item;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public boolean hasIntroductoryPrice() {
        // Needs an item built by fromGoogleDetails, because an item from the plain constructor has
        // a null skuDetails and throws NullPointerException here.
        return !MRGSStringUtils.isEmpty(skuDetails.getIntroductoryPrice());
    }
}
