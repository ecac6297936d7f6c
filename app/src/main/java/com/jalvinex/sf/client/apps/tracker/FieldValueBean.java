/*
 * Extends the field value object with a UI key; two beans are equal only when the inherited
 * equality holds and their UI keys match.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.server.services.field.FieldValueDO;

/**
 * Purpose: Adds the uiKey property to the underlying bean.
 * 
 */
public class FieldValueBean extends FieldValueDO {

	private static final long serialVersionUID = -5594655448007970890L;
	private String mUiKey = null;

	public static final String DUMMY_KEY_PREFIX = "dmmy";

	public String getUiKey() {
		return mUiKey;
	}

	public void setUiKey(String key) {
		mUiKey = key;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}

		// A subclass instance never equals a FieldValueBean, because the classes must match
		// exactly.
		if (getClass() != object.getClass()) {
			return false;
		}

		FieldValueBean otherDO = (FieldValueBean)object;

		// Compare DOs and uiKeys
		if (super.equals(otherDO) &&
		        ((getUiKey() == null && otherDO.getUiKey() == null) ||
		         (getUiKey() != null && getUiKey().equals(otherDO.getUiKey())))) {
			return true;
		}

		return false;
	}
	
	@Override
	public int hashCode() {
		// Uses only the inherited hash, which stays consistent with equals because equal beans
		// also pass super.equals.
		return super.hashCode();
	}
}
