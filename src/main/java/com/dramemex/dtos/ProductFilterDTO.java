/*
 * Holds a filter on one attribute, with its label and its ProductOptionsDTO choices, which start
 * as an empty list.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductFilterDTO implements Serializable {
    public String label, attribute_id;

    public ArrayList<ProductOptionsDTO> options = new ArrayList<ProductOptionsDTO>();
}
