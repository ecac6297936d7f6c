package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.taskmgr.TaskGroupFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.services.core.FolderList;

/**
 * A list of task groups, one {@link TaskGroupRow} per task group.
 *
 * @param <T> the row class
 */
public class TaskGroupList<T> extends FolderList<T> {

    private static final long serialVersionUID = 4466183470452291062L;

    /**
     * The query of the list: the columns of {@link TaskGroupRow}, all selected, the key being that
     * of the task group table; and the member "deleted" (the deleted flag of the task group) for
     * the callers' conditions.
     *
     * @param taskGroup the task group table
     * @return the query
     */
    public static Query getBaseQuery(TaskGroupFields taskGroup) {
        FolderFields folder = taskGroup.extensionFolder();
        Query query = new Query("task group list");
        query.addSelect(query.addMember(taskGroup.id(), "id"));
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
        query.addSelect(query.addMember(taskGroup.status(), "status"));
        query.addSelect(query.addMember(taskGroup.statusRollup(), "statusRollup"));
        query.addMember(folder.deleted(), "deleted");
        return query;
    }
}
