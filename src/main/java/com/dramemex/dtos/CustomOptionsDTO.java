/*
 * Holds one product custom option with its type, required flag and sort order; its selectable
 * values sit in value, which starts as an empty list.
 */
package com.dramemex.dtos;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomOptionsDTO implements Serializable {
	private static final long serialVersionUID = 1L;
	public String option_id, title, type, is_required, sort_order;

	public ArrayList<CustomOptionsValueDTO> value = new ArrayList<CustomOptionsValueDTO>();

}
