package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.server.types.ArtifactKey;

/**
 * Thrown when a change breaks the rules of artifact dependencies: a dependency would create a
 * cycle, an open child would be left under a closed parent (or the reverse), artifacts that the
 * change affects are locked by another change, or a change of the status classes of a tracker would
 * break existing dependencies. The violation type tells which rule.
 */
public class DependencyViolationException extends SfApplicationException {

    private static final long serialVersionUID = -3469294107490314077L;

    /** Violation type of a change that found an affected artifact locked. */
    public static final String TYPE_ITEM_LOCKED = "type_item_locked";

    /** Violation type of a status class change that breaks existing dependencies. */
    public static final String TYPE_METASTATUS = "type_metastatus";

    private static final String CODE_DEPENDENCY_VIOLATION = "Dependency violation: ";

    private final String mViolationType;

    private final int mViolationCount;

    /**
     * An artifact the change affects is locked by another change.
     *
     * @param lockInfo the lock that is in the way
     */
    public DependencyViolationException(LockInfo lockInfo) {
        super(CODE_DEPENDENCY_VIOLATION + TYPE_ITEM_LOCKED
            + (lockInfo == null ? "" : " (" + lockInfo.getAction() + " by " + lockInfo.getCreatedByUsername() + ")"));
        mViolationType = TYPE_ITEM_LOCKED;
        mViolationCount = 1;
    }

    /**
     * A change of status classes would break dependencies.
     *
     * @param violationCount the number of dependencies that would be broken
     */
    public DependencyViolationException(int violationCount) {
        super(CODE_DEPENDENCY_VIOLATION + TYPE_METASTATUS + " (" + violationCount + " dependencies)");
        mViolationType = TYPE_METASTATUS;
        mViolationCount = violationCount;
    }

    /**
     * A change of one artifact breaks a dependency rule.
     *
     * @param artifactId the artifact
     * @param message what is wrong
     * @param violationType the rule that is broken, e.g. "type_open_child"
     */
    public DependencyViolationException(ArtifactKey artifactId, String message, String violationType) {
        super(CODE_DEPENDENCY_VIOLATION + violationType + ": " + message + " (" + artifactId + ")");
        mViolationType = violationType;
        mViolationCount = 1;
    }

    /**
     * A dependency between two artifacts breaks a rule.
     *
     * @param parentId the parent artifact
     * @param childId the child artifact
     * @param message what is wrong
     * @param violationType the rule that is broken, e.g. "type_cycle"
     */
    public DependencyViolationException(ArtifactKey parentId, ArtifactKey childId, String message,
                                        String violationType) {
        super(CODE_DEPENDENCY_VIOLATION + violationType + ": " + message + " (parent " + parentId + ", child "
            + childId + ")");
        mViolationType = violationType;
        mViolationCount = 1;
    }

    /**
     * @return the rule that is broken, e.g. "type_closed_parent" or "type_item_locked"
     */
    public String getViolationType() {
        return mViolationType;
    }

    /**
     * @return the number of dependencies the change would break
     */
    public int getViolationCount() {
        return mViolationCount;
    }
}
