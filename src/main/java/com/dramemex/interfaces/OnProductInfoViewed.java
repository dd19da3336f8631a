package com.dramemex.interfaces;

/**
 * Passes the name and price of the product now on screen.
 */
public interface OnProductInfoViewed {
	public void setCurrentProductInfo(String productName, String productPrice);
}
