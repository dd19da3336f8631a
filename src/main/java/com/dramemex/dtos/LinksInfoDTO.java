/*
 * Holds a titled group of LinksDTO entries, with a flag for whether the links are purchased
 * separately.
 */
package com.dramemex.dtos;

import java.util.ArrayList;

public class LinksInfoDTO {
    public String links_title, links_purchased_separately;

    public ArrayList<LinksDTO> links;
}
