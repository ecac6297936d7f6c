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

    /**
     * Automatic assignments are equal if they assign by the same field and give the same values the
     * same users, so an unchanged setting reads as unchanged when a tracker is compared with its
     * updated copy.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AutoAssignDO)) {
            return false;
        }
        AutoAssignDO that = (AutoAssignDO) other;
        return mAutoAssignField == that.mAutoAssignField
            && (mAssignments == null ? that.mAssignments == null : mAssignments.equals(that.mAssignments));
    }

    @Override
    public int hashCode() {
        return 31 * (mAutoAssignField == null ? 0 : mAutoAssignField.hashCode())
            + (mAssignments == null ? 0 : mAssignments.hashCode());
    }
}
