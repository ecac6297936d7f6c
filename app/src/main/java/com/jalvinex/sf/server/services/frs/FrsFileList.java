package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.frs.FrsFileFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.StoredFileFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of files of releases.
 *
 * @param <T> the row class, {@link FrsFileRow}
 */
public class FrsFileList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -3902774491719252616L;

    /**
     * The query of the list: the columns of {@link FrsFileRow} read from the file, its item, its
     * stored content, its release and the release's package, and the members "deleted",
     * "folderDeleted" and "releaseId" to restrict it by.
     *
     * @param fields the file table
     * @return the query
     */
    public static Query getBaseQuery(FrsFileFields fields) {
        ItemFields item = fields.extensionItem();
        FolderFields release = item.folder();
        FolderFields pkg = release.parentFolder();
        StoredFileFields content = fields.contentId();
        Query query = new Query();
        query.addSelect(query.addMember(fields.id(), "id"));
        query.addSelect(query.addMember(item.title(), "title"));
        query.addSelect(query.addMember(item.name(), "name"));
        query.addSelect(query.addMember(fields.description(), "description"));
        query.addSelect(query.addMember(fields.status(), "status"));
        query.addSelect(query.addMember(content.fileName(), "filename"));
        query.addSelect(query.addMember(content.mimeType(), "mimeType"));
        query.addSelect(query.addMember(content.fileSize(), "fileSize"));
        query.addSelect(query.addMember(content.rawFileId(), "contentId"));
        query.addSelect(query.addMember(release.id(), "folderId"));
        query.addSelect(query.addMember(release.path(), "folderPathString"));
        query.addSelect(query.addMember(release.title(), "releaseTitle"));
        query.addSelect(query.addMember(pkg.id(), "packageId"));
        query.addSelect(query.addMember(pkg.title(), "packageTitle"));
        query.addSelect(query.addMember(pkg.path(), "packagePathString"));
        query.addSelect(query.addMember(release.project().id(), "projectId"));
        query.addSelect(query.addMember(release.project().title(), "projectTitle"));
        query.addSelect(query.addMember(release.project().path(), "projectPathString"));
        query.addSelect(query.addMember(item.createdBy().username(), "createdByUsername"));
        query.addSelect(query.addMember(item.dateCreated(), "dateCreated"));
        query.addSelect(query.addMember(item.lastModifiedBy().username(), "lastModifiedByUsername"));
        query.addSelect(query.addMember(item.dateLastModified(), "dateLastModified"));
        query.addMember(item.deleted(), "deleted");
        query.addMember(release.deleted(), "folderDeleted");
        query.addMember(release.id(), "releaseId");
        return query;
    }
}
