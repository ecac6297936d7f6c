package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.types.ArtifactKey;

/**
 * Thrown when a dependency would put an open child artifact under a closed parent.
 */
public class DependencyMetastatusErrorViolationException extends DependencyViolationException {

    private static final long serialVersionUID = -1398389505671231423L;

    /**
     * @param parentId the closed parent
     * @param childId the open child
     */
    public DependencyMetastatusErrorViolationException(ArtifactKey parentId, ArtifactKey childId) {
        super(parentId, childId, "An open artifact cannot be the child of a closed artifact", "type_metastatus_error");
    }
}
