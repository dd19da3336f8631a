/*
 * Holds one product link, with its price, shareability, download-limit and href fields as strings.
 */
package com.dramemex.dtos;

public class LinksDTO {
    public String title, is_shareable, price, is_unlimited, link_id, content_type,
            number_of_downloads, sort_order, href;
}
