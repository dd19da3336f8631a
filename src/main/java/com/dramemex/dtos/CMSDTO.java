/*
 * Holds the serializable ids of a content block, a page and a store, all null until set.
 */
package com.dramemex.dtos;

import java.io.Serializable;

public class CMSDTO implements Serializable {
    public String block_id, page_id, store_id;
}
