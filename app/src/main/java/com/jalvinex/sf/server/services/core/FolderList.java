package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;

/**
 * A list of folders, as {@link FolderRow}s.
 *
 * @param <T> the row class
 */
public class FolderList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 1936376365868548298L;

    /**
     * The query of a folder list: the columns of the rows, under the names of the row properties,
     * and the deleted flag ("deleted") for the callers' conditions.
     *
     * @param folder the folder fields of the query
     * @return the query
     */
    public static Query getBaseQuery(FolderFields folder) {
        Query query = new Query("folder list");
        query.addSelect(query.addMember(folder.id(), "id"));
        query.addSelect(query.addMember(folder.project().path(), "projectPathString"));
        query.addSelect(query.addMember(folder.project().title(), "projectTitle"));
        query.addSelect(query.addMember(folder.project().id(), "projectId"));
        query.addSelect(query.addMember(folder.parentFolder().path(), "parentFolderPathString"));
        query.addSelect(query.addMember(folder.parentFolder().id(), "parentFolderId"));
        query.addSelect(query.addMember(folder.path(), "pathString"));
        query.addSelect(query.addMember(folder.title(), "title"));
        query.addSelect(query.addMember(folder.description(), "description"));
        query.addSelect(query.addMember(folder.dateCreated(), "dateCreated"));
        query.addSelect(query.addMember(folder.dateLastModified(), "dateLastModified"));
        query.addSelect(query.addMember(folder.createdBy().username(), "createdByUsername"));
        query.addSelect(query.addMember(folder.createdBy().fullName(), "createdByFullName"));
        query.addSelect(query.addMember(folder.lastModifiedBy().username(), "lastModifiedByUsername"));
        query.addSelect(query.addMember(folder.lastModifiedBy().fullName(), "lastModifiedByFullName"));
        query.addSelect(query.addMember(folder.displayPosition(), "displayPosition"));
        query.addMember(folder.deleted(), "deleted");
        return query;
    }
}
