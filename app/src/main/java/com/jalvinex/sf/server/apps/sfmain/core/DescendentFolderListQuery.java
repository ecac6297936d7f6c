/*
 * Lists the non-deleted folders at and below a given folder within its project, ordered by path
 * string. Two queries are built once in a private singleton, and each call binds values taken from
 * the FolderPath to one of them. For the project root, every folder except the root entry, whose
 * path is ".", is returned. For any other folder, the result is that folder plus all folders whose
 * path extends it with a dot. A QueryException while building the queries is thrown as
 * SfSystemException during class initialization.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.types.FolderPath;

import java.util.HashMap;
import java.util.Map;

/**
 * Query for querying a specific list of descendent folders. This
 * builds seperate queries for root folder and non-root folder
 * 
 */
public class DescendentFolderListQuery {

    /**
     * These bind variable names must match both the BindVariable names in the constructor and the
     * keys put into the parameter maps in executeQuery.
     */
    private static final String PROJECT_PATH = "projectPath";

    private static final String FOLDER_PATH = "folderPath";

    private static final String FOLDER_PREFIX = "folderPrefix";

    /**
     * Logger
     */
    private static final Logger smLogger = Logger
        .getLogger(DescendentFolderListQuery.class);

    /**
     * Built eagerly when the class loads; its two Query objects are shared by every caller of
     * executeQuery.
     */
    private static final DescendentFolderListQuery smQuery = new DescendentFolderListQuery();

    private Query mRootQuery;

    private Query mQuery;

    /**
     * Private so the static instance is the only one.
     */
    private DescendentFolderListQuery() {
        try {
            FolderFields folder = new FolderFields();
            // Each query starts from its own base query, so its field elements are looked up by
            // name from that same query.
            mRootQuery = FolderList.getBaseQuery(folder);
            FieldElement projectPath = mRootQuery
                .getFieldElement("projectPathString");
            FieldElement descFolderPath = mRootQuery
                .getFieldElement("pathString");
            FieldElement descFolderDeleted = mRootQuery
                .getFieldElement("deleted");
            mRootQuery.addWhere(new EqualityClause(projectPath,
                EqualityClause.EQUALS, new BindVariable(PROJECT_PATH)));
            // The literal "." is the root folder's own path string, so this excludes the root
            // itself from the root listing.
            mRootQuery.addWhere(new EqualityClause(descFolderPath,
                EqualityClause.NOT_EQUALS, "."));
            mRootQuery.addWhere(new EqualityClause(descFolderDeleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
            mRootQuery.addOrderByColumn(descFolderPath);

            // Field elements from the root query are not reused; fresh ones are looked up from
            // this second base query.
            mQuery = FolderList.getBaseQuery(folder);
            projectPath = mQuery.getFieldElement("projectPathString");
            descFolderPath = mQuery.getFieldElement("pathString");
            descFolderDeleted = mQuery
                .getFieldElement("deleted");
            mQuery.addWhere(new EqualityClause(projectPath,
                EqualityClause.EQUALS, new BindVariable(PROJECT_PATH)));
            mQuery.addWhere(new EqualityClause(descFolderDeleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
            // Either the folder itself or any descendant. For path "a.b", the bindings are "a.b"
            // and "a.b.%", which match "a.b" and "a.b.c.d" but not a sibling such as "a.bc".
            mQuery.addWhere(new OrCombiner(new WhereElement[] {
                new EqualityClause(descFolderPath, EqualityClause.EQUALS,
                    new BindVariable(FOLDER_PATH)),
                new EqualityClause(descFolderPath, EqualityClause.LIKE,
                    new BindVariable(FOLDER_PREFIX)), }

            ));
            mQuery.addOrderByColumn(descFolderPath);
        } catch (QueryException e) {
            smLogger.fatal("Failed initializing DescendentFolderListQuery", e);
            throw new SfSystemException(e);
        }

    }

    private Query getRootQuery() {
        return mRootQuery;
    }

    private Query getQuery() {
        return mQuery;
    }

    public static FolderList executeQuery(FolderPath parentPath) {
        // Selects the root query, which binds only the project path, or the general query, which
        // also needs the folder path and prefix.
        if (parentPath.isRootFolder()) {
            Query rootQuery = smQuery.getRootQuery();
            //bind variable map 
            Map paramMap = new HashMap();
            paramMap.put(PROJECT_PATH, parentPath.getProjectPathString());
            return ((FolderList) rootQuery.execute(new FolderList(), paramMap));
        } else {
            Query query = smQuery.getQuery();
            //bind variable map 
            Map paramMap = new HashMap();
            paramMap.put(PROJECT_PATH, parentPath.getProjectPathString());
            paramMap.put(FOLDER_PATH, parentPath.getFolderPathString());
            // The trailing dot before the wildcard keeps the prefix match to children of this
            // folder rather than to every name that starts with the same text.
            paramMap.put(FOLDER_PREFIX, parentPath.getFolderPathString()
                + "." + "%");
            return ((FolderList) query.execute(new FolderList(), paramMap));
        }
    }

}
