package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.GuidGenerator;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.PostProcessorFilter;
import com.jalvinex.sf.server.common.querygenerator.AbstractQuery;
import com.jalvinex.sf.server.common.querygenerator.PostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.categorization.CategoryLinkFields;
import com.jalvinex.sf.server.fields.scm.RepositoryFields;
import com.jalvinex.sf.server.fields.sfmain.AncestorProjectFields;
import com.jalvinex.sf.server.fields.sfmain.ExternalSystemFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.GroupFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.PreferenceFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.RoleFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.fields.sfmain.RoleOperationFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.services.categorization.CategoryRow;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.ExtraDetailedProjectList;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.CategorizationApplication;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Creates a project list query based on objectPermission and
 * filters.
 */
public class ProjectListQuery {
  /** The maximum number of IDs to hold in each IN clause. */
  private final static int MAX_PROJECT_ID_IN_CLAUSE = 500;

  private static Query getBaseProjectQuery( Filter filter, FolderPath categoryPath, boolean includeSubcategories ) throws SearchQuerySyntaxException,
                                                                                                                          RBACPermissionDeniedException {
    return getBaseProjectQuery( filter, categoryPath, includeSubcategories, false );
  }

  /**
   * Shared base for the project listings: undeleted projects only, ordered by path, limited by the
   * VIEW permission for the paths the filter selects, then the caller's filter. Both the
   * permission check and the filter refer to "projectPathString", so that member must stay in the
   * base query.
   */
  private static Query getBaseProjectQuery( Filter filter, FolderPath categoryPath, boolean includeSubcategories, boolean retriveTemplateInfo ) throws SearchQuerySyntaxException,
                                                                                                                                                        RBACPermissionDeniedException {
    AccessControlService access = ServiceUtil.getAccessControlService();

    // Build the base project query
    ProjectFields project = new ProjectFields();
    Query query = ProjectList.getBaseQuery( project );
    query.addWhere( new EqualityClause( query.getFieldElement( "deleted" ),
                                        EqualityClause.EQUALS,
                                        QueryConstants.BOOLEAN_FALSE ) ); // Only return undeleted projects
    query.addIsProjectCondition( "projectPathString", true );
    query.addOrderByColumn( query.getFieldElement( "projectPathString" ) );

    // Filter projects by the VIEW permission
    ProjectPath projectPath = ProjectPath.PROJECTS_BRANCH;
    ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected( filter, projectPath );
    access.addPermissionCheckToQuery( query,
                                      project,
                                      query.getFieldElement( "projectPathString" ),
                                      projectPaths,
                                      ProjectType.CATEGORY_VIEW.VIEW );
    // Assign the requested filter
    query.addFilter( filter );

    // The template join uses a LEFT join, so projects without a template are still returned, with
    // empty template columns.
    if( retriveTemplateInfo ) {
      FieldElement templateId = query.getFieldElement( "templateId" );
      // The template project is joined through a separate table alias
      String tableAlias = GuidGenerator.newGuid();
      FieldElement templateProjectId = query.addMember( project.id(), GuidGenerator.newGuid(), tableAlias );
      FieldElement projectTitle = query.addMember( project.title(), "templateName", tableAlias );
      FieldElement projectDeleted = query.addMember( project.deleted(), "templateDeleted", tableAlias );
      query.addSelect( projectTitle );
      query.addSelect( projectDeleted );
      LeftJoinClause projectTemplateLeftJoin = new LeftJoinClause( templateId, templateProjectId );
      query.addWhere( projectTemplateLeftJoin );
    }

    // To obtain the list of categories to filter by, first query the
    // CategoryLinks table for all of the projects linked to the given category
    // and optionally to that category's sub-categories.

    if( categoryPath != null ) {
      // The category links are resolved in a separate query that runs right away. Its project IDs
      // are then fixed into an IN clause on the main query, instead of being joined into it.
      Query catQuery = new Query();
      CategoryLinkFields categoryLinkFields = new CategoryLinkFields();
      FieldElement catPathElement = catQuery.addMember( categoryLinkFields.extensionItem().folder().path(),
                                                        "categoryPath" );
      FieldElement projectId = catQuery.addMember( categoryLinkFields.project().id(), "projectId" );
      FieldElement linkDeletedElement = catQuery.addMember( categoryLinkFields.extensionItem().deleted(),
                                                            "linkDeleted" );
      WhereElement exactMatch = new EqualityClause( catPathElement,
                                                    EqualityClause.EQUALS,
                                                    categoryPath.getFolderPathString() );

      if( includeSubcategories ) {
        WhereElement subCategoryMatch = new EqualityClause( catPathElement,
                                                            EqualityClause.LIKE,
                                                            categoryPath.getFolderPathString() + "." + "%" );
        catQuery.addWhere( new OrCombiner( new WhereElement[]{exactMatch, subCategoryMatch} ) );
      } else {
        catQuery.addWhere( exactMatch );
      }

      // Deleted category links are ignored, so a project linked only through deleted links is not
      // in the category.
      catQuery.addWhere( new EqualityClause( linkDeletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE ) );

      catQuery.addSelect( projectId );
      // DISTINCT keeps a project linked to several matching categories from appearing more than
      // once in the IN list.
      catQuery.setDistinct( true );

      List projectIdList = catQuery.selectSingle( null );

      // Add the resulting values to the IN clause of the main query

      String[] projectIds = new String[projectIdList.size()];

      for( int i = 0; i < projectIdList.size(); i++ ) {
        // selectSingle returns the project id column as ProjectKey objects here; the main query's
        // IN clause needs their guid strings.
        ProjectKey projectKey = (ProjectKey) projectIdList.get( i );
        projectIds[i] = projectKey.getGuid();
      }

      // The IN list holds every linked project id in one clause, however many there are.
      query.addWhere( new InClause( query.getFieldElement( "id" ), projectIds ) );
    }

    return query;
  }

  /**
   * Obtain a list of project IDs for the projects that do not have
   * home pages.
   * @return List of project IDs for the projects that do not have
   *         home pages.
   */
  public static List listProjectsWithoutPages() {
    // Obtain list of all projects that don't have home pages

    Query projectsWithoutPagesQuery = new Query();

    // Home folders are folders whose parent folder is null. This query works on those folders and
    // on whether a "projectHomePageId" preference points at them.
    FolderFields folderFields = new FolderFields();
    PreferenceFields prefFields = new PreferenceFields();

    FieldElement projectPath = projectsWithoutPagesQuery.addMember( folderFields.project().path(),
                                                                    "projectPathString" );

    FieldElement folderProjectId = projectsWithoutPagesQuery.addMember( folderFields.project().id(),
                                                                        "projectId" );
    FieldElement parentFolderId = projectsWithoutPagesQuery.addMember( folderFields.parentFolder().id(),
                                                                       "pathString" );
    // The parent folder id is registered under the member name "pathString"; the null check below
    // refers to it through the returned element, not by that name.
    FieldElement folderDeleted = projectsWithoutPagesQuery.addMember( folderFields.deleted(), "deleted" );

    FieldElement folderId = projectsWithoutPagesQuery.addMember( folderFields.id(), "id" );

    Query projectsWithPagesQuery = new Query();

    FieldElement preferenceName = projectsWithPagesQuery.addMember( prefFields.preferenceName(), "name" );
    FieldElement preferenceFolderId = projectsWithPagesQuery.addMember( prefFields.associatedFolder().id(),
                                                                        "pref_folder_id" );

    projectsWithPagesQuery.addWhere( new EqualityClause( preferenceName,
                                                         EqualityClause.EQUALS,
                                                         "projectHomePageId" ) );
    projectsWithPagesQuery.addSelect( preferenceFolderId );

    projectsWithoutPagesQuery.addWhere( new EqualityClause( projectPath,
                                                            EqualityClause.NOT_LIKE,
                                                            ProjectPath.PROJECT_GROUPS_BRANCH + "%" ) );
    projectsWithoutPagesQuery.addWhere( new EqualityClause( folderDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE ) );
    projectsWithoutPagesQuery.addWhere( new NullClause( parentFolderId,
                                                        NullClause.IS_NULL ) ); // Parent folder is null, therefore it's the "Home" folder
    // Folder ids are compared against the subquery of folder ids that carry a "projectHomePageId"
    // preference. The subquery is embedded, not run separately.
    InClause inClause = new InClause( folderId, projectsWithPagesQuery, true );
    projectsWithoutPagesQuery.addWhere( inClause );

    projectsWithoutPagesQuery.addSelect( folderProjectId );

    // DISTINCT gives one project id per project.
    projectsWithoutPagesQuery.setDistinct( true );

    List projectsWithPageList = projectsWithoutPagesQuery.selectSingle( null );

    // These two keys are always dropped from the result after the query. List.remove relies on
    // ProjectKey equality, so this only removes them if equal keys match by value.
    projectsWithPageList.remove( new ProjectKey( "proj1001" ) );
    projectsWithPageList.remove( new ProjectKey( "proj1002" ) );

    return projectsWithPageList;
  }

