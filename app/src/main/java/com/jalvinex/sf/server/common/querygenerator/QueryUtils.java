package com.jalvinex.sf.server.common.querygenerator;

import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.querygenerator.element.QueryField;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Conditions and members that list queries share.
 */
public final class QueryUtils {

    /** Bind variable holding the path of the folder of a folder hierarchy condition. */
    private static final String FOLDER_PATH = "folderPath";

    /** Bind variable holding the pattern of the folders below that folder. */
    private static final String FOLDER_PARTIAL_MATCH = "folderPartialMatch";

    /** Alias of the monitoring subscription table joined for the monitoring member. */
    private static final String MONITORING_TABLE_ALIAS = "monitoring";

    private QueryUtils() {
    }

    /**
     * @param filter the filters of a list, or null
     * @param projectPath the project the list is for, or null
     * @return the projects the filters select, with the given project
     */
    public static ProjectPath[] getProjectPathsSelected(Filter filter, ProjectPath projectPath) {
        Set<ProjectPath> paths = new LinkedHashSet<ProjectPath>();
        if (projectPath != null) {
            paths.add(projectPath);
        }
        addProjectPathsSelected(filter, paths);
        return paths.toArray(new ProjectPath[paths.size()]);
    }

    private static void addProjectPathsSelected(Filter filter, Set<ProjectPath> paths) {
        if (!(filter instanceof FilterCombiner)) {
            return;
        }
        FilterCombiner combiner = (FilterCombiner) filter;
        if (combiner.getProjectPathsSelected() != null) {
            for (ProjectPath path : combiner.getProjectPathsSelected()) {
                paths.add(path);
            }
        }
        for (Iterator iterator = combiner.getFilterSet().iterator(); iterator.hasNext();) {
            addProjectPathsSelected((Filter) iterator.next(), paths);
        }
    }

    /**
     * Adds and selects a member holding the id of the current user for the rows the user monitors,
     * null for the others.
     *
     * @param query the query
     * @param alias the name of the member
     * @param objectIdColumn the column holding the id of a row's object, as "table alias.column",
     *            e.g. "artifact.id"
     */
    public static void addMonitoringToQuery(Query query, String alias, String objectIdColumn) {
        String userId = ServiceUtil.getAuthenticationService().getCurrentUserData(false, new UserSessionKey[0])
            .getId().getGuid();
        MonitoringSubscriptionFields subscription = new MonitoringSubscriptionFields();
        String tableAlias = MONITORING_TABLE_ALIAS;
        FieldElement userIdElement = query.addMember(subscription.user().id(), alias, tableAlias);
        FieldElement objectKey = query.addMember(subscription.objectKey(),
            query.generateUniqueFieldAlias(alias + "ObjectKey"), tableAlias);
        FieldElement deleted = query.addMember(subscription.deleted(),
            query.generateUniqueFieldAlias(alias + "Deleted"), tableAlias);
        LeftJoinClause monitoring = new LeftJoinClause(new QueryField(objectIdColumn), objectKey);
        monitoring.addWhere(new EqualityClause(userIdElement, EqualityClause.EQUALS, userId));
        monitoring.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(monitoring);
        query.addSelect(userIdElement);
    }

    /**
     * @param folderPath a folder path
     * @return the LIKE pattern of the paths of the folders below that folder
     */
    public static String getChildFolderPartialMatch(String folderPath) {
        return folderPath + ".%";
    }

    /**
     * Restricts a folder path member to a folder and the folders below it. The folder's path and
     * the pattern of the paths below it are the values of the bind variables "folderPath" and
     * "folderPartialMatch" (see {@link #getChildFolderPartialMatch(String)}).
     *
     * @param query the query
     * @param folderPathElement the folder path member
     */
    public static void makeFolderChildHierarchy(Query query, FieldElement folderPathElement) {
        OrCombiner hierarchy = new OrCombiner();
        hierarchy.add(new EqualityClause(folderPathElement, EqualityClause.EQUALS, new BindVariable(FOLDER_PATH)));
        hierarchy.add(new EqualityClause(folderPathElement, EqualityClause.LIKE,
            new BindVariable(FOLDER_PARTIAL_MATCH)));
        query.addWhere(hierarchy);
    }

    /**
     * @param query the query
     * @param folderPathElement a folder path member of the query
     * @param folderPath a folder
     * @return the condition that the member is the folder or a folder below it
     */
    public static WhereElement getFolderHierarchyClause(Query query, FieldElement folderPathElement,
                                                        FolderPath folderPath) {
        OrCombiner hierarchy = new OrCombiner();
        hierarchy.add(new EqualityClause(folderPathElement, EqualityClause.EQUALS, folderPath.getFolderPathString()));
        hierarchy.add(new EqualityClause(folderPathElement, EqualityClause.LIKE,
            getChildFolderPartialMatch(folderPath.getFolderPathString())));
        return hierarchy;
    }
}
