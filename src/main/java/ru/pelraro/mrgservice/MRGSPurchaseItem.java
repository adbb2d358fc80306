package ru.pelraro.mrgservice;

/**
 * A product as the game sees it; type is one of "subs", "noncons", "cons", "rewarded".
 */
public class MRGSPurchaseItem {
    public String sku;
    public String type;
    public String developerPayload;
    public String title;
    public String description;
    public String price;
    public String transactionId;
    public int resultCode;

    public MRGSPurchaseItem() {
    }

    /**
     * Reads an item back from the store's raw product info (JSON); info that does not parse
     * gives an empty item.
     */
    public static MRGSPurchaseItem createWithPurchaseInfo(String purchaseInfo) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        MRGSMap map = MRGSJson.mapWithString(purchaseInfo);
        if (map != null) {
            item.sku = (String) map.get("productId");
            item.title = (String) map.get("title");
            item.description = (String) map.get("description");
            item.price = (String) map.get("price");
        }
        return item;
    }
}
