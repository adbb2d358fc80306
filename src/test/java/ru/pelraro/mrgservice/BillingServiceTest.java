/*
 * Drives the Google billing through its public MRGSBilling calls and checks what reaches the
 * game's delegate, recorded as strings in events, and what reaches the local server. The scenarios
 * cover restoring purchases made outside the app, pending purchases, auto-restore after a load,
 * rewarded skus, promo codes, reconnection after a dropped store connection, and the version
 * fields sent with each request. Background work and the main looper are stepped with the base
 * class's flush and await.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingServiceTest extends BillingTestBase {

    /**
     * Expected as the answer when a restore meets a purchase that was already reported.
     */
    static final String ALREADY_BOUGHT = "[MRGS] Item already bought";

    /**
     * Delegate calls for several purchases can come in any order, so assertions use a sorted copy,
     * where "complete sword" sorts before "complete vip".
     */
    List<String> sortedEvents() {
        List<String> sorted = new ArrayList<>(events);
        Collections.sort(sorted);
        return sorted;
    }

    @Test
    public void restoreSendsEachOwnedPurchaseOnce() throws Exception {
        BillingClient.setPaidState(Purchase.PurchaseState.PURCHASED);
        ownOutsideTheApp(1);
        ownOutsideTheApp(4);
        billing.restoreTransaction();
        flush();
        // Before any product load, the restore must report nothing to the delegate.
        assertEquals(0, events.size());

        load();
        events.clear();
        billing.restoreTransaction();
        awaitEvents(2);
        // After the load, one receipt is expected for each owned product: CATALOGUE rows 1 and 4,
        // which are sword and vip.
        assertEquals(2, receipts().size());
        assertTrue(sortedEvents().get(0).startsWith("complete sword {\"status\":\"ok\""));
        assertTrue(sortedEvents().get(1).startsWith("complete vip {\"status\":\"ok\""));

        events.clear();
        billing.restoreTransaction();
        awaitEvents(2);
        // A repeated restore must not send the receipts again and answers with ALREADY_BOUGHT
        // instead.
        assertEquals(Arrays.asList("complete sword " + ALREADY_BOUGHT, "complete vip " + ALREADY_BOUGHT), sortedEvents());

        // The same user after a new launch with the same app files must still see both purchases
        // as reported, and the server's receipt count stays at 2.
        start(server.getAddress(), "user1");
        load();
        events.clear();
        billing.restoreTransaction();
        awaitEvents(2);
        flush();
        assertEquals(Arrays.asList("complete sword " + ALREADY_BOUGHT, "complete vip " + ALREADY_BOUGHT), sortedEvents());
        assertEquals(2, receipts().size());
    }

    @Test
    public void restoreOfAPendingSkuThatIsNotLoadedLetsTheNextRestoreRun() throws Exception {
        BillingClient.setPaidState(Purchase.PurchaseState.PENDING);
        ownOutsideTheApp(1);
        // Loads only gems, so sword is not among the loaded products when the first restore runs.
        billing.getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(new Pair<>("gems", "cons"))));
        await(() -> loaded != null);
        billing.restoreTransaction();
        // the restore goes to the background by way of the UI thread, so one flush for each
        flush();
        flush();

        load();
        billing.restoreTransaction();
        awaitEvents(3);
        flush();
        flush();
        // The first restore gives no event for sword, and after the full load ("loaded 6") the
        // next restore reports it pending.
        assertEquals(Arrays.asList("loaded 1", "loaded 6", "pending sword"), events);
    }

    @Test
    public void autoRestoreRunsAfterALoadThatDeliveredProducts() throws Exception {
        BillingClient.setPaidState(Purchase.PurchaseState.PURCHASED);
        ownOutsideTheApp(1);
        billing.autoRestoreTransactions(true);
        // An empty id list still finishes with "loaded 0", and that load must not trigger a
        // restore.
        billing.getProductsInfoWithTypes(new ArrayList<Pair<String, String>>());
        awaitEvents(1);
        flush();
        assertEquals(Arrays.asList("loaded 0"), events);

        load();
        // The full load delivers all six products, so auto-restore follows and the third event
        // completes sword.
        awaitEvents(3);
        assertTrue(events.get(2).startsWith("complete sword {\"status\":\"ok\""));
    }

    @Test
    public void rewardedSkuGetsTheStoreResponse() {
        load();
        final List<String> responses = new ArrayList<>();
        MRGSBilling.BillingRewardListener listener = new MRGSBilling.BillingRewardListener() {
            @Override
            public void onRewardResponse(int responseCode) {
                responses.add("response " + responseCode);
            }

            @Override
            public void onRewardResponseError() {
                responses.add("error");
            }
        };
        billing.loadRewardedSku("chest", listener);
        billing.loadRewardedSku("nothing", listener);
        await(() -> responses.size() == 2);
        // chest is a rewarded row of CATALOGUE and nothing is not in it; the expected list puts
        // the error first.
        assertEquals(Arrays.asList("error", "response " + BillingClient.BillingResponseCode.OK), responses);
    }

    @Test
    public void promoCodeOpensTheRedeemPage() {
        billing.redeemPromoCode("CODE1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The code must travel as the "code" query parameter of an ACTION_VIEW intent.
        assertEquals("CODE1", intent.getData().getQueryParameter("code"));
    }

    @Test
    public void droppedConnectionReconnectsAndRunsQueuedRequestsOnce() throws Exception {
        assertTrue(billing.isBillingAvailable(activity));
        BillingClient.dropConnection();
        shadowOf(Looper.getMainLooper()).idle();
        // While the connection is down, billing reports itself unavailable until onResume
        // reconnects.
        assertFalse(billing.isBillingAvailable(activity));
        billing.onResume();
        await(() -> billing.isBillingAvailable(activity));

        BillingClient.dropConnection();
        shadowOf(Looper.getMainLooper()).idle();
        // A load made right after a drop must still finish, and after another drop and onResume
        // the delegate must have seen exactly one "loaded 6", so the load did not run twice.
        load();
        BillingClient.dropConnection();
        shadowOf(Looper.getMainLooper()).idle();
        billing.onResume();
        await(() -> billing.isBillingAvailable(activity));
        flush();
        assertEquals(Arrays.asList("loaded 6"), events);
    }

    @Test
    public void nameAndVersionTravelWithTheRequests() throws Exception {
        assertEquals("google", billing.getBillingName());
        // An sku outside the catalogue ends in one delegate event and a payLog request, whose
        // version fields are then checked.
        billing.buyItem("nothing");
        awaitEvents(1);
        flush();
        JSONObject request = server.getRequests("payLog").get(0);
        assertEquals("3.8.117 10921 1.0", request.getString("framework_version") + " "
                + request.getString("framework_build") + " " + request.getString("protocol_version"));
    }
}
