package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;

/**
 * A list of items, as {@link ItemRow}s.
 */
public class ItemList extends CustomDataList<ItemRow> {

    private static final long serialVersionUID = -8654312884096531309L;

    /**
     * The query of an item list: the columns of the rows, under the names of the row properties,
     * and the deleted flag ("deleted") for the callers' conditions.
     *
     * @param item the item fields of the query
     * @return the query
     */
    public static Query getBaseQuery(ItemFields item) {
        Query query = new Query("item list");
        query.addSelect(query.addMember(item.id(), "id"));
        query.addSelect(query.addMember(item.title(), "title"));
        query.addSelect(query.addMember(item.folder().id(), "folderId"));
        query.addSelect(query.addMember(item.folder().project().path(), "projectPathString"));
        query.addSelect(query.addMember(item.folder().path(), "folderPathString"));
        query.addMember(item.deleted(), "deleted");
        return query;
    }
}
