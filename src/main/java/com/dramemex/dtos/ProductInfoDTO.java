/*
 * Holds a full product record: identity, prices, images, offers, and the option structures a
 * product can carry, namely custom options, bundle data, super attributes with their selections,
 * and downloadable links.
 */
package com.dramemex.dtos;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;

@SuppressLint("ParcelCreator")
public class ProductInfoDTO implements Parcelable {
    /**
     * On a new object product_id is "", while name, type and the other plain strings are null.
     */
    public String product_id = "";
    public String name;
    public String type;
    public String set;
    public String sku;
    /**
     * The collections from media_gallery to website_ids all start empty, while bundle_products,
     * the one object among them, stays null until assigned.
     */
    public ArrayList<String> media_gallery = new ArrayList<String>();
    public String price;
    public String final_price;
    public ArrayList<String> offers = new ArrayList<String>();
    public ArrayList<CustomOptionsDTO> custom_options = new ArrayList<CustomOptionsDTO>();
    public BundleProductDTO bundle_products;
    public ArrayList<SuperAttributesDTO> super_attribute = new ArrayList<SuperAttributesDTO>();
    /**
     * LinkedHashMap iterates in the order entries were put, so selections come back in the order
     * they were added.
     */
    public LinkedHashMap<String, String> super_attribute_selected = new LinkedHashMap<String, String>();
    public ArrayList<LinkedHashMap<String, String>> super_attribute_label = new ArrayList<LinkedHashMap<String, String>>();
    public ArrayList<LinkedHashMap<String, String>> label_options = new ArrayList<LinkedHashMap<String, String>>();
    public ArrayList<String> category_ids = new ArrayList<String>();
    public ArrayList<String> website_ids = new ArrayList<String>();

    /**
     * Counts, ratings and prices are strings, so parse them before comparing; as text, "10" sorts
     * before "9".
     */
    public String offer_count, specifications;
    public String main_image_url, image_url, discount_price, sub_title,
            summary, position, product_url, short_description,
            rating, review_count, is_available, currency_symbol;

    public String related_products_count, ships_within;

    public ArrayList<String> tier_price_text = new ArrayList<String>();

    /**
     * This stays null until assigned, unlike most collection fields here.
     */
    public LinksInfoDTO links_info;

    /**
     * Each option key maps to a list of selected values; the map starts empty.
     */
    public LinkedHashMap<String, ArrayList<String>> custom_options_selected = new LinkedHashMap<String, ArrayList<String>>();
    public String item_serialized_string;


    @Override
    public int describeContents() {
        // Returns 0, which declares that the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Nothing is written to the parcel.
    }
}
