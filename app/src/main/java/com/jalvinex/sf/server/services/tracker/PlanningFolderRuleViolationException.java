package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a change of an artifact breaks a rule of planning folders: the folder is not one the
 * artifact may be planned in, a dependency or a move would put parent and child into folders that
 * do not fit, the planning folder is locked, or the user lacks a permission. The violation type
 * (e.g. "type_invalid_planning_folder", "type_lack_perm") tells which rule; it is the message too.
 */
public class PlanningFolderRuleViolationException extends SfApplicationException {

    private static final long serialVersionUID = -1195212330035605541L;

    private static final String CODE_PLANNING_FOLDER_RULE = "Planning folder rule violation: ";

    private final String mViolationType;

    /**
     * @param violationType the rule that is broken
     */
    public PlanningFolderRuleViolationException(String violationType) {
        super(CODE_PLANNING_FOLDER_RULE + violationType);
        mViolationType = violationType;
    }

    /**
     * @param violationType the rule that is broken
     * @param cause the exception that made the change fail
     */
    public PlanningFolderRuleViolationException(String violationType, Throwable cause) {
        super(CODE_PLANNING_FOLDER_RULE + violationType, cause);
        mViolationType = violationType;
    }

    /**
     * @return the rule that is broken, e.g. "type_lack_lock"
     */
    public String getViolationType() {
        return mViolationType;
    }
}
