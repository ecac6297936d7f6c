package com.jalvinex.sf.client.apps.linkedapplication;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form fields for creating and editing linked applications.
 */
public class LinkedApplicationForm extends SfValidatorForm {

	private static final long serialVersionUID = 3316914359822192324L;

	private String mTitle;

	private String mApplicationUrl;

	private String mApplicationType;

	private CtfCommonsMultipartRequestHandler.CtfCommonsFormFile mIcon;

	private int mVersion;

	private boolean mSingleSignonEnabled;

	private boolean mRemoveIcon;

	@Override
	public void reset(ActionMapping actionMapping, HttpServletRequest request) {
		// Struts calls reset before populating the form on each request, so any field missing from
		// the request keeps these values; an unchecked checkbox sends nothing, which is why the
		// booleans must return to false here.
		mVersion = 0;
		mIcon = null;
		mApplicationUrl = null;
		mTitle = null;
        mSingleSignonEnabled = false;
        // A request that sends no type gets "iframe"; the site create action overrides this on
        // first display.
        mApplicationType = "iframe";
        mRemoveIcon = false;
	}

	/**
	 * @return Returns the title.
	 */
	public String getTitle() {
		return mTitle;
	}
	/**
	 * @param title
	 *            The title to set.
	 */
	public void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * @return Returns the applicationUrl.
	 */
	public String getApplicationUrl() {
		return mApplicationUrl;
	}
	/**
	 * @param applicationUrl
	 *            The applicationUrl to set.
	 */
	public void setApplicationUrl(String applicationUrl) {
		this.mApplicationUrl = applicationUrl;
	}

	public String getApplicationType() {
		return mApplicationType;
	}

	public void setApplicationType(String applicationType) {
		this.mApplicationType = applicationType;
	}

	/**
	 * @return Returns the icon.
	 */
	public CtfCommonsMultipartRequestHandler.CtfCommonsFormFile getIcon() {
		return mIcon;
	}
	/**
	 * @param icon
	 *            The icon to set.
	 */
	public void setIcon(CtfCommonsMultipartRequestHandler.CtfCommonsFormFile icon) {
		this.mIcon = icon;
	}

	/**
	 * These override the base form's version accessors; the edit actions copy the value onto the
	 * record before saving.
	 */
	@Override
	public int getVersion() {
		return mVersion;
	}

	@Override
	public void setVersion(int version) {
		this.mVersion = version;
	}

	/**
	 * If true, set this linked app as single signon enabled.
	 * @return whether single signon is enabled
	 */
	public boolean getSingleSignonEnabled() {
		return mSingleSignonEnabled;
	}

	public void setSingleSignonEnabled(boolean singleSignonEnabled) {
		mSingleSignonEnabled = singleSignonEnabled;
	}

	public boolean isRemoveIcon() {
		return mRemoveIcon;
	}

	public void setRemoveIcon(boolean removeIcon) {
		mRemoveIcon = removeIcon;
	}
}
