/*
 * Holds a serializable offer, identified by rule_id and shown with its title.
 */
package com.dramemex.dtos;

import java.io.Serializable;

public class OffersDTO implements Serializable{
    private static final long serialVersionUID = 1L;
    public String rule_id;
    public String title;
}
