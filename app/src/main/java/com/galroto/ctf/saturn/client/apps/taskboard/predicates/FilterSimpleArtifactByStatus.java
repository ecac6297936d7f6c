/*
 * Guava Predicate that matches SimpleArtifacts whose status equals a non-empty status fixed at
 * construction.
 */
package com.galroto.ctf.saturn.client.apps.taskboard.predicates;

import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;
import com.google.common.base.Predicate;

import org.apache.commons.lang.Validate;

/**
 * A Predicate to filter SimpleArtifacts by status.
 * 
 */
public class FilterSimpleArtifactByStatus implements Predicate<SimpleArtifact> {

    String mStatus;

    public FilterSimpleArtifactByStatus(String status) {
        Validate.notEmpty(status, "status can't be empty");
        mStatus = status;
    }

    @Override
    public boolean apply(SimpleArtifact artifact) {
        // Equals is called on the validated stored status, so an artifact with a null status
        // yields false instead of throwing.
        return mStatus.equals(artifact.getStatus());
    }
}
