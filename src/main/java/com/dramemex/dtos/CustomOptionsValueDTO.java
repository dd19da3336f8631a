/*
 * Holds one value of a custom option, with its price, price type, sku, and a textAreaValue string,
 * all null until set.
 */
package com.dramemex.dtos;

import java.io.Serializable;

public class CustomOptionsValueDTO implements Serializable {

    public String value_id, title, price, price_type, sku,
            sort_order, is_default, max_characters, textAreaValue;

}
