/*
 * Holds one filter choice: its label, value and count, all as strings.
 */
package com.dramemex.dtos;

import java.io.Serializable;

public class ProductOptionsDTO implements Serializable {
    public String label, value, count;
}
