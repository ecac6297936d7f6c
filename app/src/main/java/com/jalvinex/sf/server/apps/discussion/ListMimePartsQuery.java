/*
 * Reads the MIME parts stored for a discussion post. execute builds a fresh list query on each
 * call, binds the post's GUID to "postId", and returns that post's parts ordered by part id, each
 * linked to its stored file for the file name and raw file id. getHeader runs a separate, lighter
 * query that fetches only the header of the post's top-level part, the one with no parent. A
 * QueryException while building the list query is logged and rethrown as SfSystemException.
 */
package com.jalvinex.sf.server.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.discussion.MimePartFields;
import com.jalvinex.sf.server.fields.sfmain.StoredFileFields;
import com.jalvinex.sf.server.services.discussion.MimePartList;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.HashMap;
import java.util.Map;

public class ListMimePartsQuery {

    private static final String POST_ID = "postId";

    private static final Logger smLogger = Logger.getLogger(ListMimePartsQuery.class);

    /**
     * Nothing is cached: a new Query is assembled on every call, so every execute pays the
     * construction cost.
     */
    private static Query getListMimePartsQuery() {
        try {
            MimePartFields mimePartFields = new MimePartFields();
            StoredFileFields storedFileFields = new StoredFileFields();

            Query query = new Query();

            FieldElement id = query.addMember(mimePartFields.id(), "id");
            FieldElement parentMimeId = query.addMember(mimePartFields.parentMimeId().id(), "parentMimeId");
            FieldElement postId = query.addMember(mimePartFields.postId().id(), "postId");
            FieldElement header = query.addMember(mimePartFields.header(), "header");
            FieldElement isMultipart = query.addMember(mimePartFields.isMultipart(), "isMultipart");
            FieldElement isPrimary = query.addMember(mimePartFields.isPrimary(), "isPrimary");
            FieldElement fileId = query.addMember(mimePartFields.fileId().id(), "fileId");
            FieldElement mimeType = query.addMember(mimePartFields.mimeType(), "mimeType");
            // The stored file id is registered only as the join target for fileId and is never
            // added to the select list.
            FieldElement storedFileId = query.addMember(storedFileFields.id(), "relStoredFileid");
            FieldElement fileName = query.addMember(storedFileFields.fileName(), "fileName");
            FieldElement rawFileId = query.addMember(storedFileFields.rawFileId(), "rawFileId");

            query.addSelect(id);
            query.addSelect(parentMimeId);
            query.addSelect(postId);
            query.addSelect(header);
            query.addSelect(isMultipart);
            query.addSelect(isPrimary);
            query.addSelect(fileId);
            query.addSelect(mimeType);
            query.addSelect(fileName);
            query.addSelect(rawFileId);

            // postId is both a selected column and the filter key, and it is bound to the post's
            // GUID when the query executes.
            query.addWhere(new EqualityClause(postId, EqualityClause.EQUALS, new BindVariable(POST_ID)));
            // Links each part's fileId to a stored file id, which is what lets fileName and
            // rawFileId be selected alongside the part columns.
            LeftJoinClause relStoredFileJoin = new LeftJoinClause(fileId, storedFileId);
            query.addWhere(relStoredFileJoin);
            // Rows come back ordered by the mime part id.
            query.addOrderByColumn(id, 0);
            return query;
        } catch (QueryException ex) {
            smLogger.fatal("Failed initializing ListMimePartsQuery", ex);
            throw new SfSystemException(ex);
        }
    }

    /**
     * The Query fills the new, empty MimePartList passed in, and that list is returned. id must
     * not be null, because its GUID is read at once.
     */
    public static MimePartList execute(ObjectKey id) {
        Map bindings = new HashMap();
        bindings.put(POST_ID, id.getGuid());

        return (MimePartList) ListMimePartsQuery.getListMimePartsQuery().execute(
                new com.jalvinex.sf.server.services.discussion.MimePartList(), bindings);
    }

    /**
     * Expects the post to have at least one part with no parent. The first row is taken without a
     * size check, and no order is set, so if several parts lack a parent, which one is returned is
     * not fixed.
     */
    public static String getHeader(ObjectKey postId) {
        Query query = new Query();
        MimePartFields mimePartFields = new MimePartFields();

        FieldElement postIdField = query.addMember(mimePartFields.postId().id(), "postId");
        FieldElement header = query.addMember(mimePartFields.header(), "header");
        // parentMimeId is registered only to filter on it, and header is the only selected column.
        FieldElement parentMimeId = query.addMember(mimePartFields.parentMimeId().id(), "parentMimeId");

        query.addSelect(header);

        query.addWhere(new EqualityClause(postIdField, EqualityClause.EQUALS, new BindVariable(POST_ID)));
        // A null parent mime id marks a top-level part, which picks out the root of the post's
        // MIME tree.
        query.addWhere(new NullClause(parentMimeId, NullClause.IS_NULL));

        Map bindings = new HashMap();
        bindings.put(POST_ID, postId.getGuid());

        com.jalvinex.sf.server.services.discussion.MimePartList list =
                (com.jalvinex.sf.server.services.discussion.MimePartList) query.execute(
                        new com.jalvinex.sf.server.services.discussion.MimePartList(),
                        bindings);

        com.jalvinex.sf.server.services.discussion.MimePartRow row =
                (com.jalvinex.sf.server.services.discussion.MimePartRow) list.get(0);

        return row.getHeader();
    }
}
