package com.jalvinex.sf.server.apps.frs;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.tracker.TeamPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.frs.FrsFileFields;
import com.jalvinex.sf.server.fields.frs.PackageFields;
import com.jalvinex.sf.server.fields.frs.ReleaseFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.RelationshipFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.relationships.ArtifactReleaseRelationship;
import com.jalvinex.sf.server.relationships.ArtifactResolvedReleaseRelationship;
import com.jalvinex.sf.server.relationships.PlanningFolderReleaseRelationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.frs.FrsFileList;
import com.jalvinex.sf.server.services.frs.PackageList;
import com.jalvinex.sf.server.services.frs.RelatedReleaseArtifactList;
import com.jalvinex.sf.server.services.frs.ReleaseList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Defines queries and actions associated with the frs lists.
 */
public class FrsListQuery {

    /**
     * Lists a release's FRS Files.
     *
     * @param releasePath the release whose files are listed
     * @return A list of FRS Files for the specified release.
     * @throws RBACPermissionDeniedException in insufficient permissions
     */
    public static FrsFileList executeBasicFrsFileListQuery(FolderPath releasePath)
            throws RBACPermissionDeniedException {

        // The null filter means the base query and permission check are the only conditions
        // applied.
        try {
            return executeFrsFileListQuery(releasePath, null);
        }
        catch (SearchQuerySyntaxException ex) {
            // Shouldn't ever happen, since we don't pass in a filter
            throw new SfSystemException(ex);
        }
    }

    /**
     * Queries the FRS service to find the list of files that the user has
     * permission to see. This method encapsulates the central query that lists
     * FRS files and executes it.
     *
     * @param releasePath the release to query
     * @param filter      a set of conditions to filter the query result by
     * @return an FRS file list object representing the matching results
     * @throws RBACPermissionDeniedException in insufficient permissions
     * @throws SearchQuerySyntaxException    on bad search filter
     */
    public static FrsFileList executeFrsFileListQuery(FolderPath releasePath, Filter filter)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {

        ReleaseKey releaseKey;
        try {
            CoreService coreService = ServiceUtil.getCoreService();
            // The key is cast to ReleaseKey. A path that resolves to some other kind of object
            // raises ClassCastException, which is not caught here.
            releaseKey = (ReleaseKey) coreService.getObjectKey(releasePath);
        }
        catch (InvalidPathException ex) {
            // If the release specified is not in the system then there will be no results.
            // return an empty list.
            return new FrsFileList();
        }

        // The same field set is passed to both the base query and the permission check, so the
        // check refers to the same fields the query uses.
        FrsFileFields fields = new FrsFileFields();
        Query query = getFrsFileBaseQuery(fields, releaseKey);
        AccessControlService access = ServiceUtil.getAccessControlService();
        access.addPermissionCheckToQuery(query,
                                         fields,
                                         query.getFieldElement("projectPathString"),
                                         releasePath.getProjectPath(),
                                         FrsFileType.CATEGORY_VIEW.VIEW);
        // This is reached with a null filter from executeBasicFrsFileListQuery.
        query.addFilter(filter);

        return (FrsFileList) query.execute(new FrsFileList());
    }

    /**
     * Queries the FRS service to find out if a FRS File with a given filename already exists for a given release.
     *
     * @param releaseKey  the release in which to find existing FRS files
     * @param frsFileName the FRS file name to classify the query by
     * @return <code>true</code> if a file with the given name already exists in the release, <code>false</code>
     *         otherwise.
     */
    public static boolean executeFrsFilenameExistsQuery(ReleaseKey releaseKey, String frsFileName) {
        // No permission check is added. The result reports whether the name is taken in the
        // release whether or not the current user can view the file.
        FrsFileFields fields = new FrsFileFields();
        Query query = getFrsFileBaseQuery(fields, releaseKey);
        // This is an exact equality match on the filename. Deleted files are already excluded by
        // the base query, so their names do not count as taken.
        query.addWhere(new EqualityClause(query.getFieldElement("filename"), EqualityClause.EQUALS, frsFileName));
        FrsFileList sameNameFrsFileList = (FrsFileList) query.execute(new FrsFileList());

        // The whole matching list is fetched, and any size above zero means the name exists.
        return sameNameFrsFileList.size() != 0;
    }


