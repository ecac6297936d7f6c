package com.jalvinex.sf.server.apps.planning;

import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.fields.planning.PlanningFolderFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.ProjectPath;

public class PlanningFolderListQuery
{
  public static FolderList executeQueryFolderLevel(FolderPath folderPath, Filter filters, boolean recursive)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException
  {
    // A limit of -1 is not positive, so no limit is set.
    return executeQueryFolderLevel(folderPath, filters, recursive, -1);
  }

  /**
   * Queries for PlanningFolders within a parent folder
   * @param folderPath The parent folder that we are looking at
   * @param filters Any filters to apply to the results
   * @param recursive Whether or not to include folders below the direct children
   * @param limit The maximum number of results, ignored if not positive
   * @return the list of folders
   */
  public static FolderList executeQueryFolderLevel(FolderPath folderPath, Filter filters, boolean recursive, int limit)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException
  {
    FolderFields folderFields = new FolderFields();
    Query query = FolderList.getBaseQuery(folderFields);
    setupStandardQuery(query, folderPath, filters, recursive);

    // Zero or a negative limit leaves the query unbounded.
    if (limit > 0) {
      query.setLimit(limit);
    }
    return (FolderList)query.execute(new FolderList());
  }

  public static PlanningFolderList executeQuery(FolderPath folderPath, Filter filters, boolean recursive, boolean addReleaseInformation,
                                                boolean releaseFullPath)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException
  {
    PlanningFolderFields planningFolderFields = new PlanningFolderFields();
    Query query = PlanningFolderList.getBaseQuery(planningFolderFields);
    setupStandardQuery(query, folderPath, filters, recursive);

    // The status post-processor is always added. The release one is added or appended only on
    // request, so it runs alongside the status processor.
    query.addPostProcessor(new PlanningFolderStatusPostProcessor(folderPath));
    if (addReleaseInformation) {
      // Building the release post-processor runs its release query at once, before this query
      // executes.
      query.addOrAppendPostProcessor(new PlanningFolderReleasePostProcessor(folderPath, releaseFullPath));
    }
    return (PlanningFolderList)query.execute(new PlanningFolderList());
  }

  /**
   * Shared by the FolderList and PlanningFolderList queries. Both base queries must expose the
   * field names used here.
   */
  private static void setupStandardQuery(Query query, FolderPath folderPath, Filter filters, boolean recursive)
      throws SearchQuerySyntaxException
  {
    query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS, folderPath.getProjectPathString()));
    if (!recursive) {
      // Non-recursive mode returns direct children only.
      query.addWhere(new EqualityClause(query.getFieldElement("parentFolderPathString"), EqualityClause.EQUALS, folderPath.getFolderPathString()));
    }
    else {
      // Recursive mode matches direct children through the first clause. Deeper descendants match
      // through the parent path followed by "." and a wildcard. The "." keeps a folder such as
      // "a.b10" from matching under "a.b1".
      OrCombiner orCombiner = new OrCombiner();

      orCombiner.add(new EqualityClause(query.getFieldElement("parentFolderPathString"), EqualityClause.EQUALS, folderPath.getFolderPathString()));
      orCombiner.add(new EqualityClause(query.getFieldElement("parentFolderPathString"), EqualityClause.LIKE, folderPath.getFolderPathString()
          + "." + "%"));
      query.addWhere(orCombiner);
    }

    if (filters != null) {
      query.addFilter(filters);
    }

    query.addOrderByColumn(query.getFieldElement("displayPosition"));
    // dateCreated orders folders that share a displayPosition.
    query.addOrderByColumn(query.getFieldElement("dateCreated"));
  }

  /**
   * Gets the planning folders of a project and its subprojects
   * @param projectPath the project we are interested in
   * @param filters  A filter to apply to the list
   * @param includePfInfo Whether or not we should also get Planning Folder Info.
   * @return A  Planning Folder list of all the folders.
   * @throws SearchQuerySyntaxException
   * @throws RBACPermissionDeniedException
   */
  public static FolderList executeBasicQueryFolderLevel(ProjectPath projectPath, Filter filters, boolean includePfInfo)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException
  {
    Query query = null;
    // The fields type decides the columns fetched. The list type returned at the end must match
    // the choice made here.
    if (includePfInfo) {
      query = PlanningFolderList.getBaseQuery(new PlanningFolderFields());
    }
    else {
      query = PlanningFolderList.getBaseQuery(new FolderFields());
    }
    query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    // The id prefix of the planning folder type limits the rows to planning folders.
    query.addWhere(new EqualityClause(query.getFieldElement("id"), EqualityClause.LIKE, PlanningFolderType.getType().getPrefix() + "%"));
    query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), //$NON-NLS-1$
        projectPath.equals(ProjectPath.PROJECTS_BRANCH), false);
    if (filters != null) {
      query.addFilter(filters);
    }
    query.addOrderByColumn(query.getFieldElement("displayPosition"));
    query.addOrderByColumn(query.getFieldElement("dateCreated"));
    if (includePfInfo) {
      return (PlanningFolderList)query.execute(new PlanningFolderList());
    }
    else {
      return (FolderList)query.execute(new FolderList());
    }
  }
}
