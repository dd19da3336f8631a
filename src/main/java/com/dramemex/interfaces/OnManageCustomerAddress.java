/*
 * Callbacks to add an address, replace the one at a position, or remove by position.
 */
package com.dramemex.interfaces;

import com.dramemex.dtos.AddressBookListDTO;

public interface OnManageCustomerAddress {
    public void addCustomerAddress(AddressBookListDTO addressInfo);

    public void updateCustomerAddress(int addressPosition, AddressBookListDTO addressInfo);

    public void removeCustomerAddress(int addressPosition);
}
