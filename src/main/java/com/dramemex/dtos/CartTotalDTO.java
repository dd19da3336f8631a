/*
 * Holds one cart total in three string maps (excluding tax, including tax, and regular), plus an
 * is_regular flag.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.HashMap;

public class CartTotalDTO implements Serializable {
    public HashMap<String, String> excl_tax, incl_tax, regular;
    public boolean is_regular;
}