  /**
   * Get the list of project or project groups depending on the category path.
   * @param filter
   * @param categoryPath
   *        Identifies either the Projects category, or the Project Groups category.
   * @param includeSubcategories
   *        True to include subcategories in search if categoryPath is not null,
   *        false not to look at subcategories.
   * @return
   * @throws SearchQuerySyntaxException
   * @throws RBACPermissionDeniedException
   */
  public static ProjectList getProjectList( Filter filter, FolderPath categoryPath, boolean includeSubcategories )
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    return getProjectList( filter, categoryPath, includeSubcategories, false );
  }

  /**
   * fetchHierarchyPath is only passed to the post-processor. The query itself is the same either
   * way.
   */
  public static ProjectList getProjectList( Filter filter, FolderPath categoryPath, boolean includeSubcategories,
                                            boolean fetchHierarchyPath )
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    Query query = getBaseProjectQuery( filter, categoryPath, includeSubcategories );

    // Add post-processor that converts query results into project or project
    // group objects and adds their parent projects.

    query.addPostProcessor( new ProjectListPostProcessor( fetchHierarchyPath, true ) );

    return (ProjectList) query.execute( new ProjectList() );
  }

  public static ProjectList getNoDetailProjectList( Filter filter ) throws SearchQuerySyntaxException,
                                                                           RBACPermissionDeniedException {
    AccessControlService access = ServiceUtil.getAccessControlService();

    // Build the base project query
    ProjectFields project = new ProjectFields();

    // This lighter listing selects only id, path and title. It runs no post-processor, so no extra
    // project details are fetched.
    Query query = new Query();
    FieldElement idElement = query.addMember( project.id(), "id" );
    query.addSelect( idElement );
    FieldElement pathElement = query.addMember( project.path(), "projectPathString" );
    query.addSelect( pathElement );
    FieldElement titleElement = query.addMember( project.title(), "title" );
    query.addSelect( titleElement );
    // "deleted" is registered but not selected, so the undeleted condition can look it up by name
    // without adding a column.
    query.addMember( project.deleted(), "deleted" );

    query.addWhere( new EqualityClause( query.getFieldElement( "deleted" ),
                                        EqualityClause.EQUALS,
                                        QueryConstants.BOOLEAN_FALSE ) ); // Only return undeleted projects
    query.addIsProjectCondition( "projectPathString", true );
    query.addOrderByColumn( query.getFieldElement( "projectPathString" ) );

    // Filter projects by the VIEW permission
    ProjectPath projectPath = ProjectPath.PROJECTS_BRANCH;
    ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected( filter, projectPath );
    access.addPermissionCheckToQuery( query,
                                      project,
                                      query.getFieldElement( "projectPathString" ),
                                      projectPaths,
                                      ProjectType.CATEGORY_VIEW.VIEW );
    // Assign the requested filter
    query.addFilter( filter );

    return (ProjectList) query.execute( new ProjectList() );
  }

  public static ProjectList getUncategorizedProjectList( Filter filter ) throws SearchQuerySyntaxException,
                                                                                RBACPermissionDeniedException {
    AccessControlService access = ServiceUtil.getAccessControlService();

    // Build the base project query
    ProjectFields project = new ProjectFields();
    Query query = ProjectList.getBaseQuery( project );
    query.addWhere( new EqualityClause( query.getFieldElement( "deleted" ),
                                        EqualityClause.EQUALS,
                                        QueryConstants.BOOLEAN_FALSE ) ); // Only return undeleted projects
    query.addIsProjectCondition( "projectPathString", true );
    query.addOrderByColumn( query.getFieldElement( "projectPathString" ) );

    // Filter projects by the VIEW permission
    access.addPermissionCheckToQuery( query,
                                      project,
                                      query.getFieldElement( "projectPathString" ),
                                      ProjectType.CATEGORY_VIEW.VIEW );
    // Assign the requested filter
    query.addFilter( filter );

    CategoryLinkFields categoryLinkFields = new CategoryLinkFields();
    ItemFields itemFields = new ItemFields();

    FieldElement projectId = query.getFieldElement( "id" );
    FieldElement linkProjectId = query.addMember( categoryLinkFields.project().id(), "categoryProjectId" );
    // Two chained left joins (project to category link, then link to item) keep projects that have
    // no link row at all, with null link columns.
    LeftJoinClause leftJoin = new LeftJoinClause( projectId, linkProjectId );

    FieldElement linkId = query.addMember( categoryLinkFields.id(), "categoryLinkId" );
    FieldElement linkItemId = query.addMember( itemFields.id(), "linkItemId" );
    leftJoin = new LeftJoinClause( leftJoin, linkId, linkItemId );

    query.addWhere( leftJoin );

    FieldElement linkItemDeleted = query.addMember( itemFields.deleted(), "linkDeleted" );
    // A row passes when there is no linked item (null) or the linked item is deleted.
    query.addWhere( new OrCombiner( new WhereElement[]{new NullClause( linkItemDeleted, NullClause.IS_NULL ),
                    new EqualityClause( linkItemDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE )} ) );
    return (ProjectList) query.execute( new ProjectList() );
  }

  /**
   * @param categoryPath
   *        Identifies either the Projects category, or the Project Groups category.
   * @param categoryFilters
   * @param filter
   * @param postProcessorFilter
   * @return
   * @throws SearchQuerySyntaxException
   * @throws RBACPermissionDeniedException
   */
  public static ExtraDetailedProjectList getExtraDetailedProjectList( FolderPath categoryPath,
                                                                      FolderPath[] categoryFilters, Filter filter,
                                                                      PostProcessorFilter postProcessorFilter )
      throws SearchQuerySyntaxException,
             RBACPermissionDeniedException {
    // A null category path falls back to the Projects application folder. The base query therefore
    // always restricts by category, including subcategories.
    if( categoryPath == null ) {
      categoryPath = CategorizationApplication.getApplicationFolder( ProjectPath.PROJECTS_BRANCH );
    }

    // The filter is added separately after the base query is built
    Query query = getBaseProjectQuery( null, categoryPath, true );
    query.addFilter( filter );

    ExtraDetailedProjectListPostProcessor processor =
        (ExtraDetailedProjectListPostProcessor) addExtraDetailedProjectListPostProcessors( categoryPath, categoryFilters,
                                                                                           query, postProcessorFilter );
    ExtraDetailedProjectList projectList = (ExtraDetailedProjectList) query.execute( new ExtraDetailedProjectList() );

    // Set the column names of the returned list
    setExtraDetailedProjectListColumnNames( projectList );

    // The processor's count is only meaningful after execute, because the post-processors run
    // during execution.
    projectList.setNumberItemsCurrentCategory( processor.getNumberProjectsInCurrentCategory() );

    return projectList;
  }

  /**
   * Inserts two post processors into the query, which will customize data for the response. A
   * third post processor will only be added if a PostProcessorFilter is specified.
   */
  private static PostProcessor addExtraDetailedProjectListPostProcessors( FolderPath categoryPath,
                                                                          FolderPath[] categoryFilters,
                                                                          AbstractQuery query, PostProcessorFilter filter ) {
    PostProcessor processor = new DetailedProjectListPostProcessor( false, true );

    PostProcessor extraDetailedProcessor =
        new ExtraDetailedProjectListPostProcessor( categoryPath, categoryFilters );
    processor.append( extraDetailedProcessor );

    if( filter != null ) {
      PostProcessor filterPostProcessor =
          new ExtraDetailedProjectListFilterPostProcessor( filter );

      // The filter processor is appended after the extra-detailed one, so it sees rows that
      // already carry the extra detail.
      extraDetailedProcessor.append( filterPostProcessor );
    }

    query.addPostProcessor( processor );
    return extraDetailedProcessor;
  }

  public static DetailedProjectList getDetailedProjectList( Filter filter, boolean retreiveProjectAdmins,
                                                            DetailedProjectList resultList )
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    return getDetailedProjectList( filter, resultList, retreiveProjectAdmins, false, null );
  }

  public static DetailedProjectList getDetailedProjectList( Filter filter, boolean retreiveProjectAdmins,
                                                            boolean retriveTemplateInfo,
                                                            DetailedProjectList resultList )
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    return getDetailedProjectList( filter, resultList, retreiveProjectAdmins, retriveTemplateInfo, null );
  }

  public static ExtraDetailedProjectList searchProjectsAndCategories( Filter projectFilters, Filter categoryFilters,
                                                                      ExtraDetailedProjectList resultList )
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    // This category path only feeds the post-processors. It does not restrict projectsQuery, which
    // is built without a category path.
    FolderPath categoryPath = CategorizationApplication.getApplicationFolder( ProjectPath.PROJECTS_BRANCH );
    Query projectsQuery = getBaseProjectQuery( projectFilters, null, true );

    CategorizationService categorizationService = ServiceUtil.getCategorizationService();
    CategoryList matchingCatsList = categorizationService.listCategories( categoryFilters, new UserSessionKey[0] );

    ExtraDetailedProjectList projectResult;
    // When no category matches, or the service returns null, only the filtered project query runs,
    // and no union is built.
    if( matchingCatsList != null && matchingCatsList.size() > 0 ) {
      String[] catPaths = new String[matchingCatsList.size()];

      for( int i = 0; i < matchingCatsList.size(); i++ ) {
        CategoryRow categoryRow = matchingCatsList.get( i );
        catPaths[i] = categoryRow.getPathString();
      }

      Query matchingCatProjects = getBaseProjectQuery( null, null, true );

      // Get list of projects linked to the categories in the category list.
      CategoryLinkFields categoryLinkFields = new CategoryLinkFields();

      FieldElement catFolderPathElement = matchingCatProjects.addMember( categoryLinkFields.extensionItem().folder().path(),
                                                                         "categoryPath" );

      OrCombiner categoryPathOrCombiner = new OrCombiner();

      // Two OR terms per matching category, one for the exact path and one for its children. For
      // example, 3 categories give 6 alternatives.
      for( int i = 0; i < catPaths.length; i++ ) {
        // Use exact match
        categoryPathOrCombiner.add( new EqualityClause( catFolderPathElement,
                                                        EqualityClause.EQUALS,
                                                        catPaths[i] ) );
        // Use LIKE clause to match child folders
        categoryPathOrCombiner.add( new EqualityClause( catFolderPathElement,
                                                        EqualityClause.LIKE,
                                                        QueryUtils.getChildFolderPartialMatch( catPaths[i] ) ) );
      }

      matchingCatProjects.addWhere( categoryPathOrCombiner );

      FieldElement catProjectIdElement = matchingCatProjects.addMember( categoryLinkFields.project().id(),
                                                                        "categoryProjectId" );

      // Match FK in Link table with ID in Project table
      matchingCatProjects.addWhere( new EqualityClause( matchingCatProjects.getFieldElement( "id" ),
                                                        EqualityClause.EQUALS,
                                                        catProjectIdElement ) );

      // Join the query that gets project IDs with filters with the query that gets project IDs linked to
      // projects that matched category; some projects may appear in both lists (duplicates are kept)
      QueryCombiner unionQuery = new QueryCombiner();
      // With DISTINCT off, a project that matches the project filter and also a matching category
      // comes back twice in the union.
      unionQuery.setDistinct( false );

      unionQuery.addQuery( projectsQuery );
      unionQuery.addQuery( matchingCatProjects );

      // The post-processors are attached to the union itself, so they see rows from both branches.
      addExtraDetailedProjectListPostProcessors( categoryPath, null, unionQuery, null );
      projectResult = (ExtraDetailedProjectList) unionQuery.execute( resultList );
    } else { // We didn't match any categories
      addExtraDetailedProjectListPostProcessors( categoryPath, null, projectsQuery, null );
      projectResult = (ExtraDetailedProjectList) projectsQuery.execute( resultList );
    }

    // Set the column names of the returned list
    setExtraDetailedProjectListColumnNames( projectResult );

    return projectResult;
  }

  /**
   * @param categoryPath
   *        Identifies either the Projects category, or the Project Groups category.
   */
  private static DetailedProjectList getDetailedProjectList( Filter filter, DetailedProjectList resultList,
                                                             boolean retreiveProjectAdmins, boolean retriveTemplateInfo,
                                                             FolderPath categoryPath )
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    // This path always includes subcategories, and only the public overloads call it, with a null
    // category path.
    Query query = getBaseProjectQuery( filter, categoryPath, true, retriveTemplateInfo );

    // Add post-processor that fetches detailed project properties

    PostProcessor processor = new DetailedProjectListPostProcessor( false, retreiveProjectAdmins );
    query.addPostProcessor( processor );

    // resultList is filled by execute and then enriched with primary-parent details before it is
    // returned.
    DetailedProjectList list = (DetailedProjectList) query.execute( resultList );
    setPrimaryParentDetails( list );
    return list;
  }

  /**
   * Get the list of projects for where the user has admin permission and allowed to approve the
   * passed project to be added to it.
   *
   * @param projectId
   *        ID of the project to be added to the administrated project.
   * @param filters
   * @return The list of projects, where the user has admin permissions and can accept the project
   *         to be added to it. The project itself, its current primary parent and its descendants
   *         are excluded.
   */
  public static DetailedProjectList getPotentialParentProjects( String projectId, Filter filters,
                                                                DetailedProjectList resultList )
      throws SearchQuerySyntaxException, NoSuchObjectException, RBACPermissionDeniedException {
    ProjectFields projectFields = new ProjectFields();
    Query query = ProjectList.getBaseQuery( projectFields );
    query.addWhere( new EqualityClause( query.getFieldElement( "deleted" ), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE ) );
    query.addIsProjectCondition( "projectPathString", true );
    // These id clauses compare against the project itself and, when it has one, its current
    // primary parent. A project with no primary parent gets no second id clause.
    query.addWhere( new EqualityClause( query.getFieldElement( "id" ), EqualityClause.NOT_EQUALS, projectId ) );
    // Locked projects are never offered as parents.
    query.addWhere( new EqualityClause( query.getFieldElement( "locked" ), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE ) );
    String parentID = ServiceUtil.getCoreService().getPrimaryParent( projectId );
    if( parentID != null ) {
      query.addWhere( new EqualityClause( query.getFieldElement( "id" ), EqualityClause.NOT_EQUALS, parentID ) );
    }
    query.addOrderByColumn( query.getFieldElement( "projectPathString" ) );

    // Filter projects by the ADMIN permission
    AccessControlService access = ServiceUtil.getAccessControlService();
    // Only projects where the user holds ADMIN qualify. This overload passes no project paths.
    access.addPermissionCheckToQuery( query,
                                      projectFields,
                                      query.getFieldElement( "projectPathString" ),
                                      ProjectType.CATEGORY_ADMIN.ADMIN );
    // Assign the requested filter
    query.addFilter( filters );

    // Block the addition of any of the child projects of the current project as a potential parent.
    CoreService coreService = ServiceUtil.getCoreService();
    ProjectList childProjectsList = coreService.getAllDescendants( new ProjectKey( projectId ) );
    // The NOT IN clause is only added when descendants exist, so no empty exclusion list is ever
    // built. It holds all descendants, at any depth.
    if( !childProjectsList.isEmpty() ) {
      String[] childProjectIds = new String[childProjectsList.size()];
      for( int i = 0; i < childProjectsList.size(); i++ ) {
        ProjectRow project = (ProjectRow) childProjectsList.get( i );
        childProjectIds[i] = project.getId().getGuid();
      }

      InClause parentNotInChildProjectIds = new InClause( query.getFieldElement( "id" ), childProjectIds );
      parentNotInChildProjectIds.setNot( true );
      query.addWhere( parentNotInChildProjectIds );
    }

    PostProcessor processor = new DetailedProjectListPostProcessor( false, true );
    query.addPostProcessor( processor );

    DetailedProjectList list = (DetailedProjectList) query.execute( resultList );
    setPrimaryParentDetails( list );
    return list;
  }

  private static void setExtraDetailedProjectListColumnNames( ExtraDetailedProjectList projectList ) {
    projectList.setColumnNames( new String[]{"id", "projectPathString", "title", "description",
                                             "status", "adminUsernames", "adminFullNames", "memberCount",
                                             "activityRanking", "lastActivity", "packageDownloads",
                                             "lastFrsFileModDate", "categories", "aggregateDownloadCount",
                                             "dateCreated"} );
  }

  public static DetailedProjectList getSubprojectList( String parentId, Filter filter,
                                                       DetailedProjectList resultList )
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    AccessControlService access = ServiceUtil.getAccessControlService();

    // Build the base project query
    ProjectFields projectFields = new ProjectFields();
    Query query = ProjectList.getBaseQuery( projectFields );

    AncestorProjectFields projectParent = new AncestorProjectFields();
    // Here the listed project is the child side of the ancestor row. Joining the listed id to
    // projectParentProjectId returns children of parentId, not ancestors.
    FieldElement projectParentProjectId = query.addMember( projectParent.project().id(),
                                                           "projectParentProjectId" );
    FieldElement projectParentParentId = query.addMember( projectParent.ancestorProject().id(),
                                                          "projectParentParentId" );
    FieldElement parentTypeDescription = query.addMember( projectParent.parentTypeDescription(),
                                                          "parentTypeDescr" );

    // Build the project query with the join between the project table and the project parent table
    query.addWhere( new EqualityClause( query.getFieldElement( "deleted" ),
                                        EqualityClause.EQUALS,
                                        QueryConstants.BOOLEAN_FALSE ) ); // Only return undeleted projects
    query.addWhere( new EqualityClause( projectParentParentId, EqualityClause.EQUALS, parentId ) );
    query.addWhere( new JoinClause( query.getFieldElement( "id" ), projectParentProjectId ) );
    // Only "primary" ancestor rows count, so children reached through other parent types are not
    // subprojects here.
    query.addWhere( new EqualityClause( parentTypeDescription, EqualityClause.EQUALS, "primary" ) );
    query.addOrderByColumn( query.getFieldElement( "projectPathString" ) );

    // Filter projects by the VIEW permission
    access.addPermissionCheckToQuery( query,
                                      projectFields,
                                      query.getFieldElement( "projectPathString" ),
                                      ProjectType.CATEGORY_VIEW.VIEW );
    // Assign the requested filter
    query.addFilter( filter );

    // Add post-processor that fetches detailed project properties

    PostProcessor processor = new DetailedProjectListPostProcessor( false, true );
    query.addPostProcessor( processor );

    return (DetailedProjectList) query.execute( resultList );
  }

  /**
   * Returns DetailedProjectList for the Project Group category.
   *
   * @return DetailedProjectList object for project groups
   */
  public static DetailedProjectList listProjectGroups( Filter filter, DetailedProjectList projectGroupList )
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    AccessControlService access = ServiceUtil.getAccessControlService();

    // Build the base project query
    ProjectFields project = new ProjectFields();
    Query query = ProjectList.getBaseQuery( project );

    query.addWhere( new EqualityClause( query.getFieldElement( "deleted" ),
                                        EqualityClause.EQUALS,
                                        QueryConstants.BOOLEAN_FALSE ) ); // Only return undeleted project groups
    // Unlike the project listings, this one selects project groups and orders them by title
    // instead of path.
    query.addIsProjectGroupCondition( "projectPathString", true );
    query.addOrderByColumn( query.getFieldElement( "title" ) );

    // Filter project groups by the VIEW permission
    ProjectPath projectPath = ProjectPath.PROJECT_GROUPS_BRANCH;
    ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected( filter, projectPath );
    access.addPermissionCheckToQuery( query,
                                      project,
                                      query.getFieldElement( "projectPathString" ),
                                      projectPaths,
                                      ProjectGroupType.CATEGORY_VIEW.VIEW );
    // Assign the requested filter
    query.addFilter( filter );

    // Add post-processor that fetches detailed project properties

    PostProcessor processor = new DetailedProjectListPostProcessor( true, true );
    query.addPostProcessor( processor );

    return (DetailedProjectList) query.execute( projectGroupList );
  }

  /**
   * Obtains the list of all potential projects of a given project group.
   *
   * Only undeleted, unlocked projects on which the user has the ADMIN permission are returned;
   * the projects returned for the project group by the core service are excluded.
   *
   * @param projectGroupKey
   *        The project group key for which the potential list of projects is generated.
   * @param filter
   *        The additional filter that could be used to restrict the items in the list.
   * @return The list of potential projects.
   */
  public static ProjectList getPotentialProjectsByProjectGroup( ProjectKey projectGroupKey, Filter filter )
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    AccessControlService access = ServiceUtil.getAccessControlService();

    // Build the base project query
    ProjectFields projectFields = new ProjectFields();
    Query query = ProjectList.getBaseQuery( projectFields );

    // The project ids the core service returns for the group go into an IN clause on the project
    // id. When the service returns null or an empty list, that clause is left out entirely.
    List projectIds = ServiceUtil.getCoreService().getProjectItemsByProjectGroup( projectGroupKey,
                                                                                  new UserSessionKey[0] );
    if( projectIds != null && projectIds.size() > 0 ) {
      InClause inCaluse = new InClause( query.getFieldElement( "id" ), projectIds, true, false );
      query.addWhere( inCaluse );
    }

    EqualityClause eqClause = new EqualityClause( query.getFieldElement( "projectPathString" ),
                                                  EqualityClause.LIKE,
                                                  ProjectPath.PROJECTS_BRANCH + "." + "%" );
    // Besides the group filter, candidates must be under the Projects branch, must not be the LOOK
    // project path, and must be unlocked and undeleted.
    EqualityClause neqClause = new EqualityClause( query.getFieldElement( "projectPathString" ),
                                                   EqualityClause.NOT_EQUALS,
                                                   ProjectPath.LOOK_PROJECT_PATH.getProjectPathString() );
    EqualityClause leqClause = new EqualityClause( query.getFieldElement( "locked" ),
                                                   EqualityClause.EQUALS,
                                                   QueryConstants.BOOLEAN_FALSE );
    query.addWhere( new EqualityClause( query.getFieldElement( "deleted" ),
                                        EqualityClause.EQUALS,
                                        QueryConstants.BOOLEAN_FALSE ) ); // Only return undeleted projects
    query.addWhere( eqClause );
    query.addWhere( neqClause );
    query.addWhere( leqClause );

    query.addOrderByColumn( query.getFieldElement( "projectPathString" ) );
    // Assign the requested filter
    query.addFilter( filter );
    query.addPostProcessor( new ProjectListPostProcessor( true, true ) );
    // The ADMIN permission check is added after the filter and post-processor here. Only projects
    // the user administers are returned.
    access.addPermissionCheckToQuery( query,
                                      projectFields,
                                      query.getFieldElement( "projectPathString" ),
                                      ProjectType.CATEGORY_ADMIN.ADMIN );
    ProjectList list = (ProjectList) query.execute( new ProjectList() );
    setPrimaryParentDetails( list );
    return list;
  }

  /**
   * Obtains the list of all the projects associated to a given project group.
   *
   * @param projectGroupId
   *        The parent project group id .
   * @param filter
   *        The additional filter that could be used to restrict the items in the list.
   * @return The list of tied projects.
   */
  public static ProjectList getMemberProjects( String projectGroupId, Filter filter )
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    AccessControlService access = ServiceUtil.getAccessControlService();

    // Build the base project query
    ProjectFields projectFields = new ProjectFields();
    Query query = ProjectList.getBaseQuery( projectFields );

    AncestorProjectFields projectParent = new AncestorProjectFields();
    FieldElement projectParentProjectId = query.addMember( projectParent.project().id(),
                                                           "projectParentProjectId" );
    FieldElement projectParentParentId = query.addMember( projectParent.ancestorProject().id(),
                                                          "projectParentParentId" );
    FieldElement parentTypeDescription = query.addMember( projectParent.parentTypeDescription(),
                                                          "parentTypeDescr" );

    // Build the project query with the join between the project table and the project parent table
    query.addWhere( new EqualityClause( query.getFieldElement( "deleted" ),
                                        EqualityClause.EQUALS,
                                        QueryConstants.BOOLEAN_FALSE ) ); // Only return undeleted projects
    // Same child-side join as getSubprojectList, but ancestor rows of type "pgroup" make this
    // return the projects tied to the group.
    query.addWhere( new EqualityClause( projectParentParentId, EqualityClause.EQUALS, projectGroupId ) );
    query.addWhere( new JoinClause( query.getFieldElement( "id" ), projectParentProjectId ) );
    query.addWhere( new EqualityClause( parentTypeDescription, EqualityClause.EQUALS, "pgroup" ) );
    query.addOrderByColumn( query.getFieldElement( "projectPathString" ) );

    // Assign the requested filter
    query.addFilter( filter );
    query.addPostProcessor( new ProjectListPostProcessor( true, true ) );

    // Filter projects by the VIEW permission
    access.addPermissionCheckToQuery( query,
                                      projectFields,
                                      query.getFieldElement( "projectPathString" ),
                                      ProjectType.CATEGORY_VIEW.VIEW );
    ProjectList list = (ProjectList) query.execute( new ProjectList() );
    setPrimaryParentDetails( list );
    return list;
  }

  /**
   * Returns the list of all project groups for the given project.
   *
   * @param projectId
   *        ID of the requested project
   * @return List of all project groups for the given project.
   */
  public static DetailedProjectList getProjectGroupsForProject( String projectId, boolean addPermissionCheck )
      throws RBACPermissionDeniedException {
    AccessControlService access = ServiceUtil.getAccessControlService();

    // Build the base project query
    ProjectFields projectFields = new ProjectFields();
    Query query = ProjectList.getBaseQuery( projectFields );

    AncestorProjectFields projectParent = new AncestorProjectFields();
    FieldElement projectParentProjectId = query.addMember( projectParent.project().id(),
                                                           "projectParentProjectId" );
    FieldElement parentTypeDescription = query.addMember( projectParent.parentTypeDescription(),
                                                          "parentTypeDescr" );
    FieldElement projectParentParentId = query.addMember( projectParent.ancestorProject().id(),
                                                          "projectParentParentId" );

    // Build the project query with the join between the project table and the project parent table
    query.addWhere( new EqualityClause( query.getFieldElement( "deleted" ),
                                        EqualityClause.EQUALS,
                                        QueryConstants.BOOLEAN_FALSE ) ); // Only return undeleted projects
    // The join direction is the reverse of getMemberProjects. The given project is the child side,
    // and the listed id is joined to the ancestor side, so the rows returned are its project
    // groups.
    query.addWhere( new EqualityClause( projectParentProjectId, EqualityClause.EQUALS, projectId ) );
    query.addWhere( new JoinClause( query.getFieldElement( "id" ), projectParentParentId ) );
    query.addWhere( new EqualityClause( parentTypeDescription, EqualityClause.EQUALS, "pgroup" ) );
    query.addOrderByColumn( query.getFieldElement( "projectPathString" ) );

    query.addPostProcessor( new ProjectListPostProcessor( true, true ) );

    // Filter project groups by the VIEW permission
    if( addPermissionCheck ) {
      ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected( null,
                                                                       ProjectPath.PROJECT_GROUPS_BRANCH );
      access.addPermissionCheckToQuery( query,
                                        projectFields,
                                        query.getFieldElement( "projectPathString" ),
                                        projectPaths,
                                        ProjectGroupType.CATEGORY_VIEW.VIEW );
    }
    // A DetailedProjectList is always created here; nothing is passed in by the caller.
    return (DetailedProjectList) query.execute( new DetailedProjectList() );
  }

  /**
   * Returns a query object to be used in getting list of projects for a user.
   *
   * @param username
   *        Username of the user in question.
   * @return Query object which can be used to get list of projects to which the
   *         given user belongs
   */
  public static Query getProjectListForMemberQuery( String username ) {
    return getProjectListOrProjectGroupListForMemberQuery( username, false, false );
  }

  /**
   * Returns a query object to be used in getting list of projects for a user. Retrieves template information
   * associated with each project
   *
   * @param username
   *        Username of the user in question.
   * @return Query object which can be used to get list of projects to which the
   *         given user belongs
   */
  public static Query getProjectListWithTemplateInfoForMember( String username ) {
    return getProjectListOrProjectGroupListForMemberQuery( username, false, true );
  }

  /**
   * Returns a query object to be used in getting list of project groups for a user.
   *
   * @param username
   *        String representing the user
   * @return Query object which can be used to get list of project groups for the given user
   */
  public static Query getProjectGroupsListForMemberQuery( String username ) {
    return getProjectListOrProjectGroupListForMemberQuery( username, true, false );
  }

  /**
   * Returns a query object to be used in getting list of projects or project groups of which
   * a user is a member.
   *
   * @param username
   *        Username of the user in question.
   * @param isProjectGroup
   *        Whether to get only project groups or only projects
   * @param retrieveTemplateInfo
   *        whether to retrieve Template Information
   * @return Query object which can be used to get list of projects to which the
   *         given user belongs
   */
  private static Query getProjectListOrProjectGroupListForMemberQuery( String username, boolean isProjectGroup,
                                                                       boolean retrieveTemplateInfo ) {
    // The returned query is not executed here. Callers run it and may add further clauses first.
    Query projectQuery = new Query();

    // Get a list of all projects to which the user belongs

    ProjectFields project = new ProjectFields();

    FieldElement projectId = projectQuery.addMember( project.id(), "id" );
    FieldElement projectPath = projectQuery.addMember( project.path(), "projectPathString" );
    FieldElement projectTitle = projectQuery.addMember( project.title(), "title" );
    FieldElement status = projectQuery.addMember( project.status(), "status" );
    FieldElement description = projectQuery.addMember( project.description(), "description" );
    FieldElement dateCreated = projectQuery.addMember( project.dateCreated(), "dateCreated" );

    ProjectMembershipFields projectMembership = new ProjectMembershipFields();

    FieldElement projectMembershipProjectId = projectQuery.addMember( projectMembership.project().id(),
                                                                      "projectMembershipProjectId" );
    FieldElement usernameField = projectQuery.addMember( projectMembership.member().username(), "username" );

    FieldElement projectIsDeleted = projectQuery.addMember( project.deleted(), "deleted" );

    // The template join uses the fixed alias "templateProject" for the second use of the project
    // table. A LEFT join keeps projects without a template.
    if( retrieveTemplateInfo ) {
      FieldElement templateIdElement = projectQuery.addMember( project.templateId(), "templateId" );
      projectQuery.addSelect( templateIdElement );
      FieldElement templateId = projectQuery.getFieldElement( "templateId" );
      String tableAlias = "templateProject";
      FieldElement templateProjectId = projectQuery.addMember( project.id(), "templateProjectId", tableAlias );
      FieldElement templateProjectTitle = projectQuery.addMember( project.title(), "templateName", tableAlias );
      FieldElement templateProjectDeleted = projectQuery.addMember( project.deleted(), "templateDeleted", tableAlias );
      projectQuery.addSelect( templateProjectTitle );
      projectQuery.addSelect( templateProjectDeleted );

      LeftJoinClause projectTemplateLeftJoin = new LeftJoinClause( templateId, templateProjectId );
      projectQuery.addWhere( projectTemplateLeftJoin );
    }

    // Filter on database query
    projectQuery.addWhere( new EqualityClause( usernameField, EqualityClause.EQUALS, username ) );
    // The path pattern picks one branch, project groups or projects, never both.
    if( isProjectGroup ) {
      projectQuery.addWhere( new EqualityClause( projectPath,
                                                 EqualityClause.LIKE,
                                                 ProjectPath.PROJECT_GROUPS_BRANCH + "." + "%" ) );
    } else {
      projectQuery.addWhere( new EqualityClause( projectPath,
                                                 EqualityClause.LIKE,
                                                 ProjectPath.PROJECTS_BRANCH + "." + "%" ) );
    }
    projectQuery.addWhere( new EqualityClause( projectIsDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE ) );
    projectQuery.addWhere( new JoinClause( projectId, projectMembershipProjectId ) );

    // Selected columns
    projectQuery.addSelect( projectId );
    projectQuery.addSelect( projectPath );
    projectQuery.addSelect( projectTitle );
    projectQuery.addSelect( status );
    projectQuery.addSelect( description );
    projectQuery.addSelect( dateCreated );

    // Rows are ordered by title, unlike the path ordering of most other listings here.
    projectQuery.addOrderByColumn( projectTitle );
    return projectQuery;
  }

  /**
   * Returns a query object to be used in getting list of projects for a group in which
   * they are members of.
   *
   * @param username
   *        Name of project group member to query against
   * @return Query object which can be used to get a List of ProjectRow objects
   */
  public static Query getProjectListForGroupMemberQuery( String username ) {
    return getProjectListOrProjectGroupListForGroupMemberQuery( username, false );
  }

  /**
   * Returns a query object to be used in getting list of project groups for a group in which
   * they are members of.
   *
   * @param username
   *        Name of project group member to query against
   * @return Query object which can be used to get a List of ProjectRow objects
   */
  public static Query getProjectGroupsListForGroupMemberQuery( String username ) {
    return getProjectListOrProjectGroupListForGroupMemberQuery( username, true );
  }

  /**
   * Returns a query object to be used in getting list of projects for a group in which
   * they are members of.
   *
   * @param username
   *        Username of the user in question.
   * @param isProjectGroup
   *        Whether to get only project groups or only projects
   * @return Query object which can be used to get list of projects to which the
   *         given user belongs
   */
  private static Query getProjectListOrProjectGroupListForGroupMemberQuery( String username, boolean isProjectGroup ) {
    // Like the direct-member query, this returns an unexecuted query. Here a project is reached
    // through group membership joined to role groups.
    Query projectQuery = new Query();

    // Get a list of all projects to which the user belongs
    ProjectFields project = new ProjectFields();

    FieldElement projectId = projectQuery.addMember( project.id(), "id" );
    FieldElement projectPath = projectQuery.addMember( project.path(), "projectPathString" );
    FieldElement projectTitle = projectQuery.addMember( project.title(), "title" );
    FieldElement status = projectQuery.addMember( project.status(), "status" );
    FieldElement description = projectQuery.addMember( project.description(), "description" );
    FieldElement dateCreated = projectQuery.addMember( project.dateCreated(), "dateCreated" );

    GroupMembershipFields groupMembership = new GroupMembershipFields();
    RoleGroupFields roleGroup = new RoleGroupFields();

    FieldElement groupMembershipGroupId = projectQuery.addMember( groupMembership.group().id(), "groupId" );
    FieldElement usernameField = projectQuery.addMember( groupMembership.member().username(), "username" );

    FieldElement projectIsDeleted = projectQuery.addMember( project.deleted(), "deleted" );

    FieldElement roleGroupProjectId = projectQuery.addMember( roleGroup.project().id(),
                                                              "roleGroupProjectId" );
    FieldElement roleGroupGroupId = projectQuery.addMember( roleGroup.group().id(),
                                                            "roleGroupGroupId" );

    // Rows for the member named "system" are accepted alongside the user's own rows. A project
    // reached through either one is returned.
    WhereElement groupMemberShipClause = new EqualityClause( usernameField, EqualityClause.EQUALS, username );
    WhereElement allUsersSystemGroupClause = new EqualityClause( usernameField, EqualityClause.EQUALS, "system" );
    OrCombiner groupUserCombiner = new OrCombiner();
    groupUserCombiner.add( groupMemberShipClause );
    groupUserCombiner.add( allUsersSystemGroupClause );
    projectQuery.addWhere( groupUserCombiner ); // Filter on database query

    if( isProjectGroup ) {
      projectQuery.addWhere( new EqualityClause( projectPath,
                                                 EqualityClause.LIKE,
                                                 ProjectPath.PROJECT_GROUPS_BRANCH + "." + "%" ) );
    } else {
      projectQuery.addWhere( new EqualityClause( projectPath,
                                                 EqualityClause.LIKE,
                                                 ProjectPath.PROJECTS_BRANCH + "." + "%" ) );
    }
    projectQuery.addWhere( new EqualityClause( projectIsDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE ) );
    // Join chain: project to role group by project id, and role group to group membership by group
    // id.
    projectQuery.addWhere( new JoinClause( projectId, roleGroupProjectId ) );
    projectQuery.addWhere( new JoinClause( groupMembershipGroupId, roleGroupGroupId ) );

    // Selected columns
    projectQuery.addSelect( projectId );
    projectQuery.addSelect( projectPath );
    projectQuery.addSelect( projectTitle );
    projectQuery.addSelect( status );
    projectQuery.addSelect( description );
    projectQuery.addSelect( dateCreated );

    projectQuery.addOrderByColumn( projectTitle );
    return projectQuery;
  }

  /**
   * Returns the undeleted projects that have no internal Subversion repository whose path ends
   * with "publishing".
   */
  public static ProjectList getProjectsWithoutRemotePublishing() throws SearchQuerySyntaxException {
    // DISTINCT keeps the project list to one row per project.
    Query projectQuery = new Query();
    projectQuery.setDistinct( true );

    ProjectFields projectFields = new ProjectFields();
    FolderFields folderFields = new FolderFields();
    RepositoryFields repositoryFields = new RepositoryFields();
    ExternalSystemFields extSystemFields = new ExternalSystemFields();

    FieldElement projectId = projectQuery.addMember( projectFields.id(), "id" );
    projectQuery.addSelect( projectId );
    FieldElement projectPath = projectQuery.addMember( projectFields.path(), "projectPathString" );

    // "deleted" is looked up by name below
    projectQuery.addMember( projectFields.deleted(), "deleted" );
    projectQuery.addWhere( new EqualityClause( projectQuery.getFieldElement( "deleted" ),
                                               EqualityClause.EQUALS,
                                               QueryConstants.BOOLEAN_FALSE ) );

    projectQuery.addIsProjectCondition( "projectPathString", true );
    projectQuery.addSelect( projectPath );

    // This query finds projects having an internal Subversion repository whose path ends in
    // "publishing". It runs right away, and its project ids become an exclusion list on the main
    // query.
    Query folderQuery = new Query();

    FieldElement folderProjectId = folderQuery.addMember( folderFields.project().id(), "projectId" );
    FieldElement repoPath = folderQuery.addMember( repositoryFields.repositoryPath(), "repositoryPath" );
    FieldElement folderId = folderQuery.addMember( folderFields.id(), "id" );
    FieldElement repoId = folderQuery.addMember( repositoryFields.id(), "repositoryId" );
    FieldElement repoSystemId = folderQuery.addMember( repositoryFields.systemId(), "systemId" );
    FieldElement extSysId = folderQuery.addMember( extSystemFields.id(), "externalSystemId" );
    FieldElement adapterName = folderQuery.addMember( extSystemFields.adapterName(), "adapterName" );
    FieldElement adapterCategory = folderQuery.addMember( extSystemFields.adapterCategory(), "adapterCategory" );

    folderQuery.addWhere( new JoinClause( folderProjectId, projectQuery.getFieldElement( "id" ) ) );
    // An equality clause is used here instead of a join clause
    folderQuery.addWhere( new EqualityClause( folderId, EqualityClause.EQUALS, repoId ) );
    folderQuery.addWhere( new EqualityClause( repoSystemId, EqualityClause.EQUALS, extSysId ) );
    folderQuery.addWhere( new EqualityClause( adapterName,
                                              EqualityClause.EQUALS,
                                              "Subversion" ) );
    folderQuery.addWhere( new EqualityClause( adapterCategory,
                                              EqualityClause.EQUALS,
                                              "SCM_INTERNAL" ) );
    folderQuery.addWhere( new EqualityClause( repoPath, EqualityClause.LIKE, "%" + "publishing" ) );

    folderQuery.addSelect( folderProjectId );

    FolderList folderProjectList = (FolderList) folderQuery.execute( new FolderList() );

    // With no matching repositories the exclusion is skipped, so every undeleted project is
    // returned.
    if( ( folderProjectList != null ) && !folderProjectList.isEmpty() ) {
      String[] projectIds = new String[folderProjectList.size()];

      for( int i = 0; i < folderProjectList.size(); i++ ) {
        FolderRow folderRow = (FolderRow) folderProjectList.get( i );
        projectIds[i] = folderRow.getProjectId().getGuid();
      }

      projectQuery.addWhere( new JoinClause( folderProjectId, projectQuery.getFieldElement( "id" ) ) );
      InClause projectIdNotInFolderProjectIds = new InClause( projectQuery.getFieldElement( "id" ),
                                                              projectIds );
      // Negating the IN clause keeps only projects that are not in the list. Duplicate ids in the
      // list, from several matching repositories, do not change the result.
      projectIdNotInFolderProjectIds.setNot( true );
      projectQuery.addWhere( projectIdNotInFolderProjectIds );
    }

    return (ProjectList) projectQuery.execute( new ProjectList() );
  }

  /**
   * Fills primary-parent id, title and path on every row that has a primary parent, and sets the
   * allowed flag when the current user may view that parent. The viewable-project list is fetched
   * once before the loop, while the primary parent and its project data are fetched once per row,
   * so a list of n rows costs up to 2n extra service calls.
   */
  public static void setPrimaryParentDetails( ProjectList<ProjectRow> list ) {
    CoreService coreService = ServiceUtil.getCoreService();

    UserSessionKey[] userSessionKey = new UserSessionKey[0];

    User userData = ServiceUtil.getAuthenticationService().getCurrentUserPOJO( userSessionKey );
    ProjectList<ProjectRow> projectList = null;

    // An unknown current username is a system-level error here, so the checked exception is
    // wrapped as SfSystemException rather than passed to callers.
    try {
      projectList = coreService.getProjectsForOperation( userData.getUsername(),
                                                         ProjectType.CATEGORY_VIEW.VIEW,
                                                         null,
                                                         userSessionKey );
    } catch( InvalidUsernameException e ) {
      throw new SfSystemException( e.getMessage(), e );
    }

    for( ProjectRow row : list ) {
      String primaryProjectId = coreService.getPrimaryParent( row.getId().getGuid() );

      // Rows without a primary parent are left untouched: no parent fields are set and their
      // allowed flag is not changed.
      if( primaryProjectId != null ) {
        try {
          ProjectKey projKey = new ProjectKey( primaryProjectId );
          ProjectDO primaryProjectDO = coreService.getProjectData( projKey, userSessionKey );

          row.setParentProjectId( projKey );
          row.setPrimaryParentTitle( primaryProjectDO.getTitle() );
          row.setPrimaryParentPath( primaryProjectDO.getPath().getProjectPathString() );
        } catch( NoSuchObjectException e ) {
          throw new SfSystemException( e.getMessage(), e );
        }

        // Allowed when the user may view the primary parent
        for( ProjectRow projRow : projectList ) {
          if( projRow.getId().toString().equals( primaryProjectId ) ) {
            row.setAllowed( true );
            break;
          }
        }
      }
    }
  }

  /**
   * Returns mapping of projects to admins given the list of project IDs.
   * <p/>
   * The returned data structure consists of a special wrapper with two maps:
   * 1) project ID -> admin usernames, 2) project ID -> admin full names.
   *
   * @param projectIds
   *        List of project IDs.
   * @return project admins data structure for the given project IDs
   */
  public static ProjectAdminsInfo getProjectAdmins( List projectIds ) {
    Query adminQuery = new Query();

    RoleOperationFields roleOperation = new RoleOperationFields();
    FieldElement projectId = adminQuery.addMember( roleOperation.role().roleUsers().project().id(),
                                                   "projectId" );
    FieldElement adminUsername = adminQuery.addMember( roleOperation.role().roleUsers().user().username(),
                                                       "adminUsername" );
    FieldElement adminFullName = adminQuery.addMember( roleOperation.role().roleUsers().user().fullName(),
                                                       "adminFullName" );
    FieldElement objectTypeId = adminQuery.addMember( roleOperation.objectTypeId(), "objectTypeId" );
    FieldElement operationCategory = adminQuery.addMember( roleOperation.operationCategory(),
                                                           "operationCategory" );
    FieldElement operationName = adminQuery.addMember( roleOperation.operationName(), "operationName" );

    adminQuery.addSelect( projectId );
    adminQuery.addSelect( adminUsername );
    adminQuery.addSelect( adminFullName );

    // DISTINCT on (project, username, full name) keeps an admin who holds the admin operation
    // through several roles from being listed twice for the same project.
    adminQuery.setDistinct( true );

    adminQuery.addWhere( new EqualityClause( objectTypeId,
                                             EqualityClause.EQUALS,
                                             ProjectType.getType().getTypeString() ) );
    adminQuery.addWhere( new EqualityClause( operationCategory,
                                             EqualityClause.EQUALS,
                                             ProjectType.CATEGORY_ADMIN.getName() ) );
    adminQuery.addWhere( new EqualityClause( operationName,
                                             EqualityClause.EQUALS,
                                             ProjectType.CATEGORY_ADMIN.ADMIN.getName() ) );

    // The IN clause is only used for fewer than 500 IDs
    if( ( projectIds != null ) && ( projectIds.size() < MAX_PROJECT_ID_IN_CLAUSE ) ) {
      adminQuery.addWhere( new InClause( projectId, projectIds ) );
    }

    // Rows come back in admin full-name order, so each project's lists are in that order too.
    adminQuery.addOrderByColumn( adminFullName );

    List projectAdmins = adminQuery.selectMultiple( null );

    // Maps of project keys to lists of admin usernames and admin full names
    Map projectAdminUsernamesMap = new HashMap();
    Map projectAdminFullNamesMap = new HashMap();

    // Each row is {project key, username, full name}, in the same order as the addSelect calls
    // above. Reordering those selects breaks these casts.
    for( Iterator iterator = projectAdmins.iterator(); iterator.hasNext(); ) {
      Object[] row = (Object[]) iterator.next();

      ProjectKey projectKey = (ProjectKey) row[0];
      String username = (String) row[1];
      String fullName = (String) row[2];
      List usernameList = (List) projectAdminUsernamesMap.get( projectKey );
      List fullNameList = (List) projectAdminFullNamesMap.get( projectKey );

      if( usernameList == null ) {
        usernameList = new ArrayList();
      }

      if( fullNameList == null ) {
        fullNameList = new ArrayList();
      }

      // Both lists grow together on every row, so index i in the username list and index i in the
      // full-name list always describe the same admin.
      usernameList.add( username );
      fullNameList.add( fullName );

      projectAdminUsernamesMap.put( projectKey, usernameList );
      projectAdminFullNamesMap.put( projectKey, fullNameList );
    }

    return new ProjectAdminsInfo( projectAdminUsernamesMap, projectAdminFullNamesMap );
  }

  /**
   * returns a mapping of group names for each project given a list of project IDs
   *
   * @param projectIds
   *        List of project IDs
   * @return project admins map data structure for the given project IDs and the respective groups
   */
  public static Map getProjectAdminGroups( List projectIds ) {
    Query adminQuery = new Query();
    // DISTINCT on (project, group full name) lists a group once per project even when it reaches
    // the admin operation through several roles.
    adminQuery.setDistinct( true );

    // The list of role group pairs including the project ID
    GroupFields groupFields = new GroupFields();
    FieldElement groupId = adminQuery.addMember( groupFields.id(), "id" );

    // The result maps the project key to the full names of its admin groups
    FieldElement groupFullName = adminQuery.addMember( groupFields.fullName(), "fullName" );
    FieldElement groupIsDeleted = adminQuery.addMember( groupFields.deleted(), "deleted" );
    adminQuery.addWhere( new EqualityClause( groupIsDeleted,
                                             EqualityClause.EQUALS,
                                             QueryConstants.BOOLEAN_FALSE ) );
    adminQuery.addOrderByColumn( adminQuery.getFieldElement( "fullName" ) );

    RoleFields roleFields = new RoleFields();
    FieldElement roleId = adminQuery.addMember( roleFields.id(), "role_id" );
    FieldElement objectTypeField = adminQuery.addMember( roleFields.roleOperations().objectTypeId(),
                                                         "rbac_object_type_id" );
    FieldElement categoryField = adminQuery.addMember( roleFields.roleOperations().operationCategory(),
                                                       "rbac_category" );
    FieldElement operationField = adminQuery.addMember( roleFields.roleOperations().operationName(),
                                                        "rbac_operation" );

    FieldElement roleIsDeleted = adminQuery.addMember( roleFields.deleted(), "rbac_role_deleted" );
    RoleGroupFields roleGroupFields = new RoleGroupFields();
    FieldElement roleGroupRoleId = adminQuery.addMember( roleGroupFields.role().id(), "roleGroupRoleId" );
    FieldElement roleprojectId = adminQuery.addMember( roleGroupFields.project().id(), "roleprojectId" );
    FieldElement roleGroupGroupId = adminQuery.addMember( roleGroupFields.group().id(), "roleGroupGroupId" );

    adminQuery.addSelect( roleprojectId );
    adminQuery.addSelect( groupFullName );
    // Group and role are joined through the role-group table. Only undeleted groups and undeleted
    // roles that carry the project ADMIN operation produce rows.
    adminQuery.addWhere( new JoinClause( groupId, roleGroupGroupId ) );
    adminQuery.addWhere( new JoinClause( roleId, roleGroupRoleId ) );
    adminQuery.addWhere( new EqualityClause( roleIsDeleted,
                                             EqualityClause.EQUALS,
                                             QueryConstants.BOOLEAN_FALSE ) );

    adminQuery.addWhere( new EqualityClause( objectTypeField,
                                             EqualityClause.EQUALS,
                                             ProjectType.getType().getTypeString() ) );
    adminQuery.addWhere( new EqualityClause( categoryField,
                                             EqualityClause.EQUALS,
                                             ProjectType.CATEGORY_ADMIN.getName() ) );
    adminQuery.addWhere( new EqualityClause( operationField,
                                             EqualityClause.EQUALS,
                                             ProjectType.CATEGORY_ADMIN.ADMIN.getName() ) );

    // The IN clause is only used for fewer than 500 IDs
    if( ( projectIds != null ) && ( projectIds.size() < MAX_PROJECT_ID_IN_CLAUSE ) ) {
      adminQuery.addWhere( new InClause( roleprojectId, projectIds ) );
    }

    List groupsList = adminQuery.selectMultiple( null );

    Map adminGroupsMap = new HashMap();

    // Each row is {project key, group full name}, matching the two addSelect calls. Names per
    // project keep the full-name ordering of the query.
    for( Iterator groupsIterator = groupsList.iterator(); groupsIterator.hasNext(); ) {
      Object[] row = (Object[]) groupsIterator.next();

      ProjectKey projectKey = (ProjectKey) row[0];
      String groupName = (String) row[1];
      List groupNamesList = (List) adminGroupsMap.get( projectKey );

      if( groupNamesList == null ) {
        groupNamesList = new ArrayList();
      }

      groupNamesList.add( groupName );

      adminGroupsMap.put( projectKey, groupNamesList );
    }

    return adminGroupsMap;
  }
}
