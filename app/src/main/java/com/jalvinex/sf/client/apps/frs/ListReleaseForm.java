/*
 * Struts form bean carrying five string criteria for a release listing: title, description,
 * created-on, status and maturity, each with a plain getter and setter over its own field.
 */
package com.jalvinex.sf.client.apps.frs;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form for listing Releases.
 */
public class ListReleaseForm extends SfValidatorForm {

	private static final long serialVersionUID = -7841297523975150158L;

	private String mTitle;
    private String mDescription;
    private String mCreatedOn;
    private String mStatus;
    private String mMaturity;

    /**
     * Default constructor
     */
    public ListReleaseForm() {
    }

    /**
     * Struts calls reset before populating the form from request parameters. Clearing all five
     * fields to null keeps values from an earlier request from carrying over when a parameter is
     * absent.
     */
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setTitle(null);
        setDescription(null);
        setCreatedOn(null);
        setStatus(null);
        setMaturity(null);
    }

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

    public String getCreatedOn() {
        return mCreatedOn;
    }

    /**
     * Kept as the raw string given; no date parsing happens here.
     */
    public void setCreatedOn(String createdDate) {
        this.mCreatedOn = createdDate;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getMaturity() {
        return mMaturity;
    }

    public void setMaturity(String maturity) {
        this.mMaturity = maturity;
    }
}
