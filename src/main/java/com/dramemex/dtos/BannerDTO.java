/*
 * A serializable holder for a banner's image URL and title, tied to a category id.
 */
package com.dramemex.dtos;

import java.io.Serializable;

public class BannerDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    public String category_id;
    public String banner_url;
    public String title;
}
