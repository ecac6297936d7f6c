package com.jalvinex.sf.server.services.page;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.page.PageFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.services.core.FolderList;

/**
 * A list of project pages, the folders of the project's pages.
 */
public class PageList extends FolderList<PageRow> {

    private static final long serialVersionUID = -8398466117606766497L;

    /**
     * The query of the list: the columns of {@link PageRow}, the members "projectId" and
     * "deleted" to restrict it by and the members "displayPosition" and "dateCreated" to order it by.
     *
     * @param fields the page table
     * @return the query
     */
    public static Query getBaseQuery(PageFields fields) {
        FolderFields folder = fields.extensionFolder();
        Query query = new Query();
        query.addSelect(query.addMember(fields.id(), "id"));
        query.addSelect(query.addMember(folder.title(), "title"));
        query.addSelect(query.addMember(fields.visible(), "visible"));
        query.addSelect(query.addMember(fields.freeForm(), "freeform"));
        query.addSelect(query.addMember(folder.path(), "pathString"));
        query.addSelect(query.addMember(folder.project().path(), "projectPathString"));
        query.addSelect(query.addMember(folder.parentFolder().id(), "parentFolderId"));
        query.addSelect(query.addMember(folder.parentFolder().path(), "parentFolderPathString"));
        query.addMember(folder.displayPosition(), "displayPosition");
        query.addMember(folder.dateCreated(), "dateCreated");
        query.addMember(folder.project().id(), "projectId");
        query.addMember(folder.deleted(), "deleted");
        return query;
    }
}
