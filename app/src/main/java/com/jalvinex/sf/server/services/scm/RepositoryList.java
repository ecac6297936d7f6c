package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.scm.RepositoryFields;
import com.jalvinex.sf.server.services.core.FolderList;

/**
 * A list of SCM repositories.
 *
 * @param <T> the row class, {@link RepositoryRow}
 */
public class RepositoryList<T> extends FolderList<T> {

    private static final long serialVersionUID = 664207987161373779L;

    /**
     * The query of the list: the columns of a folder list read from the repository's folder, and the
     * columns of {@link RepositoryRow} read from the repository. The repository table is the first
     * table of the query, so its columns can be named as "scm_repository.&lt;column&gt;".
     *
     * @param fields the repository table
     * @return the query
     */
    public static Query getBaseQuery(RepositoryFields fields) {
        Query query = FolderList.getBaseQuery(fields.extensionFolder());
        query.addSelect(query.addMember(fields.repositoryPath(), "repositoryPath"));
        query.addSelect(query.addMember(fields.systemId(), "systemId"));
        query.addSelect(query.addMember(fields.searchEnabled(), "isSearchEnabled"));
        return query;
    }
}
