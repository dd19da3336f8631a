/*
 * Breaks down cart totals: subtotal, shipping and grand total are each a CartTotalDTO, discount is
 * a string map, and tax is a TaxDTO.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.HashMap;

public class CartTotalsDTO implements Serializable {

    public CartTotalDTO subtotal, shipping, grand_total;
    public HashMap<String, String> discount;
    public TaxDTO tax;

    public String currency_symbol;

}
