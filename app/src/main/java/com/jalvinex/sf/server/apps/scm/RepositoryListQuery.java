package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.scm.RepositoryFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and runs queries over non-deleted repositories, ordered by title. The
 * getQueryWithPermission variants and the executeQuery variants that take an operation add an
 * access check through the access control service. The external system variants and
 * executeQueryWithoutPermission do not, so any authorization is left to their callers.
 */
public class RepositoryListQuery {
  private static final String PROJECT_PATH = "projectPath";

  private static final Logger smLogger = Logger.getLogger(RepositoryListQuery.class);

  /**
   * These fourteen names are repeated inline in the three methods that skip the permission check.
   * A change here has to be made there as well, or results will carry different column names
   * depending on the method used.
   */
  private final static List<String> COLUMN_NAMES = Arrays.asList("id",
      "projectPathString",
      "pathString",
      "title",
      "description",
      "repositoryPath",
      "systemId",
      "systemTitle",
      "commitsThisWeek",
      "scmViewerAvailable",
      "createdByUsername",
      "lastModifiedByUsername",
      "dateCreated",
      "dateLastModified"
  );

  /**
   * Return query to select all non-deleted repositories, ordered by title.
   *
   * @return query returning the non-deleted repositories
   */
  private static Query getQuery() {
    // define fields
    RepositoryFields repositoryFields = new RepositoryFields();

    // Build Query
    Query query = RepositoryList.getBaseQuery(repositoryFields);
    // Every query in this class starts from this filter, so deleted repositories never appear in
    // any result here.
    query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    // Title ordering applies to every variant; later where clauses only narrow the rows.
    query.addOrderByColumn(query.getFieldElement("title"));

    return query;
  }

  /**
   * Return query to select repositories from an external system
   * and for which the specified user has the repository viewing permission.
   *
   * @param systemId external system ID
   * @param username user name
   * @return query returning the repositories from a given external system
   * @throws InvalidUsernameException       on invalid username
   * @throws RBACPermissionDeniedException on permission to access repository denied
   */
  public static Query getQueryWithPermission(ExternalSystemKey systemId, String username)
      throws InvalidUsernameException, RBACPermissionDeniedException {
    // Defaults the operation to repository view.
    return getQueryWithPermission(systemId, username, RepositoryType.CATEGORY_VIEW.VIEW);
  }


  /**
   * Return query to select repositories from an external system
   * and for which the specified user has the permission for the given operation.
   *
   * @param systemId  external system ID
   * @param username  user name
   * @param operation operation to query for
   * @return query returning the repositories from a given external system
   * @throws InvalidUsernameException       on invalid username
   * @throws RBACPermissionDeniedException on permission to access repository denied
   */
  public static Query getQueryWithPermission(ExternalSystemKey systemId, String username, Operation operation)
      throws InvalidUsernameException, RBACPermissionDeniedException {
    RepositoryFields repositoryFields = new RepositoryFields();

    Query query = getQuery();

    FieldElement externalSystemField = query.getFieldElement("systemId");
    // Restricts to the given external system by GUID. A null systemId throws NullPointerException
    // here, before any permission check is added.
    query.addWhere(new EqualityClause(externalSystemField, EqualityClause.EQUALS, systemId.getGuid()));

    AccessControlService access = ServiceUtil.getAccessControlService();
    // The permission check is applied against each row's projectPathString for this user and
    // operation.
    access.addPermissionCheckToQuery(query, repositoryFields, query.getFieldElement("projectPathString"),
        username, operation);

    return query;
  }

  /**
   * Return query to select all repositories for which the specified user has the repository viewing permission.
   *
   * @param username user name
   * @return query returning the repositories for which user has permission
   * @throws InvalidUsernameException       on invalid username
   * @throws RBACPermissionDeniedException on permission to access repository denied
   */
  public static Query getQueryWithPermission(String username) throws InvalidUsernameException, RBACPermissionDeniedException {
    RepositoryFields repositoryFields = new RepositoryFields();

    Query query = getQuery();


    AccessControlService access = ServiceUtil.getAccessControlService();
    // There is no external system clause here, so repositories from every system are returned,
    // limited only by the view permission.
    access.addPermissionCheckToQuery(query, repositoryFields, query.getFieldElement("projectPathString"),
        username, RepositoryType.CATEGORY_VIEW.VIEW, false);

    return query;
  }

  /**
   * Return query to select repositories based on a set of project paths.
   *
   * @param projectPaths - paths of projects for which repositories must be selected
   * @return query returning the repositories for which the paths match the specified paths
   * @throws RBACPermissionDeniedException on permission to access repository denied
   */
  public static Query getQueryWithPermission(ProjectPath[] projectPaths) throws RBACPermissionDeniedException {
    Query query = getQuery();

    RepositoryFields repositoryFields = new RepositoryFields();
    AccessControlService access = ServiceUtil.getAccessControlService();
    // Permission is checked against the given project paths rather than against a user.
    access.addPermissionCheckToQuery(query, repositoryFields, query.getFieldElement("projectPathString"),
        projectPaths, RepositoryType.CATEGORY_VIEW.VIEW);

    return query;
  }

