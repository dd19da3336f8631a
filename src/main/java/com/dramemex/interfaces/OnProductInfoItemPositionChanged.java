/*
 * Serializable callback receiving an int position through setLeftPanelListItemPosition.
 */
package com.dramemex.interfaces;

import java.io.Serializable;

public interface OnProductInfoItemPositionChanged extends Serializable{
	public void setLeftPanelListItemPosition(int position);
}
