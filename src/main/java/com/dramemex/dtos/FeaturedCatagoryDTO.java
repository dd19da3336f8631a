/*
 * Holds serializable data for one category: its id, title, thumbnail and image URLs, and
 * children_count kept as a string.
 */
package com.dramemex.dtos;

import java.io.Serializable;

public class FeaturedCatagoryDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    public String category_id;
    public String title;
    public String thumbnail_url;
    public String image_url;
    public String children_count;
}
