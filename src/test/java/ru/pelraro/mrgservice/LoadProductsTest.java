/*
 * Checks what product queries hand to the delegate: requested types are kept, SKUs the store does
 * not answer are left out, purchase items and empty lists each give one load, and a connection
 * lost between the in-app and subscription queries still delivers the in-app products.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class LoadProductsTest extends BillingTestBase {

    @Test
    public void loadedProductsReachTheDelegateWithTheirTypes() {
        billing.getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(
                new Pair<>("gems", "cons"), new Pair<>("vip", "subs"), new Pair<>("unknown", "noncons"))));
        await(() -> loaded != null);

        // Three SKUs were asked for and two came back: "unknown" is absent, and "gems" keeps the
        // requested type "cons".
        assertEquals(2, loaded.size());
        assertEquals("gems cons $0.99", loaded.get(0).sku + " " + loaded.get(0).type + " " + loaded.get(0).price);
        assertEquals("vip subs", loaded.get(1).sku + " " + loaded.get(1).type);
        assertEquals("subs", billing.getProductInfo("vip").type);
    }

    @Test
    public void purchaseItemsLoadAndEmptyListsGiveEmptyResults() {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.sku = "chest";
        item.type = "rewarded";
        billing.getProductsInfoFromPurchaseInfo(new ArrayList<>(Arrays.asList(item)));
        await(() -> loaded != null);
        assertEquals("chest rewarded", loaded.get(0).sku + " " + loaded.get(0).type);

        billing.getProductsInfoFromPurchaseInfo(new ArrayList<MRGSPurchaseItem>());
        billing.getProductsInfoWithTypes(new ArrayList<Pair<String, String>>());
        awaitEvents(3);
        // Each of the three calls gives one event: one product, then zero for each empty list, so
        // empty input still reaches the delegate.
        assertEquals(Arrays.asList("loaded 1", "loaded 0", "loaded 0"), events);
    }

    @Test
    public void aFailedSubscriptionQueryStillDeliversTheInAppProducts() {
        billing.getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(new Pair<>("gems", "cons"), new Pair<>("vip", "subs"))));
        // the in-app query is made, and the connection drops before the subscription query
        shadowOf(Looper.getMainLooper()).runOneTask();
        // With the connection dropped, the stub answers the later subscription query with
        // SERVICE_DISCONNECTED, and the in-app result alone must arrive.
        BillingClient.dropConnection();
        await(() -> loaded != null);
        assertEquals("gems", loaded.get(0).sku);
        assertEquals(1, loaded.size());
    }
}
