/*
 * Holds one cart line: the product's identity, its quantity, its prices with and without tax, and
 * the option choices made for it, kept as ordered maps and lists of maps.
 */
package com.dramemex.dtos;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

@SuppressLint("ParcelCreator")
@SuppressWarnings("serial")
public class CartItemDTO implements Parcelable, Serializable {
    /**
     * Numeric values such as qty, price and row_total are held as strings, so callers must parse
     * them before any arithmetic; for example, "10" sorts before "9" when compared as text.
     */
    public String name, base_price, base_row_total, set, image_url, parent_id, product_url,
            product_id, type, sku, item_serialized_string, product_price_tax_flag, price, qty, row_total,
            sub_title, exc_price, inc_price, exc_subtotal_price, inc_subtotal_price, rating,
            review_count, offer_count, is_available;

    public ArrayList<String> category_ids, website_ids;
    public ArrayList<LinkedHashMap<String, String>> super_attribute_label;
    public LinkedHashMap<String, String> super_attribute_selected;

    /**
     * Each key maps to a list of selected values, so an option can keep several picks;
     * LinkedHashMap iterates in insertion order.
     */
    public LinkedHashMap<String, ArrayList<String>> custom_options_selected,
            bundle_attributes_selected;
    public LinkedHashMap<String, String> bundle_option_qty;
    /**
     * This is the only collection here that starts empty; the others stay null until assigned.
     */
    public ArrayList<LinkedHashMap<String, String>> label_options = new ArrayList<>();
    /**
     * Raw JSON objects, which nothing reads. Transient, since JSONObject is not Serializable (so
     * Gson leaves them null too).
     */
    public transient ArrayList<JSONObject> custom_options, super_attribute;
    public ArrayList<SubItemValueDTO> sub_items;
    public ArrayList<LinkedHashMap<String, String>> messages;

    @Override
    public int describeContents() {
        // Returns 0, which declares that the flattened contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing is written to the parcel.
    }
}
