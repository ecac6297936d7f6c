/*
 * Struts form holding the ids ticked in the list of linked pluggable components for removal.
 */
package com.jalvinex.sf.client.apps.pluggable;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class RemovePluggableComponentForm extends SfValidatorForm {

	private static final long serialVersionUID = 1047939404197904074L;
	private String[] mSelectedObjects;

	/** {@inheritDoc} */
	@Override
	public void reset(ActionMapping actionMapping,
			HttpServletRequest httpServletRequest) {
		// The selection is cleared before each population, so a request with no boxes ticked
		// yields an empty array rather than the previous selection.
		setSelectedObjects(new String[0]);
		super.reset(actionMapping, httpServletRequest);
	}

	public String[] getSelectedObjects() {
		return mSelectedObjects;
	}

	public void setSelectedObjects(String[] selectedObjects) {
		mSelectedObjects = selectedObjects;
	}

}
