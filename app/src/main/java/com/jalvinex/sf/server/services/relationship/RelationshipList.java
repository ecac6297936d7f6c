package com.jalvinex.sf.server.services.relationship;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.RelationshipFields;
import com.jalvinex.sf.server.services.core.GenericDataList;

/**
 * A list of relationships, one generic row per relationship.
 */
public class RelationshipList extends GenericDataList {

    private static final long serialVersionUID = 28168682015488587L;

    /**
     * The query of a relationship list: the relationship, its origin and target ("originId",
     * "targetId") and descriptions, and its type name ("relationshipTypeName") and deleted flag
     * ("deleted") for the callers' conditions.
     *
     * @param relationship the relationship fields of the query
     * @return the query
     */
    public static Query getBaseQuery(RelationshipFields relationship) {
        Query query = new Query("relationship list");
        query.addSelect(query.addMember(relationship.id(), "id"));
        query.addSelect(query.addMember(relationship.originId(), "originId"));
        query.addSelect(query.addMember(relationship.targetId(), "targetId"));
        query.addSelect(query.addMember(relationship.relationshipTypeName(), "relationshipTypeName"));
        query.addSelect(query.addMember(relationship.forwardDescription(), "forwardDescription"));
        query.addSelect(query.addMember(relationship.backDescription(), "backDescription"));
        query.addMember(relationship.deleted(), "deleted");
        return query;
    }
}
