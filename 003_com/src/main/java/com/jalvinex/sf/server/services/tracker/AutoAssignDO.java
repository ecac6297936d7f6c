package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.services.core.EntityDO;
import com.jalvinex.sf.server.types.NamedValues;

/**
 * The automatic assignments of a tracker: the field that decides the assignee of a new artifact
 * created without one, and the assignee of each value of that field (value id to username; for a
 * release assignment, release id to username).
 */
public class AutoAssignDO extends EntityDO {

    private static final long serialVersionUID = 4316210793652040215L;

    private AutoAssignField mAutoAssignField = AutoAssignField.NONE;

    private NamedValues mAssignments = new NamedValues();

    /**
     * @return the field that decides the assignee
     */
    public AutoAssignField getAutoAssignField() {
        return mAutoAssignField;
    }

    /**
     * @param autoAssignField the field that decides the assignee
     */
    public void setAutoAssignField(AutoAssignField autoAssignField) {
        mAutoAssignField = autoAssignField;
    }

    /**
     * @return the username assigned to each value id
     */
    public NamedValues getAssignments() {
        return mAssignments;
    }

    /**
     * @param assignments the username assigned to each value id
     */
    public void setAssignments(NamedValues assignments) {
        mAssignments = assignments;
    }
}
