/*
 * Holds one selectable choice inside a bundle option group, with price, default quantity and
 * position as strings that default to "".
 */
package com.dramemex.dtos;

import java.io.Serializable;

@SuppressWarnings("serial")
public class BundleValuesDTO implements Serializable {
    public String value_id = "", title = "", price = "", is_default = "",
            default_qty = "", position = "", user_define_qty = "",
            product_qty = "", thumbnail_url = "";
}
