package com.jalvinex.sf.client.apps.frs;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for editing a release: its title, description, status ("active" or "pending") and
 * maturity, and the version it was loaded with (from {@link SfValidatorForm}).
 *
 * @see EditReleaseAction
 */
public class EditReleaseForm extends SfValidatorForm {

    private static final long serialVersionUID = -4917304806358912440L;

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
        super.reset(actionMapping, httpServletRequest);
        setTitle(null);
        setDescription(null);
        setStatus(null);
        setMaturity(null);
    }
}