    /**
     * Gets a base query for a frs file list to show all not deleted frs files contained in the given release
     *
     * @param frsFields  field elements for the frs files
     * @param releaseKey the release to find Frs Files in
     * @return a base query for a frs file list to show all not deleted Frs files contained in the release.
     */
    public static Query getFrsFileBaseQuery(FrsFileFields frsFields, ReleaseKey releaseKey) {
        Query query = FrsFileList.getBaseQuery(frsFields);
        query.addWhere(
                new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // releaseKey must not be null, since its guid is read directly. Both where clauses are
        // combined, so only non-deleted files of that one release match.
        query.addWhere(new EqualityClause(query.getFieldElement("releaseId"), EqualityClause.EQUALS, releaseKey.getGuid()));
        return query;
    }

    /**
     * Queries the FRS service to find the list of files that the user has
     * permission to see in the given project. This method encapsulates the
     * query that lists FRS files and executes it.
     *
     * @param projectPath        the project to query
     * @param filter             a set of conditions to filter the query result by
     * @param includeSubprojects whether or not to search for Frs files in subprojects of the project
     * @return an FRS file list object representing the matching results
     * @throws RBACPermissionDeniedException in insufficient permissions
     * @throws SearchQuerySyntaxException    on bad search filter
     */
    public static FrsFileList executeProjectFrsFileListQuery(ProjectPath projectPath, Filter filter,
                                                             boolean includeSubprojects)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {

        FrsFileFields fields = new FrsFileFields();
        Query query = FrsFileList.getBaseQuery(fields);
        query.addWhere(
                new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Unlike getFrsFileBaseQuery, which pins one release by id, this query spans a whole
        // project. It therefore also excludes files whose containing folder is marked deleted.
        query.addWhere(new EqualityClause(query.getFieldElement("folderDeleted"), EqualityClause.EQUALS,
                                          QueryConstants.BOOLEAN_FALSE));
        query.addProjectOrSubprojectCondition("projectPathString",
                                              projectPath.getProjectPathString(),
                                              includeSubprojects,
                                              true);

        AccessControlService access = ServiceUtil.getAccessControlService();
        // The permission check covers every project path derived from the filter and projectPath,
        // not only projectPath itself.
        ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filter, projectPath);

        access.addPermissionCheckToQuery(query,
                                         fields,
                                         query.getFieldElement("projectPathString"),
                                         projectPaths,
                                         FrsFileType.CATEGORY_VIEW.VIEW);
        query.addFilter(filter);

        return (FrsFileList) query.execute(new FrsFileList());
    }

    /**
     * This query fetches the latest date_last_mod of FRS files in each non-deleted project. This is returned as a
     * map with the structure Map(project_id -> date_last_mod)
     *
     * @return Map containing the latest date_last_mod of frs files in each project
     */
    public static Map executeProjectFrsFileLastestModDateQuery() {
        Query query = new Query();
        ProjectFields projectFields = new ProjectFields();
        FrsFileFields frsFields = new FrsFileFields();

        FieldElement pfId =
                query.addMember(projectFields.id(), "project_id");
        query.addMember(projectFields.path(), "project_path");
        FieldElement pfDeleted =
                query.addMember(projectFields.deleted(), "project_deleted");

        FieldElement fLastMod =
                query.addMember(frsFields.extensionItem().dateLastModified(), "frs_file_last_mod");
        FieldElement fDeleted =
                query.addMember(frsFields.extensionItem().deleted(), "frs_file_deleted");
        FieldElement fProjectId =
                query.addMember(frsFields.extensionItem().folder().project().id(), "frs_file_proj_id");

        // MAX is the only aggregate and project_id is the only other selected column, so each
        // result row pairs one project id with its newest file date.
        FieldElement maxfLastMod = query.addOperator(Aggregators.MAX, fLastMod, "frs_file_max_last_mod");
        // The aggregate column is declared TIMESTAMP, the type of the column it wraps, so data[1]
        // is read as a timestamp.
        maxfLastMod.setSqlType(java.sql.Types.TIMESTAMP);

        // restrict projects to non-deleted
        query.addWhere(new EqualityClause(pfDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // restrict frs files to those in the selected projects
        query.addWhere(new EqualityClause(pfId, EqualityClause.EQUALS, fProjectId));

        // restrict frs files to non-deleted
        query.addWhere(new EqualityClause(fDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addSelect(pfId);
        query.addSelect(maxfLastMod);

        // Keys are project ids and values are the MAX of the non-deleted files' last-modified
        // dates. A project with no non-deleted file matches no row, because of the project id
        // equality, so it has no entry instead of a null value.
        Map projectLatestFrsFileModDateMap = new HashMap();

        List results = query.selectMultiple(null);
        for (Iterator iterator = results.iterator(); iterator.hasNext();) {
            Object[] data = (Object[]) iterator.next();
            // data[0] and data[1] follow the order of the two addSelect calls above. Reordering
            // those calls swaps the map's keys and values.
            projectLatestFrsFileModDateMap.put(data[0], data[1]);
        }
        return projectLatestFrsFileModDateMap;
    }

    //
    // Package list
    //

    /**
     * Lists all Packages that the user can view in the given project, not including subprojects.
     *
     * @param projectPath        the project to query
     * @param monitoring         if true, return monitoring info for each Package that the monitoring user is
     *                           monitoring
     * @return the list of packages
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *          if the user isn't properly permissioned
     */
    public static PackageList executeBasicPackageListQuery(ProjectPath projectPath, boolean monitoring)
            throws RBACPermissionDeniedException {
        try {
            // Subprojects are excluded, and the null filter is why the syntax exception cannot
            // occur.
            return executePackageListQuery(projectPath, null, false, monitoring);

        }
        catch (SearchQuerySyntaxException ex) {
            // Shouldn't ever happen, since we don't pass in a filter
            throw new SfSystemException(ex);
        }
    }

    /**
     * Lists all Packages in the given project, not including subprojects, without performing permission checks.
     *
     * @param projectPath        the project to query
     * @param monitoring         if true, return monitoring info for each Package that the monitoring user is
     *                           monitoring
     * @return the list of packages
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *          if the user isn't properly permissioned
     */
    public static PackageList executeBasicPackageListQueryToCopy(ProjectPath projectPath, boolean monitoring)
            throws RBACPermissionDeniedException {
        try {
            // No permission check is applied on this path, although the exception is still
            // declared.
            return executePackageListQueryToCopy(projectPath, null, false, monitoring);
        }
        catch (SearchQuerySyntaxException ex) {
            // Shouldn't ever happen, since we don't pass in a filter
            throw new SfSystemException(ex);
        }
    }


    /*
     * This method lists packages for the given project
     *
     * @param projectPath        the project to query
     * @param filters            list of filters
     * @param includeSubProjects whether or not to consider subprojects
     * @param monitoring         if true, return monitoring info for each Package that the monitoring user is
     *                           monitoring
     * @return the list of packages for the given project
     * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
     *                               bad filter
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *                               if the user isn't properly permissioned
     */
    public static PackageList executePackageListQuery(ProjectPath projectPath, Filter filters, boolean includeSubProjects,
                                                      boolean monitoring)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        return executePackageListQuery(projectPath, filters, includeSubProjects, monitoring, true);
    }

    /*
     * This method lists packages for the given project without performing rbac checks
     *
     * @param projectPath        the project to query
     * @param filters            list of filters
     * @param includeSubProjects whether or not to consider subprojects
     * @param monitoring         if true, return monitoring info for each Package that the monitoring user is
     *                           monitoring
     * @return the list of packages for the given project
     * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
     *                               bad filter
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *                               if the user isn't properly permissioned
     */
    public static PackageList executePackageListQueryToCopy(ProjectPath projectPath, Filter filters,
                                                            boolean includeSubProjects, boolean monitoring)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        return executePackageListQuery(projectPath, filters, includeSubProjects, monitoring, false);
    }

    /**
     * Lists all non-deleted Packages in the given project, restricted to those the user has VIEW permission for
     * if <code>addPermissionCheck</code> is set.
     *
     * @param addPermissionCheck check user permissions
     * @param projectPath        the project to query
     * @param filters            list of filters
     * @param monitoring         if true, return monitoring info for each Package that the monitoring user is
     *                           monitoring
     * @param includeSubProjects whether or not to consider subprojects
     * @return the list of packages
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *          if the user isn't properly permissioned
     * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
     *          bad filter
     */
    private static PackageList executePackageListQuery(ProjectPath projectPath, Filter filters,
                                                       boolean includeSubProjects,
                                                       boolean monitoring, boolean addPermissionCheck)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        PackageFields fields = new PackageFields();
        Query query = PackageList.getBaseQuery(fields);
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                                          QueryConstants.BOOLEAN_FALSE));
        if (monitoring) {
            // The monitoring join uses the package id column, so monitoring info is attached per
            // package.
            QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "frs_package.id");
        }
        if (addPermissionCheck) {
            // The paths come from the filter and the project together, and the permission check is
            // added only in the checked variant.
            ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filters, projectPath);

