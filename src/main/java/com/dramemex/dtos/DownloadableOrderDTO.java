/*
 * Holds one downloadable purchase: the item title and URL, status, remaining downloads, and its
 * order id and date.
 */
package com.dramemex.dtos;

import java.io.Serializable;

public class DownloadableOrderDTO implements Serializable {
    public String item_title, item_url, status, content_type, remaining_downloads,
            order_id, created_at, product_name;
}
