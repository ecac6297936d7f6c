package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.types.ArtifactKey;

/**
 * Thrown when a dependency would give an artifact a second parent.
 */
public class DependencyParentAlreadyExistViolationException extends DependencyViolationException {

    private static final long serialVersionUID = -2070032696823270094L;

    /**
     * @param parentId the new parent
     * @param childId the child that has a parent already
     */
    public DependencyParentAlreadyExistViolationException(ArtifactKey parentId, ArtifactKey childId) {
        super(parentId, childId, "The child artifact has a parent already", "type_parent_exists");
    }
}
