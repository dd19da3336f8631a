/*
 * Holds tax totals: a regular string map that starts empty, and full_info, which stays null until
 * assigned.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.HashMap;

public class TaxDTO implements Serializable {

    public HashMap<String, String> regular = new HashMap<String, String>();
    public FullInfoDTO full_info;

}
