/*
 * Form bean carrying the one request value the roles page sends, the view type ("direct",
 * "inherited" or "site"), which ViewUserRolesAction reads to choose the listing.
 */
package com.jalvinex.sf.client.apps.global;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

public class ViewUserRolesForm extends SfValidatorForm {
	private static final long serialVersionUID = 7060138972606854661L;

	private String mRoleInheritedType;

	/**
	 * @return the roleInheritedType
	 */
	public String getRoleInheritedType() {
		return mRoleInheritedType;
	}

	/**
	 * @param roleInheritedType the roleInheritedType to set
	 */
	public void setRoleInheritedType(String roleInheritedType) {
		this.mRoleInheritedType = roleInheritedType;
	}
	
	
}
