package com.jalvinex.sf.server.services.news;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.news.NewsPostFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of news posts; its rows are {@link NewsPostRow}s.
 *
 * @param <T> the row class
 */
public class NewsPostList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -3377506197095168000L;

    /**
     * The query of the list: the post's id, title, body, project, creator and dates, and the members
     * "folderPathString", "deleted" and "folderDeleted" to restrict it by.
     *
     * @param fields the news post table
     * @return the query
     */
    public static Query getBaseQuery(NewsPostFields fields) {
        ItemFields item = fields.extensionItem();
        FolderFields folder = item.folder();
        Query query = new Query();
        query.addSelect(query.addMember(fields.id(), "id"));
        query.addSelect(query.addMember(item.title(), "title"));
        query.addSelect(query.addMember(fields.body(), "body"));
        query.addSelect(query.addMember(folder.project().id(), "projectId"));
        query.addSelect(query.addMember(folder.project().title(), "projectTitle"));
        query.addSelect(query.addMember(folder.project().path(), "projectPathString"));
        query.addSelect(query.addMember(item.createdBy().username(), "createdBy"));
        query.addSelect(query.addMember(item.createdBy().fullName(), "createdByFullName"));
        query.addSelect(query.addMember(item.dateCreated(), "dateCreated"));
        query.addSelect(query.addMember(item.dateLastModified(), "dateLastModified"));
        query.addMember(folder.path(), "folderPathString");
        query.addMember(item.deleted(), "deleted");
        query.addMember(folder.deleted(), "folderDeleted");
        return query;
    }
}
