/*
 * Holds an address attached to an order: name parts, contact details, region and country, company
 * and VAT validation fields, all strings that stay null until assigned.
 */
package com.dramemex.dtos;

import java.io.Serializable;

public class OrderAddressDTO implements Serializable {

    public String address_id, parent_id, customer_address_id, quote_address_id,
            region_id, customer_id, fax, region, postcode, lastname, street, city,
            email, telephone, country_id, firstname, address_type, prefix, middlename, suffix, company, vat_id,
            vat_is_valid, vat_request_id, vat_request_date, vat_request_success,
            giftregistry_item_id, tax_id;

}
