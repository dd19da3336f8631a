/*
 * Callback receiving a CartInfoDTO, and separately a product list together with the
 * RecentViewedFragment that passes it.
 */
package com.dramemex.interfaces;

import com.dramemex.dtos.CartInfoDTO;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.fragments.RecentViewedFragment;

import java.util.ArrayList;

public interface OnCartListFooter {
    public void setCartListFooter(CartInfoDTO cartInfo);
    public void setCrossSellsProducts(ArrayList<ProductInfoDTO> productModelArrayList, RecentViewedFragment callningFragmentReference);
}
