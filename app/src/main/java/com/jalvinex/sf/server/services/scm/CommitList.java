package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.scm.CommitFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of commits.
 *
 * @param <T> the row class, {@link CommitRow}
 */
public class CommitList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -2275659713741473451L;

    /**
     * The query of the list: the columns of {@link CommitRow} read from the commit, its item and its
     * repository folder, and the members "deleted" and "folderDeleted" to restrict it by.
     *
     * @param fields the commit table
     * @return the query
     */
    public static Query getBaseQuery(CommitFields fields) {
        ItemFields item = fields.extensionItem();
        FolderFields folder = item.folder();
        Query query = new Query();
        query.addSelect(query.addMember(fields.id(), "id"));
        query.addSelect(query.addMember(folder.project().path(), "projectPathString"));
        query.addSelect(query.addMember(folder.project().title(), "projectTitle"));
        query.addSelect(query.addMember(folder.project().id(), "projectId"));
        query.addSelect(query.addMember(folder.path(), "folderPathString"));
        query.addSelect(query.addMember(item.name(), "name"));
        query.addSelect(query.addMember(item.title(), "title"));
        query.addSelect(query.addMember(item.createdBy().username(), "createdBy"));
        query.addSelect(query.addMember(item.createdBy().fullName(), "createdByFullname"));
        query.addSelect(query.addMember(item.dateCreated(), "dateCreated"));
        query.addSelect(query.addMember(item.lastModifiedBy().username(), "lastModifiedBy"));
        query.addSelect(query.addMember(item.dateLastModified(), "dateLastModified"));
        query.addSelect(query.addMember(fields.commitMessage(), "commitMessage"));
        query.addMember(item.deleted(), "deleted");
        query.addMember(folder.deleted(), "folderDeleted");
        return query;
    }
}
