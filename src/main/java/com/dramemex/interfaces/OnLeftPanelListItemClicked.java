/*
 * Serializable callback receiving an int position through setPorductInfoItemPosition.
 */
package com.dramemex.interfaces;

import java.io.Serializable;

public interface OnLeftPanelListItemClicked extends Serializable {
	public void setPorductInfoItemPosition(int position);
}
