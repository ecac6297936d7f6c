package com.jalvinex.sf.client.apps.rbac;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form Bean for editing role information.
 */
public class EditRoleInformationForm extends SfValidatorForm {
    /**
     * Generated Serial Version Id
     */
    private static final long serialVersionUID = -50673368481983650L;

    /**
     * The role id is echoed back on submit because the request carries "roleid" only on the first
     * load.
     */
    private String mDescription;
    private String mTitle;
    private String mRoleid;
    private boolean mBlockRecurse;
    private boolean mRequestable;
    private boolean mAutoGrant;

    /**
     * Reset bean properties to their default state.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Unchecked checkboxes send no parameter, so the booleans must fall back to false before
        // Struts populates the form. Otherwise they would stay true after being cleared.
        setDescription(null);
        setTitle(null);
        setRoleid(null);
        setBlockRecurse(false);
        setRequestable(false);
        setAutoGrant(false);
    }

    /**
     * Getter for property 'blockRecurse'
     * 
     * @return Value for property 'blockRecurse'
     */
    public boolean isBlockRecurse() {
        return mBlockRecurse;
    }

    /**
     * Setter for property 'blockRecurse'
     * 
     * @param blockRecurse Value to set for property 'blockRecurse'
     */
    public void setBlockRecurse(boolean blockRecurse) {
        mBlockRecurse = blockRecurse;
    }

    /**
     * Gets the role id.
     * 
     * @return the role id
     */
    public String getRoleid() {
        return mRoleid;
    }

    /**
     * Gets the description.
     * 
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets the description.
     * 
     * @param description
     *            the description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Gets the title.
     * 
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the title.
     * 
     * @param title
     *            the title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Sets the role id.
     * 
     * @param roleid
     *            the role id
     */
    public void setRoleid(String roleid) {
        mRoleid = roleid;
    }

    /**
     * @return Returns the requestable.
     */
    public boolean isRequestable() {
        return mRequestable;
    }

    /**
     * @param requestable
     *            The requestable to set.
     */
    public void setRequestable(boolean requestable) {
        mRequestable = requestable;
    }

    /**
     * Filled from the service only when the page is first shown. Saving reads the
     * "autoGrant_hidden" request parameter instead of this property.
     */
    public boolean isAutoGrant() {
        return mAutoGrant;
    }

    public void setAutoGrant(boolean autoGrant) {
        mAutoGrant = autoGrant;
    }
}
