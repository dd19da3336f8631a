/*
 * Holds a full order record: money amounts and state as strings, both addresses, line items,
 * status history, payment details and a raw payment map.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OrderInfoDTO implements Serializable {

    /**
     * Amounts such as grand_total and tax_amount are strings, so they need parsing before any
     * arithmetic.
     */
    public String order_id, increment_id, subtotal, discount_amount,
            shipping_amount, shipping_incl_tax, shipping_tax_amount, grand_total,
            tax_amount, total_paid, status, status_label, total_qty_ordered,
            customer_id, shipping_description, state, coupon_code, quote_id, created_at,
            shipping_address_id, billing_address_id, shipping_method, order_currency_code,
            store_currency_code, total_item_count, subtotal_incl_tax, currency_symbol;

    /**
     * Both addresses, the item and history lists, and orderPaymentDTO start as empty objects, so
     * their fields can be read without null checks; only payment stays null.
     */
    public OrderAddressDTO shipping_address = new OrderAddressDTO(), billing_address = new OrderAddressDTO();

    public ArrayList<OrderItemDTO> items = new ArrayList<OrderItemDTO>();

    public ArrayList<OrderStatusHistoryDTO> orderStatusHistoryDTO = new ArrayList<OrderStatusHistoryDTO>();

    public OrderPaymentDTO orderPaymentDTO = new OrderPaymentDTO();

    public LinkedHashMap<String, String> payment;

}
