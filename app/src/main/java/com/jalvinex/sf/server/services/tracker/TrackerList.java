package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.tracker.TrackerFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.services.core.FolderList;

/**
 * A list of trackers, one {@link TrackerRow} per tracker.
 *
 * @param <T> the row class
 */
public class TrackerList<T> extends FolderList<T> {

    private static final long serialVersionUID = -7377104180049442839L;

    /**
     * The query of the list: the columns of {@link TrackerRow}, all selected, the key being that of
     * the tracker table; and the member "deleted" (the deleted flag of the tracker) for the
     * callers' conditions.
     *
     * @param tracker the tracker table
     * @return the query
     */
    public static Query getBaseQuery(TrackerFields tracker) {
        FolderFields folder = tracker.extensionFolder();
        Query query = new Query("tracker list");
        query.addSelect(query.addMember(tracker.id(), "id"));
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
        query.addSelect(query.addMember(tracker.icon(), "icon"));
        query.addMember(folder.deleted(), "deleted");
        return query;
    }
}
