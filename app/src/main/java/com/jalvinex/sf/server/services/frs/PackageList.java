package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.frs.PackageFields;
import com.jalvinex.sf.server.services.core.FolderList;

/**
 * A list of packages.
 *
 * @param <T> the row class, {@link PackageRow}
 */
public class PackageList<T> extends FolderList<T> {

    private static final long serialVersionUID = -2477900630878627006L;

    /**
     * The query of the list: the columns of a folder list read from the package's folder, and the
     * columns of {@link PackageRow} read from the package. The package table is the first table of
     * the query, so its columns can be named as "frs_package.&lt;column&gt;".
     *
     * @param fields the package table
     * @return the query
     */
    public static Query getBaseQuery(PackageFields fields) {
        Query query = FolderList.getBaseQuery(fields.extensionFolder());
        query.addSelect(query.addMember(fields.status(), "status"));
        query.addSelect(query.addMember(fields.isPublished(), "isPublished"));
        query.addSelect(query.addMember(fields.downloaded(), "downloaded"));
        return query;
    }
}
