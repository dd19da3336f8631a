/*
 * Holds a serializable title and URL pair, both null until assigned.
 */
package com.dramemex.dtos;

import java.io.Serializable;

public class MoreDataDTO implements Serializable {
    public String title, url;
}
