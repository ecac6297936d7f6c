/*
 * Struts form bean that carries a board's name, description, unit, tracker choices, status lists
 * and board id between the request and the action. Every property is a plain getter and setter
 * over a private field. Struts calls reset before it fills the bean from request parameters.
 */
package com.jalvinex.sf.client.apps.planning;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class CreateBoardForm extends SfValidatorForm {

    /**
     * Fixed version id for Java serialization of this form. Changing it stops instances serialized
     * earlier from being deserialized.
     */
    private static final long serialVersionUID = 614789815460360605L;

    //Private member variables
    private String mName;
    private String mDescription;
    /**
     * Setters store the caller's array as given, with no copy, so later changes to that array show
     * through the getters.
     */
    private String mParentTrackers[];
    private String mChildTracker;
    private String mAvailableStatuses[];
    private String mSelectedStatuses[];
    private String mStatusesIds;
    private String mBoardId;
    private String mUnit;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public String[] getParentTrackers() {
        return mParentTrackers;
    }

    public void setParentTrackers(String[] parentTrackers) {
        mParentTrackers = parentTrackers;
    }

    public String getChildTracker() {
        return mChildTracker;
    }

    public void setChildTracker(String childTracker) {
        mChildTracker = childTracker;
    }

    public String[] getAvailableStatuses() {
        return mAvailableStatuses;
    }

    public void setAvailableStatuses(String[] availableStatuses) {
        mAvailableStatuses = availableStatuses;
    }

    public String[] getSelectedStatuses() {
        return mSelectedStatuses;
    }

    public void setSelectedStatuses(String[] selectedStatuses) {
        mSelectedStatuses = selectedStatuses;
    }

    public String getStatusesIds() {
        return mStatusesIds;
    }

    public void setStatusesIds(String statusesIds) {
        mStatusesIds = statusesIds;
    }

    public String getBoardId() {
        return mBoardId;
    }

    public void setBoardId(String boardId) {
        mBoardId = boardId;
    }

    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setName(null);
        setDescription(null);
        setUnit(null);
        setParentTrackers(null);
        setChildTracker(null);
        setStatusesIds(null);
        setBoardId(null);
    }
}
