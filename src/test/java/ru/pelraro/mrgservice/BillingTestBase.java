/*
 * Shared setup for the billing tests. Each test gets a BillingClient catalogue built from
 * CATALOGUE, a local MRGSServer, a Robolectric activity and an SDK started for user1. The delegate
 * appends one string per callback to events, which the tests compare against. Helpers wait by
 * polling while idling the main looper, drain the SDK's background thread, buy products outside
 * the app and read the receipt params the server received.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.pelraro.mrgsserver.MRGSServer;

/**
 * A game's side of the tests: its activity, its delegate, the stand-ins of stubs/ and the start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestBase {
    /**
     * Tests pick rows by index, so 1 is sword and 4 is vip. Micros are millionths of the currency
     * unit, so 990000 is 0.99, and shield has 0 micros and an empty currency next to its price
     * text.
     */
    static final String[][] CATALOGUE = {
            // sku, store type, MRGS type, price, micros, currency
            {"gems", "inapp", "cons", "$0.99", "990000", "USD"},
            {"sword", "inapp", "noncons", "$4.99", "4990000", "USD"},
            {"shield", "inapp", "noncons", "1,99 €", "0", ""},
            {"chest", "inapp", "rewarded", "$1.99", "1990000", "USD"},
            {"vip", "subs", "subs", "$2.99", "2990000", "USD"},
            {"vip_gold", "subs", "subs", "$5.99", "5990000", "USD"},
    };

    /**
     * Tests clear this between phases, because awaitEvents only counts entries and would otherwise
     * count events from earlier phases.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Set by loadProductsDidFinished; load resets it to null and waits until it is set again.
     */
    ArrayList<MRGSPurchaseItem> loaded;
    MRGSServer server;
    Activity activity;
    MRGSGoogleBillingV2 billing;

    final MRGSBillingDelegate delegate = new MRGSBillingDelegate() {
        @Override
        public void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items) {
            loaded = items;
            events.add("loaded " + items.size());
        }

        @Override
        public void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item) {
            events.add("pending " + item.sku);
        }

        @Override
        public void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
            events.add("complete " + item.sku + " " + answer);
        }

        @Override
        public void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
            // A fail can come with no item, so the sku is read only when an item is present.
            events.add("fail " + (item == null ? null : item.sku) + " " + answer);
        }
    };

    @Before
    public void setUp() throws Exception {
        BillingClient.reset();
        // Each CATALOGUE row becomes a SkuDetails product added to the BillingClient before the
        // SDK starts.
        for (String[] product : CATALOGUE) {
            BillingClient.addProduct(details(product));
        }
        server = MRGSServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        start(server.getAddress(), "user1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one row's SkuDetails JSON: the title and description come from the sku (for example
     * "gems title"), and the micros column is parsed as a long.
     */
    static SkuDetails details(String[] product) throws Exception {
        return new SkuDetails(new JSONObject().put("productId", product[0]).put("type", product[1])
                .put("title", product[0] + " title").put("description", product[0] + " description").put("price", product[3])
                .put("price_amount_micros", Long.parseLong(product[4])).put("price_currency_code", product[5]).toString());
    }

    /**
     * The game's launch: the SDK starts anew, as in a new process, with the same app files.
     */
    void start(String serverAddress, String userId) throws Exception {
        // Clearing the private static self field makes MRGSGoogleBillingV2.instance() build a new
        // billing object, as a new process would; MRGService and MRGSUsers keep their instances,
        // and start overwrites MRGService's fields.
        Field self = MRGSGoogleBillingV2.class.getDeclaredField("self");
        self.setAccessible(true);
        self.set(null, null);
        MRGService.instance().start(activity, serverAddress);
        // The user is set after start and before the tests buy or restore anything.
        MRGSUsers.instance().setCurrentUserId(userId);
        billing = MRGSGoogleBillingV2.instance();
        billing.setDelegate(delegate);
        // Returns only once the new billing reports available, so every test starts connected.
        await(() -> billing.isBillingAvailable(activity));
    }

    /**
     * Loads the whole catalogue with its MRGS types.
     */
    void load() {
        ArrayList<Pair<String, String>> ids = new ArrayList<>();
        for (String[] product : CATALOGUE) {
            ids.add(new Pair<>(product[0], product[2]));
        }
        // Reset first so that the wait below sees this load's result and not an earlier one.
        loaded = null;
        billing.getProductsInfoWithTypes(ids);
        await(() -> loaded != null);
    }

    /**
     * A purchase made outside this app, through a client of the store's own.
     */
    void ownOutsideTheApp(int product) throws Exception {
        // A second BillingClient, separate from the SDK's, whose purchase listener ignores every
        // result.
        BillingClient store = BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Buys the CATALOGUE row at the given index through that client, for example 1 for sword
        // or 4 for vip.
        store.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details(CATALOGUE[product])).build());
    }

    void await(BooleanSupplier condition) {
        // Polls for up to 10 seconds, idling the main looper each round so that posted UI-thread
        // work such as delegate calls runs, and sleeping 5 ms so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void awaitEvents(int count) {
        await(() -> events.size() >= count);
    }

    /**
     * Waits until the background work queued so far, sending included, is done.
     */
    void flush() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The executor has one thread and runs tasks in order, so this countdown runs only after
        // every task queued before it; idling the main looper afterwards delivers the UI callbacks
        // those tasks posted.
        MRGSThreadUtil.invokeInBackground(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<JSONObject> receipts() {
        List<JSONObject> params = new ArrayList<>();
        // Collects the params object of each bankCheckReceipt request, in the order the server
        // returns them.
        for (JSONObject request : server.getRequests("bankCheckReceipt")) {
            params.add(request.optJSONObject("params"));
        }
        return params;
    }
}
