/*
 * Stand-in for the SDK's tracker module, an analytics service that is not served here: it only
 * logs the purchase events that the billing hands it.
 */
package ru.pelraro.mrgservice;

public class MRGSMyTracker {
    private static final MRGSMyTracker self = new MRGSMyTracker();

    public static MRGSMyTracker getInstance() {
        return self;
    }

    public boolean isEnable() {
        return true;
    }

    public void trackPurchaseEvent(String purchaseInfo, String purchaseData, String signature) {
        MRGSLog.v("MRGSMyTracker purchase event: " + purchaseData);
    }
}
