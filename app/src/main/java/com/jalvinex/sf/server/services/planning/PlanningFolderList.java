package com.jalvinex.sf.server.services.planning;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.planning.PlanningFolderFields;
import com.jalvinex.sf.server.services.core.FolderList;

/**
 * A list of planning folders.
 *
 * @param <T> the row class, {@link PlanningFolderRow}
 */
public class PlanningFolderList<T> extends FolderList<T> {

    private static final long serialVersionUID = 289999824986136258L;

    /**
     * The query of the list: the columns of a folder list read from the planning folder's folder,
     * and the columns of {@link PlanningFolderRow} read from the planning folder, with the version
     * of its folder. The status (its field value) is selected as "statusId"; its text and class are
     * filled in after the query.
     *
     * @param fields the planning folder table
     * @return the query
     */
    public static Query getBaseQuery(PlanningFolderFields fields) {
        Query query = FolderList.getBaseQuery(fields.extensionFolder());
        query.addSelect(query.addMember(fields.startDate(), "startDate"));
        query.addSelect(query.addMember(fields.endDate(), "endDate"));
        query.addSelect(query.addMember(fields.capacity(), "capacity"));
        query.addSelect(query.addMember(fields.pointsCapacity(), "pointsCapacity"));
        query.addSelect(query.addMember(fields.trackerUnitId(), "trackerUnitId"));
        query.addSelect(query.addMember(fields.status().id(), "statusId"));
        query.addSelect(query.addMember(fields.extensionFolder().version(), "version"));
        return query;
    }
}
