/*
 * Runs purchases end to end through the stub store and the test server: each buy form, pending,
 * canceled and refused flows, bad input, subscription changes, a payload kept across a restart,
 * and how the type sets price and consumption. Results are read from the delegate's event strings,
 * from receipts() in send order and from the stub's owned purchases.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgsserver.MRGSServer;

public class PurchaseTest extends BillingTestBase {

    /**
     * Failure text expected for a flow the stub ends as USER_CANCELED, which it does whenever no
     * setPaidState call was made.
     */
    static final String CANCELED = "[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED";

    /**
     * Renders the stub's owned purchases as SKUs with "+ack" on acknowledged ones, e.g.
     * "[sword+ack, vip+ack]"; a consumed purchase no longer appears.
     */
    String owned() {
        List<String> owned = new ArrayList<>();
        for (Purchase purchase : BillingClient.getOwnedPurchases()) {
            owned.add(purchase.getSku() + (purchase.isAcknowledged() ? "+ack" : ""));
        }
        return owned.toString();
    }

    /**
     * Waits for event+1 events and expects the one at that index to complete the SKU with the
     * newest receipt's transaction ID, so call it before the next buy sends another receipt.
     */
    void assertCompleted(int event, String sku) {
        awaitEvents(event + 1);
        assertEquals("complete " + sku + " {\"status\":\"ok\",\"transaction_id\":"
                + JSONObject.quote(receipts().get(receipts().size() - 1).optString("transaction_id")) + "}", events.get(event));
    }

    @Test
    public void eachBuyFormCompletesThroughTheServer() {
        BillingClient.setPaidState(Purchase.PurchaseState.PURCHASED);
        load();
        events.clear();

        billing.buyItem("gems");
        assertCompleted(0, "gems");
        billing.buyItem("sword", "info");
        assertCompleted(1, "sword");
        billing.buyItem("gems", "info", "payload1");
        assertCompleted(2, "gems");
        MRGSPurchaseItem vip = new MRGSPurchaseItem();
        vip.sku = "vip";
        vip.developerPayload = "payload2";
        billing.buyItem(vip);
        assertCompleted(3, "vip");

        // gems was bought twice, which the stub allows only because the first was consumed (an
        // owned SKU gives ITEM_ALREADY_OWNED); sword and vip stay owned and acknowledged.
        assertEquals("[sword+ack, vip+ack]", owned());
        assertEquals(4, receipts().size());
        assertEquals("payload1", receipts().get(2).optString("developer_payload"));
        // The item form carries its payload, and the receipt names the current user, user1.
        assertEquals("payload2 user1", receipts().get(3).optString("developer_payload") + " " + receipts().get(3).optString("user_id"));
    }

    @Test
    public void pendingPurchaseIsReportedAndNotSent() throws Exception {
        BillingClient.setPaidState(Purchase.PurchaseState.PENDING);
        load();
        billing.buyItem("gems");
        awaitEvents(2);
        flush();
        // The pending state is reported and nothing follows: no completion event and no receipt.
        assertEquals(Arrays.asList("loaded 6", "pending gems"), events);
        assertEquals(0, receipts().size());
    }

    @Test
    public void canceledFlowFailsWithoutSendingThePayLog() throws Exception {
        load();
        billing.buyItem("gems");
        awaitEvents(2);
        flush();
        assertEquals("fail gems " + CANCELED, events.get(1));
        // A canceled flow fails with the store's text, and no payLog request reaches the server.
        assertEquals(0, server.getRequests("payLog").size());
    }

    @Test
    public void refusedReceiptFailsAndSendsThePayLog() throws Exception {
        BillingClient.setPaidState(Purchase.PurchaseState.PURCHASED);
        load();
        billing.buyItem("sword");
        awaitEvents(2);

        // another user of the device restores the purchase: its transaction was checked before
        MRGSUsers.instance().setCurrentUserId("user2");
        billing.restoreTransaction();
        awaitEvents(3);
        // The server refuses a transaction it checked for user1; that text is both the fail event
        // and the payLog answer.
        String refusal = "transaction " + receipts().get(0).optString("transaction_id") + " was checked before";
        assertEquals("fail sword " + refusal, events.get(2));
        flush();
        assertEquals(refusal, server.getRequests("payLog").get(0).getJSONObject("params").getString("answer"));
    }

    @Test
    public void unknownSkuAndMissingUserFail() {
        load();
        billing.buyItem("nothing");
        MRGSUsers.instance().setCurrentUserId(null);
        billing.buyItem("gems");
        awaitEvents(3);
        // The unknown SKU fails with a null SKU, and with no current user even gems fails.
        assertEquals(Arrays.asList("loaded 6", "fail null MRGSGooglePurchaseItem is null",
                "fail gems [MRGS] BuyItem: current user is unknown! Payment is not available!"), events);
    }

    @Test
    public void changeItemReplacesTheOwnedSubscription() {
        BillingClient.setPaidState(Purchase.PurchaseState.PURCHASED);
        load();
        events.clear();
        billing.buyItem("vip");
        assertCompleted(0, "vip");

        // The new SKU comes first and the owned one second; the stub drops the old purchase, so
        // vip_gold alone remains.
        billing.changeItem("vip_gold", "vip", "info");
        assertCompleted(1, "vip_gold");
        assertEquals("[vip_gold+ack]", owned());
        billing.changeItem("vip", "vip_gold", "info", "payload3");
        assertCompleted(2, "vip");
        assertEquals("payload3", receipts().get(2).optString("developer_payload"));
        billing.changeItem(billing.getProductInfo("vip_gold"), billing.getProductInfo("vip"));
        assertCompleted(3, "vip_gold");
        assertEquals("[vip_gold+ack]", owned());

        // the old SKU is named: a change from one that is not owned is refused by the store
        billing.changeItem("vip", "sword", "info");
        // sword is not owned here, so the stub refuses the flow with ITEM_NOT_OWNED and the fifth
        // event is a launch failure.
        awaitEvents(5);
        assertEquals("fail vip Can not start changeItem: " + BillingClient.BillingResponseCode.ITEM_NOT_OWNED, events.get(4));
    }

    @Test
    public void developerPayloadIsSavedAndReadBackAfterARestart() throws Exception {
        MRGSServer unreachable = MRGSServer.start();
        unreachable.stop();
        // A server that was stopped gives an address with no answer, so sending the receipt fails
        // and the paid gems stays owned.
        start(unreachable.getAddress(), "user1");
        BillingClient.setPaidState(Purchase.PurchaseState.PURCHASED);
        load();
        billing.buyItem("gems", "info", "payload4");
        await(() -> events.get(events.size() - 1).startsWith("fail gems"));

        byte[] saved = Files.readAllBytes(new File(billing.getPayloadPath()).toPath());
        // The payload must be stored, yet not as plain UTF-8 text.
        assertFalse(new String(saved, "utf-8").contains("payload4"));

        // After a restart with a reachable server and user2, restoreTransaction completes the
        // owned gems with the payload and user saved at purchase.
        start(server.getAddress(), "user2");
        load();
        billing.restoreTransaction();
        await(() -> events.get(events.size() - 1).startsWith("complete gems"));
        assertEquals("payload4 user1", receipts().get(0).optString("developer_payload") + " " + receipts().get(0).optString("user_id"));
        assertEquals("[]", owned());
    }

    @Test
    public void priceAndConsumptionFollowTheType() {
        BillingClient.setPaidState(Purchase.PurchaseState.PURCHASED);
        load();
        events.clear();
        billing.buyItem("gems");
        assertCompleted(0, "gems");
        billing.buyItem("shield");
        assertCompleted(1, "shield");
        billing.buyItem("chest");
        assertCompleted(2, "chest");

        List<String> prices = new ArrayList<>();
        for (JSONObject receipt : receipts()) {
            prices.add(receipt.opt("price") + " " + receipt.optString("currency"));
        }
        assertEquals(Arrays.asList("0.99 USD", "1,99 € ", "0 USD"), prices);
        // Of the three, only shield stays owned and acknowledged, so gems and chest were consumed.
        assertEquals("[shield+ack]", owned());
    }
}
