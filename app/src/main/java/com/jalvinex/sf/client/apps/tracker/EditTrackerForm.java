package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for the tracker edit page. It only holds the submitted values and does no validation
 * of its own.
 */
public class EditTrackerForm extends SfValidatorForm {

    /**
     * A fixed serial id keeps serialized instances of this form compatible when the class is
     * rebuilt.
     */
    private static final long serialVersionUID = 6199244210502508790L;

    /** Holds the title. */
    private String mTitle;

    /** Holds the description. */
    private String mDescription;
    
    /** Holds the selected tab. */
    private String mSelectedTab;
    
    /** Holds icon. */
    private String mIcon;
    
    /** Holds the tracker unit id chosen */
    private String mTrackerUnitId;
    
    /** Should tracker children in other trackers be summed? */
    private boolean mAutosumForeignChildren;

    /* (non-Javadoc)
     * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
     * javax.servlet.http.HttpServletRequest)
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Struts calls this before filling the form from the request. Clearing the boolean matters
        // because an unchecked checkbox sends no parameter, so a previous true would otherwise
        // stay. The tracker unit id is not reset here.
        setTitle(null);
        setDescription(null);
        setSelectedTab(null);
        setIcon(null);
        setAutosumForeignChildren(false);
    }

    /**
     * @return The title of this action form.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title The title to set.
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * @return The description of this action form.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }
    
    /**
     * Set the selected tab.
     * @param selectedTab The selected tab.
     */
    public void setSelectedTab(String selectedTab) {
        this.mSelectedTab = selectedTab;
    }
    
    /**
     * Get the selected tab.
     * @return The selected tab.
     */
    public String getSelectedTab() {
        return mSelectedTab;
    }
    
    /**
     * Get the icon.
     * @return The icon.
     */
    public String getIcon() {
        return mIcon;
    }
    
    /**
     * Set the icon.
     * @param icon The icon.
     */
    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    /**
     * Get trackerUnitId value
     * 
     * @return string trackerUnitId
     */
    public String getTrackerUnitId() {
        return mTrackerUnitId;
    }

    /**
     * Set trackerUnitId value
     * 
     * @param trackerUnitId The trackerUnitId to set
     */
    public void setTrackerUnitId(String trackerUnitId) {
        mTrackerUnitId = trackerUnitId;
    }

	/**
	 * @return Returns true if dependent tracker children should be summed.
	 */
	public boolean getAutosumForeignChildren() {
		return this.mAutosumForeignChildren;
	}

	/**
	 * @param autosum The mAutosumForeignChildren to set.
	 */
	public void setAutosumForeignChildren(boolean autosum) {
		this.mAutosumForeignChildren = autosum;
	}
}
