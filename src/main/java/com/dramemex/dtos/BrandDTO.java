/*
 * A serializable brand record carrying its id, name, thumbnail URL and the brand's product list,
 * which stays null until assigned.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;

public class BrandDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    public String brand_id;
    public ArrayList<ProductInfoDTO> products;
    public String name;
    public String thumbnail_url;
    /**
     * This is the only field here with a default, so it reads "Description" when nothing sets it.
     */
    public String description = "Description";
}
