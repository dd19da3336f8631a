/*
 * Holds one option group of a bundle product, with its choices kept in value.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class BundleItemsDTO implements Serializable {
    public String option_id = "", title = "", type = "", is_required = "";
    /**
     * This starts as an empty list rather than null, so callers may iterate without a null check.
     */
    public ArrayList<BundleValuesDTO> value = new ArrayList<BundleValuesDTO>();
}
