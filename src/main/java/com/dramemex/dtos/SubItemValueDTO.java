/*
 * Holds a label and a list of string maps, both null until assigned.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SubItemValueDTO implements Serializable {

    public String label;

    public ArrayList<HashMap<String, String>> value;
}
