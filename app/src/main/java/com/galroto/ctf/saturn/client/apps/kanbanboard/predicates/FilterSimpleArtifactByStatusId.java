package com.galroto.ctf.saturn.client.apps.kanbanboard.predicates;

import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;

import java.util.function.Predicate;

import org.apache.commons.lang.Validate;

/**
 * A predicate that applies a filter on {@link SimpleArtifact} object based on the Artifact's
 * statusId attribute.
 */
public class FilterSimpleArtifactByStatusId implements Predicate<SimpleArtifact> {
    
    String mStatusId;
    
    public FilterSimpleArtifactByStatusId(String statusId) {
        // Null or empty ids are rejected here, so test can call equals on the stored id without a
        // null check.
        Validate.notEmpty(statusId, "status can't be empty");
        mStatusId = statusId;
    }
    
    @Override
    public boolean test(SimpleArtifact artifact) {
        
        // An artifact whose status id is null never matches.
        return mStatusId.equals(artifact.getStatusId());
    }
    
}
