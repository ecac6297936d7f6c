package com.jalvinex.sf.server.services.linkedapplication;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.linkedapplication.LinkedApplicationFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of linked applications.
 *
 * @param <T> the row class
 */
public class LinkedApplicationList<T extends LinkedApplicationRow> extends CustomDataList<T> {

    private static final long serialVersionUID = 2564004751221585706L;

    /**
     * The query of the list: the columns of {@link LinkedApplicationRow}, and the members
     * "projectId" and "deleted" to restrict it by.
     *
     * @param fields the linked application table
     * @return the query
     */
    public static Query getBaseQuery(LinkedApplicationFields fields) {
        ItemFields item = fields.extensionItem();
        Query query = new Query();
        query.addSelect(query.addMember(fields.id(), "id"));
        query.addSelect(query.addMember(item.name(), "name"));
        query.addSelect(query.addMember(item.title(), "title"));
        query.addSelect(query.addMember(item.folder().project().path(), "projectPathString"));
        query.addSelect(query.addMember(item.folder().path(), "folderPathString"));
        query.addSelect(query.addMember(fields.applicationUrl(), "applicationUrl"));
        query.addSelect(query.addMember(fields.applicationType(), "applicationType"));
        query.addSelect(query.addMember(fields.toolType(), "tooltype"));
        query.addSelect(query.addMember(fields.displayOrder(), "displayOrder"));
        query.addSelect(query.addMember(fields.visible(), "visible"));
        query.addSelect(query.addMember(fields.iconFileId(), "iconKey"));
        query.addMember(item.folder().project().id(), "projectId");
        query.addMember(item.deleted(), "deleted");
        return query;
    }
}
