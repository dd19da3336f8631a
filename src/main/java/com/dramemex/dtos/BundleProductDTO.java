/*
 * Holds the pricing fields and option groups of a bundle product: items nests BundleItemsDTO,
 * which in turn nests BundleValuesDTO.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;

public class BundleProductDTO implements Serializable {
    public String price_type = "", price_view = "", from = "", to = "",
            configurable_price = "";
    public ArrayList<BundleItemsDTO> items = new ArrayList<BundleItemsDTO>();
}