            AccessControlService access = ServiceUtil.getAccessControlService();
            access.addPermissionCheckToQuery(query,
                                             fields,
                                             query.getFieldElement("projectPathString"),
                                             projectPaths,
                                             PackageType.CATEGORY_VIEW.VIEW);
        }
        // The fourth argument follows addPermissionCheck: the copy variant passes false here,
        // while the FRS file and release project queries pass true.
        query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(),
                                              includeSubProjects,
                                              addPermissionCheck);
        query.addFilter(filters);

        return (PackageList) query.execute(new PackageList());
    }

    /**
     * Lists all Packages that are marked as published and that the user can see, sorted by downloads
     *
     * @return list of FRS Packages sorted by downloads
     * @throws RBACPermissionDeniedException if the user isn't properly permissioned
     */
    public static PackageList executePublishedPackageListQuery() throws RBACPermissionDeniedException {
        PackageFields fields = new PackageFields();
        Query query = PackageList.getBaseQuery(fields);
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                                          QueryConstants.BOOLEAN_FALSE));
        query.addWhere(
                new EqualityClause(query.getFieldElement("isPublished"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));
        AccessControlService access = ServiceUtil.getAccessControlService();
        // The check spans the whole projects branch instead of a single project, because published
        // packages are listed across all projects.
        access.addPermissionCheckToQuery(query,
                                         fields,
                                         query.getFieldElement("projectPathString"),
                                         ProjectPath.PROJECTS_BRANCH,
                                         PackageType.CATEGORY_VIEW.VIEW);
        // Sorting by download count is what lets callers treat the list as most-downloaded
        // packages.
        query.addOrderByColumn(query.getFieldElement("downloaded"),
                               1);
        return (PackageList) query.execute(new PackageList());
    }


    //
    // Release list
    //

    /**
     * Lists all Releases that the user can view in the given package.
     *
     * @param filters                        filters
     * @param packagePath                    the package to query
     * @param includeRelatedPlanningFolders  whether or not to include related planning folders
     * @return the list of releases
     * @throws SearchQuerySyntaxException    in case of bad filter
     * @throws RBACPermissionDeniedException if the user isn't properly permissioned
     */
    public static ReleaseList executeReleaseListQuery(FolderPath packagePath, Filter filters,
                                                      boolean includeRelatedPlanningFolders)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // The private overload takes addPermissionCheck before includeRelatedPlanningFolders.
        // Swapping the two booleans compiles but changes behavior.
        return executeReleaseListQuery(packagePath, filters, true, includeRelatedPlanningFolders);
    }

    /**
     * Lists all Releases in the given package without permission checks.
     *
     * @param packagePath                    the package to query
     * @param filters                        filters
     * @return the list of releases
     * @throws SearchQuerySyntaxException    if there is a bad filter
     * @throws RBACPermissionDeniedException if the user isn't properly permissioned
     */
    public static ReleaseList executeReleaseListQueryToCopy(FolderPath packagePath, Filter filters)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // The copy variant never checks permissions and never attaches planning folders.
        return executeReleaseListQuery(packagePath, filters, false, false);
    }

    /**
     * Lists all non-deleted Releases in the given package.
     *
     * @param addPermissionCheck             checks user permissions
     * @param packagePath                    the package to query
     * @param filters                        filters
     * @param includeRelatedPlanningFolders  whether or not to include related planning folders
     * @return the list of releases
     * @throws SearchQuerySyntaxException    Incorrect syntax in query
     * @throws RBACPermissionDeniedException with bad authentication
     */
    private static ReleaseList executeReleaseListQuery(FolderPath packagePath, Filter filters,
                                                       boolean addPermissionCheck,
                                                       boolean includeRelatedPlanningFolders)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {

        ObjectKey folderKey;
        try {
            CoreService coreService = ServiceUtil.getCoreService();
            // Unlike the file query, the key is not cast, so any folder key is accepted. An
            // unknown path yields an empty list instead of an exception.
            folderKey = coreService.getObjectKey(packagePath);
        }
        catch (InvalidPathException ex) {
            // If the package specified is not in the system then there will be no results.
            // return an empty list.
            return new ReleaseList();
        }

        ReleaseFields fields = new ReleaseFields();
        Query query = ReleaseList.getBaseQuery(fields);
        // Monitoring is always added to release lists, with no flag to turn it off.
        QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "frs_release.id");
        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS,
                                          packagePath.getProjectPathString()));
        query.addWhere(new EqualityClause(query.getFieldElement("parentFolderPathString"), EqualityClause.EQUALS,
                                          packagePath.getFolderPathString()));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                                          QueryConstants.BOOLEAN_FALSE));
        // The parent folder is constrained by its id as well as by the path strings above, so
        // every clause must agree for a release to match.
        query.addWhere(new EqualityClause(query.getFieldElement("parentFolderId"), EqualityClause.EQUALS,
                                          folderKey.getGuid()));
        // The filter is added before the permission check here, which is the reverse of the order
        // used in the other list queries.
        query.addFilter(filters);
        if (addPermissionCheck) {
            AccessControlService access = ServiceUtil.getAccessControlService();
            access.addPermissionCheckToQuery(query,
                                             fields,
                                             query.getFieldElement("projectPathString"),
                                             packagePath.getProjectPath(),
                                             ReleaseType.CATEGORY_VIEW.VIEW);
        }
        if (includeRelatedPlanningFolders) {
            // The post processor is given the project path string, and addOrAppend keeps any post
            // processor already on the query.
            query.addOrAppendPostProcessor(
                    new MappedPlanningFoldersPostProcessor(packagePath.getProjectPath().getPathString()));
        }
        return (ReleaseList) query.execute(new ReleaseList());
    }


    /**
     * Lists all FRS Releases the user can view in a project, and in its subprojects if requested, ordered by
     * package title and release title.
     *
     * @return the list of releases
     * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
     *                               in case of bad filter
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *                               if the user isn't properly permissioned
     */
    public static ReleaseList executeProjectReleaseListQuery(ProjectPath projectPath, Filter filters,
                                                             boolean includeSubProjects)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {

        ReleaseFields fields = new ReleaseFields();
        Query query = ReleaseList.getBaseQuery(fields);
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                                          QueryConstants.BOOLEAN_FALSE));

        AccessControlService access = ServiceUtil.getAccessControlService();
        ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filters, projectPath);
        // Permission is checked over every project path the filter selects, before the project or
        // subproject restriction is applied.
        access.addPermissionCheckToQuery(query, fields, query.getFieldElement("projectPathString"),
                                         projectPaths,
                                         ReleaseType.CATEGORY_VIEW.VIEW);

        query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(),
                                              includeSubProjects, true);
        query.addFilter(filters);
        // Releases are sorted by package title first, then by release title within each package.
        query.addOrderByColumn(query.getFieldElement("packageTitle"));
        query.addOrderByColumn(query.getFieldElement("title"));

        return (ReleaseList) query.execute(new ReleaseList());
    }

    /**
     * Lists all Artifacts that have been found in the given Release. This includes all artifacts that have
     * ArtifactReleaseRelationship's to the given Release object.
     *
     * @param projectPath the project to query
     * @param releaseKey  the object key of the Release
     * @return The list of Artifacts.
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *          if the user isn't properly permissioned
     */
    public static ArtifactList listArtifactsFound(ProjectPath projectPath, ReleaseKey releaseKey)
            throws RBACPermissionDeniedException {

        ReleaseFields fields = new ReleaseFields();
        CoreService coreService = ServiceUtil.getCoreService();
        ProjectKey projectKey = coreService.getProjectKey(projectPath);
        // The base query and the permission check both use the "ArtifactRelease" relationship
        // field set, so the two must name the same relationship.
        Query query = ArtifactList.getBaseQuery(fields.relationshipArtifact("ArtifactRelease"));
        FieldElement releaseIdField = query.addMember(fields.id(), "releaseId");
        // This is the release folder's deleted flag, so artifacts of a deleted release are
        // excluded. The artifact's own deleted flag is not tested here.
        FieldElement deleted =
                query.addMember(fields.extensionFolder().deleted(), "relDeleted");

        query.addWhere(
                new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(releaseIdField, EqualityClause.EQUALS, releaseKey.getGuid()));

        // The TeamPostProcessor is bound to the project key resolved above, so team data is looked
        // up in the given project.
        query.addOrAppendPostProcessor(new TeamPostProcessor(projectKey));
        QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "artifact.id");
        AccessControlService access = ServiceUtil.getAccessControlService();
        access.addPermissionCheckToQuery(query,
                                         fields.relationshipArtifact("ArtifactRelease"),
                                         query.getFieldElement("projectPathString"),
                                         projectPath,
                                         ArtifactType.CATEGORY_VIEW.VIEW);

        ArtifactList result = (ArtifactList) query.execute(new ArtifactList());
        // teamTitle is not a selected member of the query. It is added as a column of the result
        // after execution.
        result.addColumn("teamTitle");
        return result;
    }

    /**
     * Lists the paths of the non-deleted Planning Folders associated with the given release.
     * <p/>
     *
     * @param releaseKey the object key of the Release
     * @return The paths of the associated Planning Folders
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *          if the user isn't properly permissioned
     */
    public static List listAssociatedPlanningFolders(ReleaseKey releaseKey)
            throws RBACPermissionDeniedException {

        RelationshipFields fields = new RelationshipFields();
        FolderFields folderFields = new FolderFields();
        Query query = new Query();

        FieldElement releaseIdField = query.addMember(fields.originId(), "releaseId");
        FieldElement deleted =
                query.addMember(fields.deleted(), "relDeleted");

        FieldElement targetIdField = query.addMember(fields.targetId(), "targetId");

        FieldElement planningFolderIdField = query.addMember(folderFields.id(), "planningFolderId");
        FieldElement planningFolderDeletedElement = query.addMember(folderFields.deleted(), "pfDeleted");
        FieldElement planningFolderPathElement = query.addMember(folderFields.path(), "pfPath");
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(releaseIdField, EqualityClause.EQUALS, releaseKey.getGuid()));
        // This joins each relationship row to the folder it targets, which is what makes the
        // folder path available to select.
        query.addWhere(new EqualityClause(targetIdField, EqualityClause.EQUALS, planningFolderIdField));
        query.addWhere(new EqualityClause(releaseIdField, EqualityClause.EQUALS, releaseKey.getGuid()));
        query.addWhere(
                new EqualityClause(planningFolderDeletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addSelect(planningFolderPathElement);
        // Only the folder path is selected, so each list element is one planning folder path.
        return query.selectSingle(null);
    }

    /**
     * Lists all Artifacts that have been resolved in the given Release. This includes all artifacts that have
     * ArtifactResolvedReleaseRelationship's to the given Release object.
     *
     * @param projectPath the project to query
     * @param releaseKey  the object key of the Release
     * @return The list of Artifacts.
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *          if the user isn't properly permissioned
     */
    public static ArtifactList listArtifactsResolved(ProjectPath projectPath, ReleaseKey releaseKey)
            throws RBACPermissionDeniedException {
        ReleaseFields fields = new ReleaseFields();
        CoreService coreService = ServiceUtil.getCoreService();
        ProjectKey projectKey = coreService.getProjectKey(projectPath);
        // This mirrors listArtifactsFound but uses the "ArtifactResolvedRelease" field set in both
        // the base query and the permission check.
        Query query = ArtifactList.getBaseQuery(fields.relationshipArtifact("ArtifactResolvedRelease"));
        FieldElement releaseIdField = query.addMember(fields.id(), "releaseId");
        FieldElement deleted = query.addMember(fields.extensionFolder().deleted(), "resReldeleted");

        query.addWhere(
                new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(releaseIdField, EqualityClause.EQUALS, releaseKey.getGuid()));

        query.addOrAppendPostProcessor(new TeamPostProcessor(projectKey));
        QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "artifact.id");
        AccessControlService access = ServiceUtil.getAccessControlService();
        access.addPermissionCheckToQuery(query,
                                         fields.relationshipArtifact("ArtifactResolvedRelease"),
                                         query.getFieldElement("projectPathString"),
                                         projectPath,
                                         ArtifactType.CATEGORY_VIEW.VIEW);

        ArtifactList result = (ArtifactList) query.execute(new ArtifactList());
        result.addColumn("teamTitle");
        return result;
    }

    /**
     * Gets the list of artifacts found in or resolved by a release of the given package.
     *
     * @param packagePath the package
     * @param filter      optional list of search filters
     * @return the list of artifacts found in or resolved by the releases of the given package
     * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
     *                               on bad search filter syntax
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *                               if the user isn't properly permissioned
     */
    public static RelatedReleaseArtifactList listFoundOrResolvedArtifacts(FolderPath packagePath, Filter filter)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // The two branches are built from the same base query and differ only in which end of the
        // relationship row holds the release and which holds the artifact. Their union returns
        // artifacts found in or resolved by a release whatever direction the relationship row was
        // stored in.
        QueryCombiner unionQuery = new QueryCombiner();

        // Relationships pointing from a release in this package to an artifact
        Query artifactTargetQuery = getBaseReleaseArtifactListQuery(packagePath, filter);
        // The release is the origin and the artifact is the target. The two id clauses are ANDed,
        // so one relationship row must match both.
        AndCombiner artifactTargetCheck = new AndCombiner();
        artifactTargetCheck.add(new EqualityClause(artifactTargetQuery.getFieldElement("originId"),
                                                   EqualityClause.EQUALS, artifactTargetQuery.getFieldElement("releaseId")));
        artifactTargetCheck.add(new EqualityClause(artifactTargetQuery.getFieldElement("targetId"),
                                                   EqualityClause.EQUALS, artifactTargetQuery.getFieldElement("artifactId")));
        artifactTargetQuery.addWhere(artifactTargetCheck);

        // Relationships pointing from an artifact to a release in this package
        Query releaseTargetQuery = getBaseReleaseArtifactListQuery(packagePath, filter);
        // This is the mirror of the first branch: the artifact is the origin and the release is
        // the target.
        AndCombiner releaseTargetCheck = new AndCombiner();
        releaseTargetCheck.add(new EqualityClause(releaseTargetQuery.getFieldElement("targetId"),
                                                  EqualityClause.EQUALS, releaseTargetQuery.getFieldElement("releaseId")));
        releaseTargetCheck.add(new EqualityClause(releaseTargetQuery.getFieldElement("originId"),
                                                  EqualityClause.EQUALS, releaseTargetQuery.getFieldElement("artifactId")));
        releaseTargetQuery.addWhere(releaseTargetCheck);

        // Combine the queries
        unionQuery.addQuery(artifactTargetQuery);
        unionQuery.addQuery(releaseTargetQuery);

        // Execute combined queries
        return (RelatedReleaseArtifactList) unionQuery.execute(new RelatedReleaseArtifactList());
    }

    /**
     * Gets a base query for an artifact list to show all artifacts "related to" (found in or resolved by) any
     * non-deleted release contained in the given package.
     *
     * @param packagePath the package to find releases in
     * @param filter      A list of filter terms
     * @return a base query for an artifact list to show all not deleted artifacts related to the package's releases
     */
    private static Query getBaseReleaseArtifactListQuery(FolderPath packagePath, Filter filter)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        ArtifactFields artifactFields = new ArtifactFields();
        ReleaseFields releaseFields = new ReleaseFields();
        RelationshipFields relationshipFields = new RelationshipFields();

        Query query = RelatedReleaseArtifactList.getBaseQuery(artifactFields);

        FieldElement releaseIdEl =
                query.addMember(releaseFields.id(), "releaseId");
        FieldElement relationshipNameEl =
                query.addMember(relationshipFields.relationshipTypeName(), "relationshipName");
        query.addMember(relationshipFields.targetId(), "targetId");
        query.addMember(relationshipFields.originId(), "originId");
        FieldElement releasePathEl =
                query.addMember(releaseFields.extensionFolder().path(), "releasePath");
        FieldElement packageProjectPathEl =
                query.addMember(releaseFields.extensionFolder().project().path(), "packageProjectPath");
        FieldElement artifactDeleted = query.addMember(artifactFields.extensionItem().deleted(), "artDeleted");
        FieldElement releaseDeleted = query.addMember(releaseFields.extensionFolder().deleted(), "relDeleted");
        FieldElement relationDeleted = query.addMember(relationshipFields.deleted(), "relationDeleted");

        //add elements to query
        query.addSelect(releaseIdEl);
        query.addSelect(relationshipNameEl);

        //check the deleted status of everything
        query.addWhere(
                new EqualityClause(artifactDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(
                new EqualityClause(releaseDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(
                new EqualityClause(relationDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        //add the relationship name constraint
        OrCombiner relationshipClause = new OrCombiner();
        relationshipClause.add(
                new EqualityClause(relationshipNameEl, EqualityClause.EQUALS, ArtifactReleaseRelationship.getRelationship()
                        .getName()));
        relationshipClause.add(
                new EqualityClause(relationshipNameEl, EqualityClause.EQUALS, ArtifactResolvedReleaseRelationship.getRelationship()
                        .getName()));
        query.addWhere(relationshipClause);

        // The right side of the LIKE statement is the package path followed by a "." so that all
        // releases in the package are found.
        query.addWhere(
                new EqualityClause(releasePathEl, EqualityClause.LIKE, packagePath.getFolderPathString() + "." + "%"));

        // restrict the package to the given project
        query.addWhere(
                new EqualityClause(packageProjectPathEl, EqualityClause.EQUALS, packagePath.getProjectPathString()));

        // restrict the artifacts to the given project
        query.addWhere(new EqualityClause(query.getFieldElement("artifactProjectPathString"),
                                          EqualityClause.EQUALS, packagePath.getProjectPathString()));

        // The filter and permission check are added inside the shared base, so both union branches
        // are filtered and permission-checked identically.
        query.addFilter(filter);
        //perm check
        AccessControlService accessControlService = ServiceUtil.getAccessControlService();
        // The check is made against the artifact's project path, not the release's. Artifacts have
        // already been restricted to the package's project, so both refer to the same project.
        accessControlService.addPermissionCheckToQuery(query,
                                                       artifactFields,
                                                       query.getFieldElement("artifactProjectPathString"),
                                                       packagePath.getProjectPath(),
                                                       ArtifactType.CATEGORY_VIEW.VIEW);

        // The caller still has to add a direction clause. Without one, origin and target are left
        // unconstrained against the release and artifact ids.
        return query;
    }

    /**
     * For a given release, get the planning folders that are related to this release. If the release key is null,
     * a projectPath should be passed in and every releases related planning folders of the given project will
     * be returned.
     *
     * @param releaseKey  the release
     * @param projectPath the projectPath
     * @return rows of planning folder path, release id and planning folder id
     */
    public static List getRelatedPlanningFolders(ReleaseKey releaseKey, String projectPath) {
        FolderFields planningFolderFields = new FolderFields();
        RelationshipFields relationshipFields = new RelationshipFields();
        String planningFolderReleaseRelationshipName =
                PlanningFolderReleaseRelationship.getRelationship().getName();

        Query mappedPlanningFolderReleaseQuery = new Query();

        // All four relationship members share the alias "relationshipTable2", so they refer to one
        // relationship row per result row.
        FieldElement relationshipOriginId2 =
                mappedPlanningFolderReleaseQuery.addMember(relationshipFields.originId(), "relationshipOriginId2",
                                                           "relationshipTable2", true);

        FieldElement relationshipTargetId2 =
                mappedPlanningFolderReleaseQuery.addMember(relationshipFields.targetId(), "relationshipTargetId2",
                                                           "relationshipTable2", true);

        FieldElement relationshipName2 =
                mappedPlanningFolderReleaseQuery.addMember(relationshipFields.relationshipTypeName(),
                                                           "relationshipName2", "relationshipTable2", true);

        FieldElement relationshipDeleted2 =
                mappedPlanningFolderReleaseQuery.addMember(relationshipFields.deleted(), "relationshipDeleted2",
                                                           "relationshipTable2", true);

        FieldElement planningFolderIdElement = mappedPlanningFolderReleaseQuery.addMember(planningFolderFields.id(), "pfId");

        FieldElement planningFolderPath = mappedPlanningFolderReleaseQuery.addMember(planningFolderFields.path(), "pfPath");

        // With a null releaseKey the planning folder's project path restricts the rows, and
        // projectPath is used for that purpose alone. With a releaseKey, projectPath is ignored
        // and the release is matched as the relationship origin.
        if (releaseKey == null) {
            FieldElement projectPathField =
                    mappedPlanningFolderReleaseQuery.addMember(planningFolderFields.project().path(), "projectPath");

            mappedPlanningFolderReleaseQuery.addWhere(
                    new EqualityClause(projectPathField, EqualityClause.EQUALS, projectPath));
        }
        else {
            mappedPlanningFolderReleaseQuery.addWhere(
                    new EqualityClause(relationshipOriginId2, EqualityClause.EQUALS, releaseKey.getGuid()));
        }

        mappedPlanningFolderReleaseQuery.addWhere(
                new EqualityClause(relationshipDeleted2, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // The relationship's target is the planning folder, and only rows of the planning folder
        // to release relationship type are kept.
        mappedPlanningFolderReleaseQuery.addWhere(
                new EqualityClause(planningFolderIdElement, EqualityClause.EQUALS, relationshipTargetId2));

        mappedPlanningFolderReleaseQuery.addWhere(
                new EqualityClause(relationshipName2, EqualityClause.EQUALS, planningFolderReleaseRelationshipName));

        // Each row holds the planning folder path, the release id (the relationship origin) and
        // the planning folder id, in that order. Callers index rows by this order.
        mappedPlanningFolderReleaseQuery.addSelect(planningFolderPath);
        mappedPlanningFolderReleaseQuery.addSelect(relationshipOriginId2);
        mappedPlanningFolderReleaseQuery.addSelect(planningFolderIdElement);

        return mappedPlanningFolderReleaseQuery.selectMultiple(null);

    }

}
