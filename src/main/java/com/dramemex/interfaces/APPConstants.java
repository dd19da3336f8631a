/*
 * Shared constants: 23 string keys, two request codes, eleven FLAG_ ints numbered 0 to 10, and
 * seven ints numbered 1 to 7. As interface fields they are implicitly public static final, so an
 * implementing class such as WriteReviewsFragment can use them unqualified.
 */
package com.dramemex.interfaces;

import java.io.Serializable;

public interface APPConstants extends Serializable {
    String NAME = "name";
    String PRODUCT_COUNT = "product_count";
    String IMAGE_URL = "image_url";
    String THUMB_URL = "thumbnail_url";
    String CAT_ID = "category_id";
    String PARENT_ID = "parent_id";
    String CAT_TITLE = "title";
    String POSITION = "position";
    String LEVEL = "level";
    String CHILDREN = "children";
    String POLICIES = "policies";
    String FAQ = "faq";
    String QUERY_TEXT = "query_text";
    /**
     * The value is "tag_product_ids", not a name derived from QUERY_ID; code building or reading
     * JSON must use the value.
     */
    String QUERY_ID = "tag_product_ids";
    String RULE_ID = "rule_id";
    String PARENT_LEVEL_ID = "parent_level_id";
    String ICON_URL = "icon_url";
    String CONTACT_US = "contact_us";
    String CHILD_COUNT = "children_count";
    String IS_ACTIVE = "is_active";
    String FILTER_OPTION_LABLE = "label";
    String FILTER_OPTION_VALUE = "value";
    String FILTER_OPTION_COUNT = "count";

    int REQUEST_CODE_FACEBOOK = 64206;

    int REQUEST_CODE_GPLUS = 9000;

    /**
     * Each FLAG_ value is distinct, so one int can hold exactly one of these choices.
     */
    int FLAG_NONE = 0;
    int FLAG_LOGIN = 1;
    int FLAG_WISHLIST = 2;
    int FLAG_NOTIFICATION = 3;
    int FLAG_CONTACT_US = 4;
    int FLAG_POLICIES = 5;
    int FLAG_MY_ORDERS = 6;
    int FLAG_LOGOUT = 7;
    int FLAG_MY_DOWNLOADS = 8;
    int FLAG_ADDREESSES = 9;
    int FLAG_MORE = 10;

    /**
     * These names start in lower case, unlike the other constants, but they are constants all the
     * same; values 1 to 7 are distinct.
     */
    int getProductsByCategory = 1;
    int getProductsUsingFeatureType = 2;
    int getProductFromOffer = 3;
    int getProductsBySearch = 4;
    int getProducts = 5;
    int getRecent = 6;
    int getProductsByBrand = 7;
}
