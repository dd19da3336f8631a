/*
 * Holds one saved address as string fields, including default-billing and default-shipping flags
 * and timestamps; every field starts as an empty string, so an unset field reads as "" rather than
 * null.
 */
package com.dramemex.dtos;

import java.io.Serializable;

public class AddressBookListDTO implements Serializable {
    public String address_id = "";
    public String firstname = "";
    public String lastname = "";
    public String postcode = "";
    public String city = "";
    public String telephone = "";
    public String street = "";
    public String country = "";
    public String region = "";
    public String region_id = "";
    public String is_default_billing = "";
    public String is_default_shipping = "";
    public String created_at = "";
    public String updated_at = "";
    public String address = "";
}
