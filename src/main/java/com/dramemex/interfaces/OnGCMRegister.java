/*
 * Callback interface with one method that receives a registration id string.
 */
package com.dramemex.interfaces;

public interface OnGCMRegister {
	public void setRegID(String regID);
}
