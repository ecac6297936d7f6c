package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form holding the requested site mode.
 */
public class SetSiteModeForm extends SfValidatorForm {

	private static final long serialVersionUID = 4283795154880960555L;

	/**
	 * The newly requested site mode
	 */
	private String mSiteMode;
	
	/**
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        // Every reset, including the failure and non-submitted paths of SetSiteModeAction, falls
        // back to "ALM".
        setSiteMode("ALM");
	}

	/**
	 * @return the newly requested site mode
	 */
	public String getSiteMode() {
		return mSiteMode;
	}

	/**
	 * @param newSiteMode the newly requested site mode
	 */
	public void setSiteMode(String newSiteMode) {
		mSiteMode = newSiteMode;
	}
}
