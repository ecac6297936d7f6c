/*
 * Struts form bean for the site-wide role page, holding a title, a description and three checkbox
 * flags. reset clears all of them before each request is populated.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for Create Site Wide Role action page.
 *
 */
public class CreateSiteWideRoleForm extends SfValidatorForm
{
    /**
     * A fixed id keeps serialized instances compatible across builds of this class.
     */
    private static final long serialVersionUID = -3787372503525820051L;
    private String mDescription;
    private String mTitle;
    private boolean mBlockRecurse;
    private boolean mRequestable;
    private boolean mAutoGrant;

    // Clear form 
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // Struts calls reset before copying request values in, and an unchecked checkbox sends no
        // parameter. Clearing the flags to false here is what lets an unchecked box read as false.
        setDescription(null);
        setTitle(null);
        setBlockRecurse(false);
        setRequestable(false);
        setAutoGrant(false);
    }

    public boolean isBlockRecurse() {
		return mBlockRecurse;
	}

	public void setBlockRecurse(boolean blockRecurse) {
		this.mBlockRecurse = blockRecurse;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public boolean isRequestable() {
		return mRequestable;
	}

	public void setRequestable(boolean requestable) {
		this.mRequestable = requestable;
	}

	public boolean isAutoGrant() {
		return mAutoGrant;
	}

	public void setAutoGrant(boolean autoGrant) {
		this.mAutoGrant = autoGrant;
	}
}
