package com.jalvinex.sf.server.apps.sfmain.comment;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.CommentFields;
import com.jalvinex.sf.server.services.core.DataList;

import java.util.Map;

/**
 * Comment data export query specification. This export query inherits from
 * AbstractSearchExportQuery and provides project path, folder path and prefix
 * fields in the export data to which these fields are related to the object
 * that they are attached to.
 *
 */
public class CommentExportQuery extends AbstractSearchExportQuery {

    private static final Logger smLogger = Logger.getLogger(CommentExportQuery.class);

    private Query mCommentQuery;

    private Query mAllCommentsQuery;

    /**
     * Default constructor
     */
    public CommentExportQuery() {
        super();
    }

    /*
     * @see AbstractSearchExportQuery#generateQuery()
     */
    protected void generateQuery() {
        //Regular export list query
        generateQuery(true);
        // The all-comments query is captured before the reset. Without resetQuery the second build
        // would add its members and transaction clause onto the first query.
        setAllCommentsQuery(getQuery());
        resetQuery();
        //Query restricted to a single transaction
        generateQuery(false);
        // This second query has the same selects plus a transaction filter bound to "indexParam1".
        setCommentQuery(getQuery());
    }
    
    /**
     * Builds the comment query
     * @param allComments whether all comments of the object are queried
     *            instead of only those of one transaction
     */
    protected void generateQuery(boolean allComments) {
        try {
            CommentFields comment = new CommentFields();

            // Keep this select order. The post processor reads the object id by position 1, and
            // the three appended column names assume exactly these five columns come first.
            FieldElement id = addMember(comment.id());
            FieldElement objectId = addMember(comment.objectId());
            FieldElement description = addMember(comment.description());
            FieldElement username = addMember(comment.createdBy().username());
            FieldElement fullName = addMember(comment.createdBy().fullName());

            addSelect(id);
            addSelect(objectId);
            addSelect(description);
            addSelect(username);
            addSelect(fullName);

            // Both variants are bound to the "id" option, which must hold the object the comments
            // belong to.
            addWhere(new EqualityClause(objectId, EqualityClause.EQUALS, new BindVariable("id")));
            
            //Add transaction id if only one transaction's comment is queried
            if(!allComments) {
                FieldElement transactionId = addMember(comment.transactionId());
                // The bind name must match the key execute puts into the options map.
                addWhere(new EqualityClause(transactionId, EqualityClause.EQUALS, new BindVariable("indexParam1")));
            }
        } catch (QueryException e) {
            smLogger.fatal("Failed initializing CommentExportQuery", e);
            throw new SfSystemException(e);
        }

    }

    /**
     * Accessor to the comment query object
     * @param commentsQuery comment query object
     */
    private void setCommentQuery(Query commentsQuery) {
        this.mCommentQuery = commentsQuery;
    }

    /**
     * Accessor to the comment query object
     * @return comment query object
     */
    private Query getCommentQuery() {
        return this.mCommentQuery;
    }
    
    /**
     * Accessor to the all comments query object
     * @param commentsQuery all comments query object
     */
    private void setAllCommentsQuery(Query commentsQuery) {
        this.mAllCommentsQuery = commentsQuery;
    }

    /**
     * Accessor to the all comments query object
     * @return all comments query object
     */
    private Query getAllCommentsQuery() {
        return this.mAllCommentsQuery;
    }

    /**
     * Runs the comment query and appends the project path, folder path and
     * object prefix columns.
     */
    public DataList execute(Map options) {
        Query query = null;
        @SuppressWarnings("unchecked")
        Map<String, String> additionalIndexParameters = (Map<String, String>) options
            .get("additionalIndexParameters");
        // Only the presence of "commentExists" is checked, not its value. If "transactionId" is
        // missing, null is bound as the transaction id.
        if (additionalIndexParameters != null
            && additionalIndexParameters.containsKey("commentExists")) {
            String transactionId = additionalIndexParameters
                .get("transactionId");
            smLogger.debug("Querying comment in transaction: "
                + transactionId);
            query = getCommentQuery();
            // The caller's options map is changed in place so the transaction query can bind it.
            options.put("indexParam1", transactionId);
        } else {
            smLogger.debug("Querying all comments");
            query = getAllCommentsQuery();
        }

        // The same Query objects are reused across calls, so clearing first keeps post processors
        // from stacking up.
        query.clearPostProcessor();

        CommentExportListPostProcessor commentExportListPostProcessor = new CommentExportListPostProcessor();
        query.addPostProcessor(commentExportListPostProcessor);

        DataList dataList = query.execute(options);
        dataList = checkIfDeleted(dataList);
        String[] columnNames = dataList.getColumnNames();
        // Three extra names for the columns the post processor appends. For example, 5 selected
        // columns become 8 names.
        String[] updatedColumnNames = new String[columnNames.length + 3];
        int i;
        for (i = 0; i < columnNames.length; i++) {
            updatedColumnNames[i] = columnNames[i];
        }
        updatedColumnNames[i++] = "pp_projectPath";
        updatedColumnNames[i++] = "pp_folderPath";
        updatedColumnNames[i++] = "pp_objectPrefix";
        dataList.setColumnNames(updatedColumnNames);
        return dataList;
    }

}
