/*
 * Holds a serializable entry that points at a category by id, with a title, thumbnail URL and
 * image URL.
 */
package com.dramemex.dtos;

import java.io.Serializable;

public class HotItemsDTO implements Serializable{
    private static final long serialVersionUID = 1L;
    public String category_id;
    public String title;
    public String thumbnail_url;
    public String image_url;
}
