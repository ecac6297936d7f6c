package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.discussion.ForumFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.services.core.FolderList;

/**
 * A list of forums, one {@link ForumRow} per forum.
 *
 * @param <T> the row class
 */
public class ForumList<T> extends FolderList<T> {

    private static final long serialVersionUID = -3007592409346651232L;

    /**
     * The query of the list: the columns of {@link ForumRow}, all selected, the key being that of
     * the forum table; and the member "deleted" (the deleted flag of the forum) for the callers'
     * conditions.
     *
     * @param forum the forum table
     * @return the query
     */
    public static Query getBaseQuery(ForumFields forum) {
        FolderFields folder = forum.extensionFolder();
        Query query = new Query("forum list");
        query.addSelect(query.addMember(forum.id(), "id"));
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
        query.addSelect(query.addMember(forum.forumType(), "forumType"));
        query.addSelect(query.addMember(forum.privateForum(), "privateForum"));
        query.addSelect(query.addMember(forum.listEnabled(), "isListEnabled"));
        query.addSelect(query.addMember(forum.listName(), "listName"));
        query.addSelect(query.addMember(forum.prefix(), "prefix"));
        query.addSelect(query.addMember(forum.replyTo(), "replyTo"));
        query.addSelect(query.addMember(forum.captcha(), "captcha"));
        query.addMember(folder.deleted(), "deleted");
        return query;
    }
}
