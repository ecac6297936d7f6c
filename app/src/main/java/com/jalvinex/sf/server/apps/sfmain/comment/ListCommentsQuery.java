package com.jalvinex.sf.server.apps.sfmain.comment;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.CommentFields;
import com.jalvinex.sf.server.services.comment.CommentList;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Object that encapsulates the logic of querying for ordered Comment objects.
 */
public class ListCommentsQuery {
    private static final String OBJECT_ID = "objectId";

    /**
     * Logger
     */
    private static final Logger smLogger = Logger
        .getLogger(ListCommentsQuery.class);

    /**
     * Gets a Query that can be used to find an ordered, filterable list of
     * Comment entities. Callers can custom alter the Query in question by
     * adding additional WHERE clauses or ORDER BY columns to it.
     * 
     * @return A Query that can query over an ordered list of Comment entities.
     */
    public static Query getListCommentsQueryBase() {
        // A fresh Query is built on each call, so clauses a caller adds never leak into later
        // queries.
        try {
            CommentFields commentFields = new CommentFields();
            Query commentQuery = new Query();

            FieldElement idElement = commentQuery.addMember(
                commentFields.id(), "id");
            FieldElement objIdElement = commentQuery.addMember(commentFields
                .objectId(), OBJECT_ID);
            FieldElement xtnIdElement = commentQuery.addMember(commentFields
                .transactionId(), "transactionId");
            FieldElement commentElement = commentQuery.addMember(commentFields
                .description(), "description");
            FieldElement userElement = commentQuery.addMember(commentFields
                .createdBy().username(), "createdBy");
            FieldElement userFullnameElement = commentQuery.addMember(
                commentFields.createdBy().fullName(), "createdByFullname");
            FieldElement dateElement = commentQuery.addMember(commentFields
                .dateCreated(), "dateCreated");

            commentQuery.addSelect(idElement);
            commentQuery.addSelect(objIdElement);
            commentQuery.addSelect(xtnIdElement);
            commentQuery.addSelect(commentElement);
            commentQuery.addSelect(userElement);
            commentQuery.addSelect(userFullnameElement);
            commentQuery.addSelect(dateElement);

            // Filter by the owning object and order by creation date
            commentQuery.addWhere(new EqualityClause(objIdElement,
                EqualityClause.EQUALS, new BindVariable(OBJECT_ID)));
            // Rows come back sorted by creation date.
            commentQuery.addOrderByColumn(dateElement, 1);

            return commentQuery;
        } catch (QueryException e) {
            smLogger.fatal("Failed initializing ListCommentsQuery", e);
            throw new SfSystemException(e);
        }
    }

    /**
     * Performs a specific ListCommentsQuery base query and returns the result.
     * 
     * @param objectId
     *            the ID of the type who returns associated comments
     * @return the resulting datalist
     */
    public static CommentList execute(ObjectKey objectId) {
        // bind variable map 
        Map paramMap = new HashMap();
        // The GUID is bound, not the key itself. A null objectId throws here before any query
        // runs.
        paramMap.put(OBJECT_ID, objectId.getGuid());

        // The cast relies on execute returning the CommentList instance passed in.
        return ((CommentList) getListCommentsQueryBase().execute(
            new CommentList(), paramMap));
    }
}
