/*
 * Holds a compact product record: ids, name, prices, image, rating and availability as strings,
 * plus category, website and custom option lists that start empty.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductListDataDTO implements Serializable {

    public String product_id, name, sku, final_price, price, discount_price, image_url, sub_title, rating,
            review_count, offer_count, is_available, set, product_url, type,
            position;
    public ArrayList<String> category_ids = new ArrayList<String>();
    public ArrayList<String> website_ids = new ArrayList<String>();
    public ArrayList<CustomOptionsDTO> custom_options = new ArrayList<CustomOptionsDTO>();
}
