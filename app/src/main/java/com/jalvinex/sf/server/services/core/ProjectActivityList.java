package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.ProjectActivityFields;

/**
 * A list of the activity of projects, as {@link ProjectActivityRow}s.
 */
public class ProjectActivityList extends CustomDataList<ProjectActivityRow> {

    private static final long serialVersionUID = -2477639298546490980L;

    /**
     * The query of the list over the project activity table; the callers choose its columns and
     * order.
     *
     * @param activity the project activity fields of the query
     * @return the query
     */
    public static Query getBaseQuery(ProjectActivityFields activity) {
        Query query = new Query("project activity");
        query.addMember(activity.project().deleted(), "deleted");
        query.addMember(activity.project().path(), "projectPathString");
        return query;
    }
}
