package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.fields.docman.DocumentFolderFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Static builders for document-folder list queries. Every query here excludes deleted folders and
 * orders rows by display position, then creation date.
 */
public class DocumentFolderListQuery {

  /**
   * excludeFolderPath defaults to true. Non-recursive mode then lists direct subfolders only, and
   * recursive mode lists all descendants without the folder itself.
   */
  public static DocumentFolderList executeQuery(FolderPath folderPath, Filter filters, boolean recursive)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    return executeQuery(folderPath, filters, recursive, true);
  }

  /*
   * When excludeFolderPath is false (recursive mode only), the folder at folderPath itself
   * is included in the result along with its subfolders.
   */
  public static DocumentFolderList executeQuery(FolderPath folderPath, Filter filters, boolean recursive, boolean excludeFolderPath)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {

    DocumentFolderFields folderFields = new DocumentFolderFields();
    // Each call builds a fresh field set and base query. Conditions added below are combined onto
    // that query.
    Query query = DocumentFolderList.getBaseQuery(folderFields);

    // add the condition so that deleted folders will be excluded
    query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

    // add the condition for selecting the folders in the given project
    query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS, folderPath.getProjectPathString()));

    // select folders according to the recursive and excludeFolderPath modes
    if ((!recursive) && excludeFolderPath) {
      // add the condition for selecting the direct subfolders of the given folder path
      query.addWhere(new EqualityClause(query.getFieldElement("parentFolderPathString"), EqualityClause.EQUALS, folderPath.getFolderPathString()));
    }
    else if (recursive && excludeFolderPath) {
      // add the condition for selecting all subfolders of the given folder path
      query.addWhere(new EqualityClause(query.getFieldElement("pathString"), EqualityClause.LIKE,
          folderPath.getFolderPathString() + "." + "%"));
    }
    else if (recursive && !excludeFolderPath) {
      // Matches either the folder itself or any path under it.
      OrCombiner orCombiner = new OrCombiner();
      orCombiner.add(new EqualityClause(query.getFieldElement("pathString"), EqualityClause.EQUALS, folderPath.getFolderPathString()));
      orCombiner.add(new EqualityClause(query.getFieldElement("pathString"), EqualityClause.LIKE,
          folderPath.getFolderPathString() + "." + "%"));
      query.addWhere(orCombiner);
    }
    else {
      // Non-recursive mode with excludeFolderPath false has no query form and always fails.
      throw new SfSystemException("mode should not be selected");
    }

    // only retrieve folders that are visible for view permission
    AccessControlService access = ServiceUtil.getAccessControlService();
    // View permission is checked against the project of folderPath only.
    access.addPermissionCheckToQuery(query, folderFields, query.getFieldElement("projectPathString"),
        folderPath.getProjectPath(), DocumentFolderType.CATEGORY_VIEW.VIEW);

    // add the user-specified filters
    if (filters != null) query.addFilter(filters);

    // sort by display-position & datecreated in ascending order
    query.addOrderByColumn(query.getFieldElement("displayPosition"));
    // Creation date breaks ties between folders with the same display position.
    query.addOrderByColumn(query.getFieldElement("dateCreated"));

    // execute the query
    return (DocumentFolderList) query.execute(new DocumentFolderList());
  }

  /**
   * Same as the basic query with the view-permission check applied.
   */
  public static DocumentFolderList executeBasicQuery(ProjectPath projectPath, Filter filters)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    return executeBasicQuery(projectPath, filters, true);
  }

  /**
   * No view-permission check. The result is identical to executeBasicQueryToCopy.
   */
  public static DocumentFolderList executeBasicQueryAllFolders(ProjectPath projectPath, Filter filters)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    return executeBasicQuery(projectPath, filters, false);
  }

  public static DocumentFolderList executeBasicQueryToCopy(ProjectPath projectPath, Filter filters)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    return executeBasicQuery(projectPath, filters, false);
  }

  /**
   * projectPaths, taken from the filters and projectPath, is used only for the permission check.
   * The project condition uses projectPath alone.
   */
  private static DocumentFolderList executeBasicQuery(ProjectPath projectPath, Filter filters, boolean addPermissionCheck)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    // Check if filter condition contains the other projectPath
    ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filters, projectPath);

    DocumentFolderFields folderFields = new DocumentFolderFields();
    Query query = DocumentFolderList.getBaseQuery(folderFields);

    // add the condition so that deleted folders will be excluded
    query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

    // get all folders in this project and all their subprojects
    query.addProjectOrSubprojectCondition("projectPathString",
        projectPath.getProjectPathString(),
        projectPath.equals(ProjectPath.PROJECTS_BRANCH),
        addPermissionCheck);

    // When addPermissionCheck is false, every non-deleted folder in scope is returned. The flag is
    // also passed to the project/subproject condition above.
    if (addPermissionCheck) {
      // only retrieve folders that are visible for view permission
      AccessControlService access = ServiceUtil.getAccessControlService();
      access.addPermissionCheckToQuery(query, folderFields, query.getFieldElement("projectPathString"),
          projectPaths, DocumentFolderType.CATEGORY_VIEW.VIEW);
    }

    // add the user-specified filters
    if (filters != null) query.addFilter(filters);

    // sort by display-position & dateCreated in ascending order
    query.addOrderByColumn(query.getFieldElement("displayPosition"));
    query.addOrderByColumn(query.getFieldElement("dateCreated"));

    // execute the query
    return (DocumentFolderList) query.execute(new DocumentFolderList());
  }
}
