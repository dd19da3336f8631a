/*
 * Holds one configurable attribute with its id and title; its values list starts empty.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;

public class SuperAttributesDTO implements Serializable {
    public String option_id, title;
    public ArrayList<SuperAttributesValuesDTO> value = new ArrayList<SuperAttributesValuesDTO>();
}
