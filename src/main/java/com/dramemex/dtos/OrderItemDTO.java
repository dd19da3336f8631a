/*
 * Holds one ordered line, with its quantities ordered, invoiced, shipped and refunded, plus price,
 * tax and discount values as strings.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class OrderItemDTO implements Serializable {
    public String item_id, quote_item_id, order_id, parent_item_id, qty_refunded,
            qty_ordered, qty_invoiced, name, sku, tax_amount, price_incl_tax, row_total,
            discount_amount, qty_shipped, tax_percent, product_id, product_type,
            updated_at, created_at, discount_percent, price;

    /**
     * Each list entry is a string map.
     */
    public ArrayList<HashMap<String, String>> custom_options, attributes_info;
    /**
     * Each key maps to a list of rows, and each row is a list of strings.
     */
    public HashMap<String, ArrayList<ArrayList<String>>> bundle_options;
}
