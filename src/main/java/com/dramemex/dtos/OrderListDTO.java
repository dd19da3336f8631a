/*
 * Holds one summary row of an order: ids, customer name, total, date, status and currency symbol.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class OrderListDTO implements Serializable {

    public String order_id, increment_id, firstname, lastname, grand_total, created_at,
            status, currency_symbol, status_label;

    /**
     * Item entries are string maps, and on a new object the list is empty, not null.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

}