  /**
   * Execute query to select repositories under a given project path and
   * for which the permission for the given operation is granted.
   *
   * @param operation - operation the query is for
   * @param projectPath - project path
   * @return query result grouped into the repository list object
   * @throws RBACPermissionDeniedException on permission to access repository denied
   */
  public static RepositoryList executeQuery(ProjectPath projectPath, Operation operation)
      throws RBACPermissionDeniedException {
    // Wraps the checked syntax exception in SfSystemException, so callers only have to handle
    // permission denial.
    try {
      return executeQuery(projectPath, null, operation);
    } catch (SearchQuerySyntaxException e) {
      // this should not happen because there is no filter
      throw new SfSystemException(e);
    }
  }

  /**
   * Execute query to select repositories under a given project path and
   * for which the specified user has the repository viewing permission.
   *
   * @param projectPath given project path
   * @param filterSet   restrict the search results per the filter set
   * @return query result grouped into the repository list object
   * @throws RBACPermissionDeniedException                  on permission to access repository denied
   * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
   *                                                        on invalid query
   */
  public static RepositoryList executeQuery(ProjectPath projectPath, Filter filterSet)
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    // Defaults the operation to repository view and leaves monitoring off.
    return executeQuery(projectPath, filterSet, RepositoryType.CATEGORY_VIEW.VIEW);

  }

  /**
   * Core variant that the other project-path overloads delegate to. It matches the exact project
   * path, adds the permission check for the operation, and optionally joins monitoring data. It
   * then applies the optional filter. projectPath must not be null, because it is dereferenced for
   * the bind value.
   */
  public static RepositoryList executeQuery(ProjectPath projectPath,
                                            Filter filterSet,
                                            boolean includeMonitoring,
                                            Operation operation)
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    Query query = getQuery();
    // set up query where clause
    FieldElement projectPathElement = query.getFieldElement("projectPathString");
    // Equality on the path string, so only repositories directly under this project path match.
    // The value is supplied through paramMap under the same PROJECT_PATH key.
    query.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS, new BindVariable(PROJECT_PATH)));

    // set up acl
    RepositoryFields repositoryFields = new RepositoryFields();
    AccessControlService access = ServiceUtil.getAccessControlService();
    access.addPermissionCheckToQuery(query, repositoryFields, query
        .getFieldElement("projectPathString"), projectPath, operation);

    if (includeMonitoring) {
      // Adds a monitoringUserId column joined on scm_repository.id. The name must match the column
      // name appended to the result below.
      QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "scm_repository.id");
    }

    if (filterSet != null) {
      // A null filter adds no restriction.
      query.addFilter(filterSet);
    }

    // execute query
    if (smLogger.isDebugEnabled()) {
      smLogger.debug("Running RepositoryListQuery on path: " + projectPath.getProjectPathString());
    }
    Map<String, String> paramMap = new HashMap<String, String>();
    // The key must equal the bind variable name used in the where clause, or the placeholder gets
    // no value.
    paramMap.put(PROJECT_PATH, projectPath.getProjectPathString());

    RepositoryList repositoryList
        = (RepositoryList)query.execute(new RepositoryList(), paramMap);

    // Copied because COLUMN_NAMES comes from Arrays.asList, which is fixed-size and shared. Adding
    // to it directly would throw UnsupportedOperationException.
    List<String> columns = new ArrayList<String>(COLUMN_NAMES);
    if (includeMonitoring) {
      columns.add("monitoringUserId");
    }
    // Names are set after execution: fifteen with monitoring, fourteen without.
    repositoryList.setColumnNames(columns.toArray(new String[columns.size()]));
    return repositoryList;
  }

  /**
   * Execute query to select repositories under a given project path and
   * for which the permission for the given operation is granted.
   *
   * @param projectPath given project path
   * @param filterSet   restrict the search results per the filter set
   * @param operation   the operation now performed
   * @return query result grouped into the repository list object
   * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
   *                                        on invalid query
   * @throws RBACPermissionDeniedException on permission to access repository denied
   */
  public static RepositoryList executeQuery(ProjectPath projectPath, Filter filterSet, Operation operation)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    // Monitoring stays off in this variant.
    return executeQuery(projectPath, filterSet, false, operation);
  }

  /**
   * Execute query to select repositories under a given project path and
   * for which the specified user has the repository viewing permission.
   * Add monitored repositories information in the query result as well
   *
   * @param projectPath given project path
   * @param filterSet   restrict the search results per the filter set
   * @return query result grouped into the repository list object
   * @throws RBACPermissionDeniedException                  on permission to access repository denied
   * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
   *                                                        on invalid query
   */
  public static RepositoryList executeQueryWithMonitoring(ProjectPath projectPath, Filter filterSet)
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    // Same as the core variant with view permission and monitoring columns added.
    return executeQuery(projectPath, filterSet, true, RepositoryType.CATEGORY_VIEW.VIEW);
  }

  /**
   * Execute query to select repositories under a given project path and
   * for which the specified user has the repository viewing permission.
   * Add monitored repositories information in the query result as well
   *
   * @param projectPath given project path
   * @return query result grouped into the repository list object
   * @throws RBACPermissionDeniedException                  on permission to access repository denied
   * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
   *                                                        on invalid query
   */
  public static RepositoryList executeQueryWithMonitoring(ProjectPath projectPath)
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    // Same as the filtered variant with no filter; the syntax exception is still declared.
    return executeQuery(projectPath, null, true, RepositoryType.CATEGORY_VIEW.VIEW);
  }

  /**
   * Execute query to select repositories from an external system,
   * without checking permissions.
   *
   * @param externalSystem external system ID
   * @return query result grouped into the repository list object
   */
  public static RepositoryList executeQuery(ExternalSystemKey externalSystem) {
    // build query
    Query query = getQuery();
    FieldElement externalSystemField = query.getFieldElement("systemId");
    // No permission check and no bind variable, hence the null parameter map.
    query.addWhere(new EqualityClause(externalSystemField, EqualityClause.EQUALS, externalSystem.getGuid()));

    // execute query
    RepositoryList result = (RepositoryList)query.execute(new RepositoryList(), null);
    // Same names and order as COLUMN_NAMES; keep both in step.
    result.setColumnNames(new String[]{"id",
        "projectPathString",
        "pathString",
        "title",
        "description",
        "repositoryPath",
        "systemId",
        "systemTitle",
        "commitsThisWeek",
        "scmViewerAvailable",
        "createdByUsername",
        "lastModifiedByUsername",
        "dateCreated",
        "dateLastModified"});
    return result;
  }

  /**
   * Execute query to select repositories under a given project path and
   * that are from a given external system
   *
   * @param projectPath    Execute query to select repositories ...
   * @param externalSystem ... from this external system
   * @return query result grouped into the repository list object
   */
  public static RepositoryList executeQuery(ProjectPath projectPath, ExternalSystemKey externalSystem) {
    // build query
    Query query = getQuery();

    FieldElement externalSystemField = query.getFieldElement("systemId");
    // Filters on both the external system and the exact project path, without any permission
    // check.
    query.addWhere(new EqualityClause(externalSystemField, EqualityClause.EQUALS, externalSystem.getGuid()));

    FieldElement projectPathElement = query.getFieldElement("projectPathString");
    query.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS, new BindVariable(PROJECT_PATH)));

    // execute query
    Map<String, String> paramMap = new HashMap<String, String>();
    // The key must match the bind variable name in the path clause.
    paramMap.put(PROJECT_PATH, projectPath.getProjectPathString());
    RepositoryList repositoryList
        = (RepositoryList)query.execute(new RepositoryList(), paramMap);
    repositoryList.setColumnNames(new String[]{"id",
        "projectPathString",
        "pathString",
        "title",
        "description",
        "repositoryPath",
        "systemId",
        "systemTitle",
        "commitsThisWeek",
        "scmViewerAvailable",
        "createdByUsername",
        "lastModifiedByUsername",
        "dateCreated",
        "dateLastModified"});
    return repositoryList;
  }

  /**
   * Execute query to select repositories under a given project path
   * without checking the viewing permission.
   *
   * @param projectPath given project path
   * @return query result grouped into the repository list object
   */
  public static RepositoryList executeQueryWithoutPermission(ProjectPath projectPath) {
    // build query
    Query query = getQuery();

    FieldElement projectPathElement = query.getFieldElement("projectPathString");
    // Same exact-path match as the permission-checked variant, but with no access clause.
    query.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS, new BindVariable(PROJECT_PATH)));

    // execute query
    Map<String, String> paramMap = new HashMap<String, String>();
    paramMap.put(PROJECT_PATH, projectPath.getProjectPathString());
    RepositoryList repositoryList
        = (RepositoryList)query.execute(new RepositoryList(), paramMap);
    repositoryList.setColumnNames(new String[]{"id",
        "projectPathString",
        "pathString",
        "title",
        "description",
        "repositoryPath",
        "systemId",
        "systemTitle",
        "commitsThisWeek",
        "scmViewerAvailable",
        "createdByUsername",
        "lastModifiedByUsername",
        "dateCreated",
        "dateLastModified"});
    return repositoryList;
  }
}
