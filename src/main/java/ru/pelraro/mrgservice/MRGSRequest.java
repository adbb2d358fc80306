/*
 * Models one call to the SDK server: an action name plus a params map that build turns into a JSON
 * object, together with the framework version, build and protocol version. MRGSTransferManager
 * sends the request and calls onAnswer once with the outcome. The base class only logs that
 * outcome, while BankCheckReceipt fills receipt fields through its setters and routes the answer
 * to the Google billing's requestSuccess or requestFail.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgsdependencies.MRGSDependenciesVersion;

/**
 * A request to the SDK's server: an action and its params, sent with the SDK's version.
 */
public class MRGSRequest {
    /**
     * Package-private so that BankCheckReceipt can add to it and read it back in onAnswer; build
     * reads it only when sending, so anything put in before then is sent.
     */
    final MRGSMap params;
    private final String action;

    MRGSRequest(String action, MRGSMap params) {
        this.action = action;
        this.params = params;
    }

    /**
     * The text sent to the server: a JSON object.
     */
    public String build() {
        // The params map nests as an inner object under "params", beside the action and the three
        // version fields.
        return new MRGSMap()
                .addObject("action", action)
                .addObject("params", params)
                .addObject("framework_version", MRGSDependenciesVersion.FRAMEWORK_VERSION)
                .addObject("framework_build", MRGSDependenciesVersion.FRAMEWORK_BUILD)
                .addObject("protocol_version", MRGSDependenciesVersion.PROTOCOL_VERSION)
                .asJsonString();
    }

    /**
     * Called with the server's answer; accepted is false when it refused or could not be reached.
     */
    void onAnswer(boolean accepted, String answer) {
        MRGSLog.v("MRGSRequest " + action + (accepted ? " accepted: " : " failed: ") + answer);
    }

    /**
     * Asks the server to check a store receipt; its answer goes to the billing.
     */
    public static class BankCheckReceipt extends MRGSRequest {

        public BankCheckReceipt(boolean sandbox) {
            // Every receipt check starts with the sandbox flag, and the setters below write into
            // the same map, so a key set twice keeps its last value.
            super("bankCheckReceipt", new MRGSMap().addObject("sandbox", sandbox));
        }

        /**
         * The setters that return BankCheckReceipt can be chained on this, while the void ones end
         * a chain.
         */
        private BankCheckReceipt put(String key, Object value) {
            params.setObject(key, value);
            return this;
        }

        public void setGooglePurchaseInfo(String purchaseInfo, String purchaseData, String signature) {
            put("GOOGLE_ITEM", purchaseInfo).put("purchase_data", purchaseData).put("signature", signature);
        }

        /**
         * This overload and setPrice(String) write the same "price" key, so whichever runs last
         * wins; only this one also sets currency.
         */
        public void setPrice(double price, String currency) {
            put("price", price).put("currency", currency);
        }

        /**
         * The store's price text, currency sign included.
         */
        public void setPrice(String price) {
            put("price", price);
        }

        public void addOfferPrice(double price, String currency) {
            put("offer_price", price).put("offer_currency", currency);
        }

        public void addOfferPrice(String price) {
            put("offer_price", price);
        }

        public BankCheckReceipt setProductDescription(String description) {
            return put("description", description);
        }

        public BankCheckReceipt setProductTitle(String title) {
            return put("title", title);
        }

        public BankCheckReceipt setProductSku(String sku) {
            return put("sku", sku);
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            return put("receipt", receipt);
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            return put("transaction_id", transactionId);
        }

        public BankCheckReceipt setDeveloperPayload(String payload) {
            return put("developer_payload", payload);
        }

        public BankCheckReceipt setBilling(String billing) {
            return put("billing", billing);
        }

        public void setUserId(String userId) {
            put("user_id", userId);
        }

        public void setPromoFlag(boolean promo) {
            put("promo", promo);
        }

        public void setProductType(String type) {
            put("type", type);
        }

        @Override
        void onAnswer(boolean accepted, String answer) {
            super.onAnswer(accepted, answer);
            // Null when setProductSku was never called.
            String sku = (String) params.get("sku");
            // Hands the whole sent params map back under SENDING_PARAMS, so the billing can see
            // what was checked.
            MRGSMap map = new MRGSMap().addObject("SENDING_PARAMS", params);
            // accepted is true only for a 2xx reply. This runs on the single background sending
            // thread, so requestSuccess and requestFail are called off the UI thread.
            if (accepted) {
                MRGSGoogleBillingV2.instance().requestSuccess(answer, sku, map);
            } else {
                MRGSGoogleBillingV2.instance().requestFail(answer, sku, map);
            }
        }
    }
}
