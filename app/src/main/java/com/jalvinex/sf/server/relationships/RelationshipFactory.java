package com.jalvinex.sf.server.relationships;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds relationship types by name.
 */
public class RelationshipFactory {

    /** The known relationship types by name. */
    private static final Map<String, Relationship> smRelationships = new HashMap<String, Relationship>();

    static {
        register(GenericRelationship.getRelationship());
        register(ArtifactDependencyRelationship.getRelationship());
        register(ArtifactReleaseRelationship.getRelationship());
        register(ArtifactResolvedReleaseRelationship.getRelationship());
        register(ArtifactAssignmentRelationship.getRelationship());
        register(TaskAssignmentRelationship.getRelationship());
        register(TaskDependencyRelationship.getRelationship());
        register(PlanningFolderReleaseRelationship.getRelationship());
        register(OptionalDocumentReviewerRelationship.getRelationship());
        register(RequiredDocumentReviewerRelationship.getRelationship());
    }

    private RelationshipFactory() {
    }

    private static void register(Relationship relationship) {
        smRelationships.put(relationship.getName(), relationship);
    }

    /**
     * @param name the name of a relationship type
     * @return the relationship type of that name; a plain {@link Relationship} of that name for a
     *         type no class stands for
     */
    public static Relationship getRelationship(String name) {
        Relationship relationship = smRelationships.get(name);
        return (relationship != null) ? relationship : new Relationship(name);
    }
}
