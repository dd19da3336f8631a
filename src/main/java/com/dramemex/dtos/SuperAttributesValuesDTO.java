/*
 * Holds one value of a configurable attribute, with its title, id, price and a products string
 * list that starts empty.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;

public class SuperAttributesValuesDTO implements Serializable {
    public String title, value_id, price;
    public ArrayList<String> products = new ArrayList<String>();
}
