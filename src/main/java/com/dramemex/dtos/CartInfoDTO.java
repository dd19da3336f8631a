/*
 * Holds cart contents: the item list, the totals breakdown in CartTotalsDTO, and the currency
 * symbol.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;

public class CartInfoDTO implements Serializable {
    public ArrayList<CartItemDTO> items;
    public CartTotalsDTO totals;
    public String currency_symbol;
}
