/*
 * Callback interface with one method taking a message string for display.
 */
package com.dramemex.interfaces;

public interface OnReceiveGSMMessage {
	public void showMesasgeDialog(String message);
}
