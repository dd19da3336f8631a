/*
 * Holds one rating category whose label and id start as "", with an options list left null.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;

public class UserRatingsDTO implements Serializable {
    public String label = "", rating_id = "";
    public ArrayList<String> options;
}
