package com.ralnevan.android.shellappsdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product picked on the chooser page. product_id (the Play SKU) and item_id (the server's key)
 * are required; title and price_micros default to "".
 */
public class Product {

    private final String productId;
    private final String itemId;
    private final String title;
    private final String priceMicros;

    public Product(JSONObject json) throws JSONException {
        productId = json.getString("product_id");
        itemId = json.getString("item_id");
        title = json.optString("title", "");
        priceMicros = json.optString("price_micros", "");
    }

    public String getProductId() {
        return productId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getPriceMicros() {
        return priceMicros;
    }
}
