/*
 * Holds the four text fields of a release form as plain strings, with no checks of its own.
 * Checking comes from SfValidatorForm, and reset nulls each field, so a field that a request
 * leaves out stays null rather than keeping an earlier value.
 */
package com.jalvinex.sf.client.apps.frs;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for creating a release in a file release package: its title, description, status
 * ("active" or "pending") and maturity.
 *
 * @see CreateReleaseAction
 */
public class CreateReleaseForm extends SfValidatorForm {

    private static final long serialVersionUID = 2207934415106626305L;

    private String mTitle;
    private String mDescription;
    private String mStatus;
    private String mMaturity;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getMaturity() {
        return mMaturity;
    }

    public void setMaturity(String maturity) {
        mMaturity = maturity;
    }

    /**
     * Clears every field.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // The superclass reset runs first, so its own state is cleared before these four fields
        // are nulled.
        super.reset(actionMapping, httpServletRequest);
        setTitle(null);
        setDescription(null);
        // Status and maturity are nulled like the text fields, so a request that sends neither
        // leaves both null.
        setStatus(null);
        setMaturity(null);
    }
}
