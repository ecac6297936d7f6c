package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.scm.ScmFileFields;
import com.jalvinex.sf.server.fields.scm.ScmFileVersionFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of file versions changed by commits.
 *
 * @param <T> the row class, {@link ScmFileRow}
 */
public class ScmFileList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 4084262538170172141L;

    /**
     * The query of the list: the columns of {@link ScmFileRow} read from the file version and its
     * file, and the member "repositoryId" to restrict it by.
     *
     * @param fields the file version table
     * @return the query
     */
    public static Query getBaseQuery(ScmFileVersionFields fields) {
        ScmFileFields file = fields.fileId();
        Query query = new Query();
        query.addSelect(query.addMember(file.id(), "id"));
        query.addSelect(query.addMember(fields.commitId().id(), "commitId"));
        query.addSelect(query.addMember(file.filename(), "filename"));
        query.addSelect(query.addMember(fields.version(), "version"));
        query.addSelect(query.addMember(fields.status(), "status"));
        query.addMember(file.repositoryId().id(), "repositoryId");
        return query;
    }
}
