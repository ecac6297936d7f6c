package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.docman.DocumentFolderFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.services.core.FolderList;

/**
 * A list of document folders, one {@link DocumentFolderRow} per document folder.
 *
 * @param <T> the row class
 */
public class DocumentFolderList<T> extends FolderList<T> {

    private static final long serialVersionUID = 6137902146322569911L;

    /**
     * The query of the list: the columns of {@link DocumentFolderRow}, all selected, the key being
     * that of the document folder table; and the member "deleted" (the deleted flag of the document
     * folder) for the callers' conditions.
     *
     * @param documentFolder the document folder table
     * @return the query
     */
    public static Query getBaseQuery(DocumentFolderFields documentFolder) {
        FolderFields folder = documentFolder.extensionFolder();
        Query query = new Query("document folder list");
        query.addSelect(query.addMember(documentFolder.id(), "id"));
        query.addSelect(query.addMember(folder.title(), "title"));
        query.addSelect(query.addMember(folder.description(), "description"));
        query.addSelect(query.addMember(folder.path(), "pathString"));
        query.addSelect(query.addMember(folder.parentFolder().id(), "parentFolderId"));
        query.addSelect(query.addMember(folder.parentFolder().path(), "parentFolderPathString"));
        query.addSelect(query.addMember(folder.project().id(), "projectId"));
        query.addSelect(query.addMember(folder.project().path(), "projectPathString"));
        query.addSelect(query.addMember(folder.project().title(), "projectTitle"));
        query.addSelect(query.addMember(folder.displayPosition(), "displayPosition"));
        query.addSelect(query.addMember(folder.dateCreated(), "dateCreated"));
        query.addSelect(query.addMember(folder.dateLastModified(), "dateLastModified"));
        query.addSelect(query.addMember(folder.createdBy().username(), "createdByUsername"));
        query.addSelect(query.addMember(folder.createdBy().fullName(), "createdByFullName"));
        query.addSelect(query.addMember(folder.lastModifiedBy().username(), "lastModifiedByUsername"));
        query.addSelect(query.addMember(folder.lastModifiedBy().fullName(), "lastModifiedByFullName"));
        query.addMember(folder.deleted(), "deleted");
        return query;
    }
}
