/*
 * Holds tax detail: a show flag and a list of rate entries, each entry a string map.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class FullInfoDTO implements Serializable {

    public boolean show;
    public ArrayList<HashMap<String, String>> rates;

}
