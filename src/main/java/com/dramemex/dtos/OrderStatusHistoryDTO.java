/*
 * Holds one status change of an order, with its comment, time, status and flags for customer
 * notification and front visibility.
 */
package com.dramemex.dtos;

import java.io.Serializable;

public class OrderStatusHistoryDTO implements Serializable {

    public String entity_name, comment, created_at, status, parent_id, is_customer_notified,
            is_visible_on_front, store_id;

}
