package com.jalvinex.sf.client.apps.rbac;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean used to validate the user input for creating a new role.
 */
public class CreateRoleForm extends SfValidatorForm {

    //**************************************************************************
    // Private Data Members
    //**************************************************************************

    private String mDescription;
    private String mTitle;
    private boolean mBlockRecurse;
    private boolean mRequestable;
    private boolean mAutoGrant;

    /**
     * Constant indicating the serial version UID.
     */
    private static final long serialVersionUID = -893526903427951795L;


    /**
     * Reset the form.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Struts calls reset before populating the form. An unchecked checkbox is not submitted,
        // so resetting the booleans to false is what makes an unticked box read as false.
        setDescription(null);
        setTitle(null);
        // This reset value is false, but the action sets blockRecurse to true on the first
        // display, so a new role starts with recursion blocked.
        setBlockRecurse(false);
        setRequestable(false);
        setAutoGrant(false);
    }


    /**
     * @return Returns true if the role blocks recursion, false otherwise.
     */
    public boolean isBlockRecurse() {
        return mBlockRecurse;
    }


    /**
     * Sets the value of the blockRecurse bit for the role
     *
     * @param blockRecurse The new value of the recurse field, true if it blocks
     *                     recursion, false otherwise
     */
    public void setBlockRecurse(boolean blockRecurse) {
        mBlockRecurse = blockRecurse;
    }


    /**
     * @return The role description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description The role description
     */
    public void setDescription(String description) {
        mDescription = description;
    }


    /**
     * @return The role title to create
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title The role title to create
     */
    public void setTitle(String title) {
        mTitle = title;
    }


    /**
     * @return true if the role is requestable, false otherwise.
     */
    public boolean isRequestable() {
        return mRequestable;
    }

    /**
     * @param requestable Whether the role is requestable.
     */
    public void setRequestable(boolean requestable) {
        mRequestable = requestable;
    }


    /**
     * @return true if the role is auto-grant, false otherwise.
     */
    public boolean isAutoGrant() {
        // The action uses this value only when isRequestable() is also true.
        return mAutoGrant;
    }

    /**
     * @param autoGrant Whether the role is auto-grant.
     */
    public void setAutoGrant(boolean autoGrant) {
        mAutoGrant = autoGrant;
    }
}
