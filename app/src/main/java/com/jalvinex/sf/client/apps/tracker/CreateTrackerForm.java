/*
 * Struts form bean holding what a user enters when creating a tracker: title, description, icon,
 * unit id and an autosum flag for foreign children. reset clears every field before Struts fills
 * the form from the request, so values from an earlier submission do not carry over. The getters
 * and setters are plain accessors that Struts uses to populate and read the form.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class CreateTrackerForm extends SfValidatorForm {
    private static final long serialVersionUID = -3666352457561241735L;

    private String mTrackerTitle;

    private String mTrackerDescription;

    private String mTrackerIcon;

    private String mTrackerUnitId;

    /**
     * Primitive, so it defaults to false and can never be null; its getter uses the get prefix
     * rather than is.
     */
    private boolean mAutosumForeignChildren;

    /**
     * Struts calls reset before copying request parameters in. Each string goes back to null and
     * the flag to false, so an unchecked checkbox, which sends no parameter, ends up false.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setTrackerTitle(null);
        setTrackerDescription(null);
        setTrackerIcon(null);
        setTrackerUnitId(null);
        setAutosumForeignChildren(false);
    }

    /**
     *
     * @return trackerTitle
     */
    public String getTrackerTitle() {
        return mTrackerTitle;
    }

    /**
     *
     * @param trackerTitle Parameter to set.
     */
    public void setTrackerTitle(String trackerTitle) {
        mTrackerTitle = trackerTitle;
    }

    /**
     *
     * @return trackerDescription
     */
    public String getTrackerDescription() {
        return mTrackerDescription;
    }

    /**
     *
     * @param trackerDescription Parameter to set.
     */
    public void setTrackerDescription(String trackerDescription) {
        mTrackerDescription = trackerDescription;
    }

    /**
     *
     * @return trackerIcon
     */
    public String getTrackerIcon() {
        return mTrackerIcon;
    }

    /**
     *
     * @param trackerIcon Parameter to set.
     */
    public void setTrackerIcon(String trackerIcon) {
        mTrackerIcon = trackerIcon;
    }
    
    /**
     * 
     * @return tracker unit id
     */
    public String getTrackerUnitId() {
        return mTrackerUnitId;
    }
    
    /**
     * 
     * @param trackerUnitId tracker unit id
     */
    public void setTrackerUnitId(String trackerUnitId) {
        mTrackerUnitId = trackerUnitId;
    }

    /**
     * 
     * @return boolean autosum foreign children
     */
    public boolean getAutosumForeignChildren() {
        return mAutosumForeignChildren;
    }

    /**
     * 
     * @param autosumForeignChildren autoSumForeignChild value
     */
    public void setAutosumForeignChildren(boolean autosumForeignChildren) {
        mAutosumForeignChildren = autosumForeignChildren;
    }

}
