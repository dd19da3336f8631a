package com.dramemex.interfaces;

/**
 * Passes the id and name of the product now on screen.
 */
public interface OnProductInfoViewed {
	public void setCurrentProductInfo(String productId, String productName);
}
