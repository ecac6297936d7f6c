package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.docman.DocumentVersionFields;
import com.jalvinex.sf.server.fields.sfmain.StoredFileFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;

public class DocumentListQuery {

    private static Query getQuery(ProjectPath projectPath,
                                  Filter filters,
                                  boolean currentVersionsOnly,
                                  boolean monitoringAndStoredFiles,
                                  boolean rbacRequired)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // Wraps the single project so the permission check receives an array, the form the main
        // overload takes.
        ProjectPath[] projectPaths = new ProjectPath[1];
        projectPaths[0] = projectPath;

        return getQuery(projectPaths, filters, currentVersionsOnly, monitoringAndStoredFiles, rbacRequired);

    }


    private static Query getQuery(ProjectPath[] projectPaths,
                                  Filter filters,
                                  boolean currentVersionsOnly,
                                  boolean monitoringAndStoredFiles)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {


        // This overload always requires the permission check.
        return getQuery(projectPaths, filters, currentVersionsOnly, monitoringAndStoredFiles, true);

    }


    private static Query getQuery(ProjectPath[] projectPaths,
                                  Filter filters,
                                  boolean currentVersionsOnly,
                                  boolean monitoringAndStoredFiles,
                                  boolean rbacRequired)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        DocumentVersionFields docVersion = new DocumentVersionFields();

        Query query = DocumentList.getBaseQuery(docVersion);

        // Add default filters to the query.
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));
        // Excludes documents whose folder is deleted even when the document itself is not.
        query.addWhere(new EqualityClause(query.getFieldElement("folder_deleted"), EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));
        // Name is the primary sort key for every query built here; later orderings only break
        // ties.
        query.addOrderByColumn(query.getFieldElement("name"));

        // If current versions only are required, filter on the current version of each document.
        if (currentVersionsOnly) {
            // Keeps only the row whose version is the document's current one, giving one row per
            // document.
            query.addWhere(new JoinClause(
                    query.getFieldElement("currentVersionId"),
                    query.getFieldElement("versionId")));
        }

        if (monitoringAndStoredFiles) {
            StoredFileFields storedFields = new StoredFileFields();

            FieldElement fileIdField = query.addMember(storedFields.id(), "relStoredFileId");
            FieldElement fileMimeTypeField = query.addMember(storedFields.mimeType(), "mimeType");
            query.addSelect(fileMimeTypeField);

            FieldElement fileNameField = query.addMember(storedFields.fileName(), "fileName");
            query.addSelect(fileNameField);

            FieldElement fileSizeField = query.addMember(storedFields.fileSize(), "fileSize");
            query.addSelect(fileSizeField);

            // Join to StoredFile if the document has a StoredFile Attachment.
            LeftJoinClause leftJoin = new LeftJoinClause(
                    query.getFieldElement("storedFileId"), fileIdField);

            // Joins the stored file only when its id equals the version's storedFileId; being a
            // left join, documents without an attachment still appear.
            leftJoin.addWhere(new EqualityClause(
                    query.getFieldElement("storedFileId"), EqualityClause.EQUALS, fileIdField));

            query.addWhere(leftJoin);

            QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "document.id");

        }




        // add the filter query
        query.addFilter(filters);

        if (rbacRequired) {
            // When the search has already applied access control, adding the permission check
            // again would duplicate it.
            if (!query.isRbacDoneInSearch()) {
                AccessControlService access = ServiceUtil.getAccessControlService();
                access.addPermissionCheckToQuery
                        (query, docVersion.document(), query.getFieldElement("projectPathString"), projectPaths, DocumentType.CATEGORY_VIEW.VIEW);
            }
        }


        return query;
    }

    public static DocumentList executeQuery(FolderPath folderPath,
                                            boolean recursive,
                                            boolean currentVersionsOnly)
            throws RBACPermissionDeniedException {
        try {
            // A null filter is passed, so a search syntax error is not expected from caller input;
            // if one occurs, it is rethrown unchecked.
            return executeQuery(folderPath, recursive, currentVersionsOnly, null);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    public static DocumentList executeQuery(ItemPath itemPath,
                                            Filter filterSet,
                                            boolean monitoringAndStoredFiles,
                                            boolean includeDeletedVersions) throws RBACPermissionDeniedException, SearchQuerySyntaxException {

        AccessControlService access = ServiceUtil.getAccessControlService();

        // Check for the VIEW permission
        if (!access.hasPermission(itemPath.getProjectPath(),
                DocumentType.CATEGORY_VIEW.VIEW, itemPath)) {
            throw new RBACPermissionDeniedException(DocumentType.CATEGORY_VIEW.VIEW);
        }

        // Create a query from the specified values
        Query query = getQuery(itemPath.getProjectPath(), filterSet, false, monitoringAndStoredFiles, false);
        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS, itemPath.getProjectPathString()));
        query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS, itemPath.getFolderPathString()));
        query.addWhere(new EqualityClause(query.getFieldElement("name"), EqualityClause.EQUALS, itemPath.getItemName()));

        if (!includeDeletedVersions) {
            query.addWhere(new EqualityClause(query.getFieldElement("isVersionDeleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        }
        // This sort key comes after the default "name" ordering; since the name is fixed above,
        // rows end up ordered by version number.
        query.addOrderByColumn(query.getFieldElement("versionNumber"), 1);

        // Execute the query
        query.addPostProcessor(new DocumentVersionsPostProcessor());

        return (DocumentList) query.execute(new DocumentList());

    }

    public static DocumentList executeQuery(FolderPath folderPath,
                                            boolean recursive,
                                            boolean currentVersionsOnly,
                                            Filter filterSet)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {

        return executeQuery(folderPath, recursive, currentVersionsOnly, filterSet, true);
    }

    public static DocumentList executeQueryToCopy(FolderPath folderPath,
                                            boolean recursive,
                                            boolean currentVersionsOnly,
                                            Filter filterSet)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {

        // Unlike the public executeQuery overloads, this passes false, so no permission check is
        // made at all.
        return executeQuery(folderPath, recursive, currentVersionsOnly, filterSet, false);
    }


    private static DocumentList executeQuery(FolderPath folderPath,
                                            boolean recursive,
                                            boolean currentVersionsOnly,
                                            Filter filterSet,
                                            boolean addPermissionCheck )
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {

        // 1) If addPermissionCheck is false, no rbac check is done at all.
        //
        // 2) If addPermissionCheck is true, the folder permission is checked directly unless the
        // folderPath is the root folder and the query is recursive; in that case the permission
        // check is added to the query itself.
        boolean addRbacToQuery = true;

        FolderPath appPath = DocManApplication.getApplicationFolder(folderPath.getProjectPath());
        FolderPath rootPath = new FolderPath(appPath, "root");
        AccessControlService access = ServiceUtil.getAccessControlService();
        if (addPermissionCheck) {
            // Only a recursive listing of the application's "root" folder defers access control to
            // the query; every other checked case tests VIEW on the folder once, before querying.
            if (!folderPath.equals(rootPath)) {
                // This is not the root folder. Check if the user has permission to view this folder.
                addRbacToQuery = false;
                if (!access.hasPermission(folderPath.getProjectPath(),
                        DocumentType.CATEGORY_VIEW.VIEW, folderPath)) {
                    throw new RBACPermissionDeniedException(DocumentType.CATEGORY_VIEW.VIEW);
                }
            } else {
                // Non-recursive queries in the root folder only need a permission check on the root folder.
                if (!recursive) {
                    addRbacToQuery = false;
                    if (!access.hasPermission(folderPath.getProjectPath(),
                            DocumentType.CATEGORY_VIEW.VIEW, folderPath)) {
                        throw new RBACPermissionDeniedException(DocumentType.CATEGORY_VIEW.VIEW);
                    }
                }

            }
        }
        else {
            // With addPermissionCheck false, the query also gets no permission clause.
            addRbacToQuery = false;
        }

        // Create a query from the specified values
        Query query = getQuery(folderPath.getProjectPath(), filterSet, currentVersionsOnly, true, addRbacToQuery);
        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS, folderPath.getProjectPathString()));

        ObjectKey folderKey;

        // The folder lookup runs after the permission checks, so a caller without VIEW gets a
        // denial rather than an empty list, even for a folder that does not exist.
        try {
            CoreService coreService = ServiceUtil.getCoreService();
            folderKey = coreService.getObjectKey(folderPath);
        }
        catch (InvalidPathException e) {

            // The specified folder may not exist yet; in that case return an empty list.
            return new DocumentList();
        }

        // The cast assumes the path of a folder always resolves to a DocumentFolderKey; any other
        // key type raises ClassCastException here.
        query.addPostProcessor(new DocumentListPostProcessor((DocumentFolderKey) folderKey));

        // Recursive queries match the current folder and folders with the path of the current folder
        // as a prefix (with a path separator as the following character).
        // Non-recursive queries match only the current folder.
        if (recursive) {
            OrCombiner orCombiner = new OrCombiner();
            orCombiner.add(new EqualityClause(query.getFieldElement("folderPathString"),
                    EqualityClause.EQUALS, folderPath.getFolderPathString()));
            orCombiner.add(new EqualityClause(query.getFieldElement("folderPathString"),
                    EqualityClause.LIKE, folderPath.getFolderPathString() + "." + "%"));
            query.addWhere(orCombiner);
        } else {
            // Matching both the folder id and its path string keeps the result to documents
            // directly in this folder.
            query.addWhere(new EqualityClause(query.getFieldElement("folderId"),
                    EqualityClause.EQUALS, folderKey.getGuid()));
            query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"),
                    EqualityClause.EQUALS, folderPath.getFolderPathString()));
        }

        DocumentList documentList = (DocumentList) query.execute(new DocumentList());


        // Make sure the fileSize, fileName and mimeType columns exist in the documentList.
        documentList.addColumnIfNeeded("fileSize");
        // Adds any of these columns the query did not select, so callers can always read them.
        documentList.addColumnIfNeeded("fileName");
        documentList.addColumnIfNeeded("mimeType");

        // Make sure the monitoring column exists in the documentList.
        documentList.addColumnIfNeeded("monitoringUserId");

        // Make sure the 'canDownload' column exists in the documentList.
        documentList.addColumnIfNeeded("canDownload");

        return documentList;
    }

    /**
     * Executes a DocumentList query against the specified project with the specified filter Set.
     *
     * @param projectPath       the ProjectPath to query against
     * @param recursive         if true, include subprojects of the specified project
     * @param currentVersionsOnly if true, include only the current version of the document
     * @param filters           the filters to apply to the query
     * @return DocumentList
     * @see Query
     */
    public static DocumentList executeQuery(ProjectPath projectPath,
                                            boolean recursive,
                                            boolean currentVersionsOnly,
                                            Filter filters)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {

        // Find all the project paths to query against

        ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filters, projectPath);

        // Create a query from the specified values
        Query query = getQuery(projectPaths, filters, currentVersionsOnly, true);

        // The permission clause covers every project path selected by the filter, while this
        // condition limits rows to the given project, plus subprojects when recursive is true.
        query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), recursive, true);


        query.addPostProcessor(new DocumentListPostProcessor2());
        
        return (DocumentList) query.execute(new DocumentList());
    }

}
