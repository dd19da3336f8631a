/*
 * Holds the payment record of an order: the method, plus ordered, paid and shipping amounts, all
 * as strings.
 */
package com.dramemex.dtos;

import java.io.Serializable;

public class OrderPaymentDTO implements Serializable {

    public String payment_id, parent_id, method, amount_ordered, amount_paid,
            shipping_amount, base_shipping_amount, base_amount_paid;

}
