/*
 * Guava Predicate that matches SimpleArtifacts whose parent id equals a non-empty id fixed at
 * construction.
 */
package com.galroto.ctf.saturn.client.apps.taskboard.predicates;

import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;
import com.google.common.base.Predicate;

import org.apache.commons.lang.Validate;

/**
 * A Predicate to filter SimpleArtifacts by parent id.
 * 
 */
public class FilterSimpleArtifactByParent implements Predicate<SimpleArtifact> {

    String mParentId;

    public FilterSimpleArtifactByParent(String parentId) {
        Validate.notEmpty(parentId, "parent id can't be empty");
        mParentId = parentId;
    }

    @Override
    public boolean apply(SimpleArtifact artifact) {
        // Equals is called on the validated stored id, so an artifact with a null parent id yields
        // false instead of throwing.
        return mParentId.equals(artifact.getParentId());
    }
}
