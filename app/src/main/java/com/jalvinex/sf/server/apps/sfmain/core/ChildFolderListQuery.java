package com.jalvinex.sf.server.apps.sfmain.core;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * Query for the child folders of a folder: the folders of the same project whose parent is the
 * folder, not deleted, sorted by path. The children of a project's root folder are its top-level
 * folders.
 */
public class ChildFolderListQuery {

    /**
     * @param parentPath the path of the parent folder, not null
     * @return the child folders of the folder
     */
    public static FolderList executeQuery(FolderPath parentPath) {
        Query query = FolderList.getBaseQuery(new FolderFields());
        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS,
                parentPath.getProjectPathString()));
        query.addWhere(new EqualityClause(query.getFieldElement("parentFolderPathString"), EqualityClause.EQUALS,
                parentPath.getFolderPathString()));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));
        query.addOrderByColumn(query.getFieldElement("pathString"));
        return (FolderList) query.execute(new FolderList());
    }
}
