package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.frs.ReleaseFields;
import com.jalvinex.sf.server.services.core.FolderList;

/**
 * A list of releases.
 *
 * @param <T> the row class, {@link ReleaseRow}
 */
public class ReleaseList<T> extends FolderList<T> {

    private static final long serialVersionUID = -2693834459016908570L;

    /**
     * The query of the list: the columns of a folder list read from the release's folder, and the
     * columns of {@link ReleaseRow} read from the release and its package. The release table is the
     * first table of the query, so its columns can be named as "frs_release.&lt;column&gt;".
     *
     * @param fields the release table
     * @return the query
     */
    public static Query getBaseQuery(ReleaseFields fields) {
        Query query = FolderList.getBaseQuery(fields.extensionFolder());
        query.addSelect(query.addMember(fields.extensionFolder().parentFolder().title(), "packageTitle"));
        query.addSelect(query.addMember(fields.status(), "status"));
        query.addSelect(query.addMember(fields.maturity().value(), "maturity"));
        query.addSelect(query.addMember(fields.downloaded(), "downloaded"));
        return query;
    }
}
