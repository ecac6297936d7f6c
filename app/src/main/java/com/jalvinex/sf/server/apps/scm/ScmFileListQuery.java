package com.jalvinex.sf.server.apps.scm;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.scm.ScmFileFields;
import com.jalvinex.sf.server.fields.scm.ScmFileVersionFields;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.scm.ScmFileList;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.RepositoryKey;

/**
 * Static queries over SCM file data; each call builds a fresh Query.
 */
public class ScmFileListQuery {
    /** Returns the base query over file versions.
     *
     */
    private static Query getQuery() {
        ScmFileVersionFields fields = new ScmFileVersionFields();
        return ScmFileList.getBaseQuery(fields);
    }

    /**
     * Get a ScmFile list by commitKey.
     *
     * @param commitKey the commit key
     * @return a list of associated files
     */
    public static ScmFileList executeQuery(CommitKey commitKey) {
        // Returns the file versions of one commit, matched by commit GUID.
        Query query = getQuery();
        FieldElement commitId = query.getFieldElement("commitId");
        query.addWhere(new EqualityClause(commitId, EqualityClause.EQUALS, commitKey.getGuid()));
        return (ScmFileList)query.execute(new ScmFileList());
    }

    /**
     * Returns the versions of one file path in one repository; the path must match exactly.
     */
    public static ScmFileList executeQuery(RepositoryKey repositoryKey, String filename) {
        Query query = getQuery();
        FieldElement filenameField = query.getFieldElement("filename");
        FieldElement repositoryId = query.getFieldElement("repositoryId");
        query.addWhere(new EqualityClause(filenameField,
                EqualityClause.EQUALS, filename));
        query.addWhere(new EqualityClause(repositoryId,
                EqualityClause.EQUALS, repositoryKey.getGuid()));
        return (ScmFileList)query.execute(new ScmFileList());
    }

    /**
     * Returns if a file exists in a given repository (identified by repositoryKey)
     * @param repositoryKey - SCM repository key
     * @param filename - file in the format "/trunk/readme.txt"
     * @param exactMatch - true if you want to match only that file name, and false if you want to return true
     * even if there is a file whose name starts with it, i.e. if we search for file "a" but there is a file named "aaa" then this
     * will return true.
     */
    public static boolean doesFileExist(RepositoryKey repositoryKey, String filename, boolean exactMatch) {
        // Uses the id-only file query instead of the file version query.
        Query query = getBasicFileQuery();
        FieldElement filenameField = query.getFieldElement("filename");
        FieldElement repositoryId = query.getFieldElement("repositoryId");
        if (exactMatch) {
            query.addWhere(new EqualityClause(filenameField,
                    EqualityClause.EQUALS, filename));
        } else {
            // prefix match
            query.addWhere(new EqualityClause(filenameField,
                    EqualityClause.LIKE, filename+"%"));
        }
        query.addWhere(new EqualityClause(repositoryId,
                EqualityClause.EQUALS, repositoryKey.getGuid()));
        // A single row is enough to answer whether the file exists.
        query.setLimit(1);
        DataList fileList = query.execute();
        if (fileList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Selects only the id. The filename and repositoryId members are registered so the where
     * clauses can refer to them by name.
     */
    private static Query getBasicFileQuery() {
        ScmFileFields fields = new ScmFileFields();
        Query query = new Query();
        FieldElement idField = query.addMember(fields.id(), "id");
        query.addSelect(idField);
        query.addMember(fields.filename(), "filename");
        query.addMember(fields.repositoryId().id(), "repositoryId");
        return query;
    }
}
