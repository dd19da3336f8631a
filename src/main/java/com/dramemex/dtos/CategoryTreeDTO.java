/*
 * Holds one category node, whose subcategories nest in children to form a tree of any depth.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryTreeDTO implements Serializable {

    /**
     * On a new node these defaults give id "0", name "Dummy", active, level 1, product_count "2"
     * and no children.
     */
    public String category_id = "0", parent_id = "0", name = "Dummy",
            icon_url = "", is_active = "1", position = "1", level = "1",
            product_count = "2", child_count = "0";

    public ArrayList<CategoryTreeDTO> children = new ArrayList<CategoryTreeDTO>();

}
