package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.ProjectActivityFields;

/**
 * A list of projects by activity, as {@link MostActiveProjectRow}s.
 */
public class MostActiveProjectList extends ProjectList<MostActiveProjectRow> {

    private static final long serialVersionUID = 7893605193632248475L;

    /**
     * The query of the list: the project and its activity count ("activityCount"), and the
     * project's deleted flag ("deleted") and path ("projectPathString") for the callers'
     * conditions.
     *
     * @param activity the project activity fields of the query
     * @return the query
     */
    public static Query getBaseQuery(ProjectActivityFields activity) {
        Query query = new Query("most active projects");
        query.addSelect(query.addMember(activity.project().id(), "id"));
        query.addSelect(query.addMember(activity.project().path(), "projectPathString"));
        query.addSelect(query.addMember(activity.project().title(), "title"));
        query.addSelect(query.addMember(activity.activityCount(), "activityCount"));
        query.addMember(activity.project().deleted(), "deleted");
        return query;
    }
}
