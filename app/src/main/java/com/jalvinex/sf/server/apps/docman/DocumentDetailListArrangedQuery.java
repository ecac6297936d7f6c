package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.docman.DocumentFields;
import com.jalvinex.sf.server.fields.docman.DocumentVersionFields;
import com.jalvinex.sf.server.fields.sfmain.StoredFileFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.docman.DocumentDetailArrangedList;
import com.jalvinex.sf.server.services.docman.DocumentDetailArrangedRow;
import com.jalvinex.sf.server.services.docman.DocumentDetailList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Document list that is arranged into a folder-hierarchical view.
 */
public class DocumentDetailListArrangedQuery {

    /**
     * Constructs and Executes a Query to Retrieve a
     * Detail documents list.  Secured by RBAC.
     *
     * @param folderPath Folder path to document list in
     * @param recursive Whether or not to recurse folders
     * @param currentVersionsOnly if true - only show latest version data
     * @param filterSet  Search filterSet criteria
     * @param columns selected columns, or null for all columns
     * @throws RBACPermissionDeniedException if permission to a specific
     * project or folder is denied
     * @throws SearchQuerySyntaxException if there is an error in the search query
     * @return DocumentDetailArrangedList - which is populated with the document detail
     * data information
     */
    public static DocumentDetailArrangedList<DocumentDetailArrangedRow> executeQuery(
            FolderPath folderPath, boolean recursive, boolean currentVersionsOnly,
            Filter filterSet, Collection columns) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException {
        // The public entry point always requests permission checking.
        return execute(folderPath, recursive, currentVersionsOnly, filterSet, true,
                columns);
    }

    /**
     * Executes a Query to Retrieve a
     * Detail documents list.
     *
     * @param folderPath Folder path to document list in
     * @param recursive Whether or not to recurse folders
     * @param currentVersionsOnly if true - only show latest version data
     * @param filterSet  Search filterSet criteria
     * @param makeSecure if true - check permissions
     * @param selectedColumns selected columns, or null for all columns
     * @throws RBACPermissionDeniedException if permission to a specific
     * project or folder is denied
     * @throws SearchQuerySyntaxException if there is an error in the search query
     * @return DocumentDetailArrangedList - which is populated with the document detail
     * data information
     */
    private static DocumentDetailArrangedList<DocumentDetailArrangedRow> execute(FolderPath folderPath,
            boolean recursive, boolean currentVersionsOnly, Filter filterSet,
            boolean makeSecure, Collection selectedColumns) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException {

        // Check who we're listing the documents for
        FolderPath applicationFolder = DocManApplication.getApplicationFolder(folderPath.getProjectPath());
        // The document root is the "root" folder under the project's application folder.
        FolderPath rootFolder = new FolderPath(applicationFolder, "root");

        // If the user is trying to preform a recursive search
        // starting at the Document Manager Root
        AccessControlService accessControlService = ServiceUtil.getAccessControlService();
        if (makeSecure) {

            // For any folder other than the root, a single view check on that folder replaces
            // per-row permission filtering in the query.
            if (!(folderPath.equals(rootFolder))) {
                // Only do a generalized view check if it is not a root listing.
                makeSecure = false;
                if (!accessControlService.hasPermission(folderPath.getProjectPath(), DocumentType.CATEGORY_VIEW.VIEW,
                        folderPath, new UserSessionKey[0])) {
                    throw new RBACPermissionDeniedException(DocumentType.CATEGORY_VIEW.VIEW);
                }
            } else if (!recursive) {
                // However, if it's a root listing, that is non-recursive, we should
                // use a faster implementation that doesn't have the (un-necessary)
                // RBAC constraints.
                makeSecure = false;
                // A non-recursive root listing also uses a single view check. Only a recursive
                // root listing keeps makeSecure true, which adds the per-row check in getQuery.
                if (!accessControlService.hasPermission(folderPath.getProjectPath(), DocumentType.CATEGORY_VIEW.VIEW,
                        folderPath, new UserSessionKey[0])) {
                    throw new RBACPermissionDeniedException(DocumentType.CATEGORY_VIEW.VIEW);
                }
            }
        }

        // Receive back the base query for the Document Detail list
        Query query = getQuery(folderPath.getProjectPath(), filterSet, currentVersionsOnly, recursive, makeSecure,
                selectedColumns);
        // Results are limited to the project of the requested folder.
        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS,
                folderPath.getProjectPathString()));

        ObjectKey folderKey = null;
        FolderKey docRootKey = null;
        try {
            // If the folder path is invalid or the root folder is missing, an empty list is
            // returned instead of an exception.
            folderKey = ServiceUtil.getCoreService().getObjectKey(folderPath, new UserSessionKey[0]);
            docRootKey = ServiceUtil.getDocumentService().getDocumentFolderKey(folderPath.getProjectPath().toString(),
                    "docman.root", new UserSessionKey[0]);
        } catch (InvalidPathException ipe) {
            return new DocumentDetailArrangedList<DocumentDetailArrangedRow>();
        } catch (NoSuchObjectException e) {
            return new DocumentDetailArrangedList<DocumentDetailArrangedRow>();
        }

        // The object key is cast to a document folder key, so the folder path must resolve to a
        // document folder. The post processors are appended in this order.
        query.addOrAppendPostProcessor(new DocumentListPostProcessor((DocumentFolderKey) folderKey));
        //Append documentDetailArranged list processor
        query.addOrAppendPostProcessor(new DocumentDetailArrangedListProcessor((FolderKey) folderKey, docRootKey,
                selectedColumns));

        // Add specific query restrictions
        // if recursive - gather all documents that start with the current folder path
        if (recursive) {
            // this should return documents in the specified path, and its subfolders
            OrCombiner clause = new OrCombiner();
            // This clause covers documents directly in the folder. The next clause covers paths
            // beneath it.
            clause.add(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS,
                    folderPath.getFolderPathString()));
            clause.add(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.LIKE,
                    folderPath.getFolderPathString() + "." + "%"));
            query.addWhere(clause);
        } else {
            // A non-recursive listing matches on both the folder id and the exact folder path.
            query.addWhere(new EqualityClause(query.getFieldElement("folderId"), EqualityClause.EQUALS,
                    folderKey.getGuid()));
            query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS,
                    folderPath.getFolderPathString()));
        }

        //Execute the query to get back a list of the requested documents.
        DocumentDetailArrangedList documents = (DocumentDetailArrangedList) query.execute(
                new DocumentDetailArrangedList());
        // These columns are added even when the stored file and monitoring join was skipped, which
        // is the non-recursive case. The list then always exposes them.
        documents.addColumnIfNeeded("fileSize");

        // Make sure these columns are part of the list's columns.
        documents.addColumnIfNeeded("fileName");
        documents.addColumnIfNeeded("mimeType");
        documents.addColumnIfNeeded("monitoringUserId");
        documents.addColumnIfNeeded("canDownload");

        // A multi-select filter can return one row per matching value. Duplicates by document id
        // are dropped, keeping the first row so the name ordering holds.
        if (DocumentDetailListQuery.isMultiselectFilter(filterSet)) {
            Set idSet = new HashSet();
            DocumentDetailArrangedList pruned = new DocumentDetailArrangedList();
            // The pruned list keeps the column names, including those added above.
            pruned.setColumnNames(documents.getColumnNames());
            Iterator iterator = documents.iterator();
            while (iterator.hasNext()) {
                DocumentDetailArrangedRow document =
                    (DocumentDetailArrangedRow) iterator.next();
                if (!idSet.contains(document.getId())) {
                    pruned.add(document);
                    idSet.add(document.getId());
                }
            }
            documents = pruned;
        }
        // Return the list of retrieved documents
        return documents;
    }

    /**
     * Create query to find the document detail list.
     *
     * @param projectPath the path for the project to find the documents.
     * @param filters search clauses.
     * @param currentVersionsOnly if true - only show latest version data.
     * @param monitoringAndStoredFiles whether to also fetch monitoring and file information.
     * @param rbacRequired whether to do permission checking
     * @param selectedColumns selected columns, or null for all columns
     * @return the query to find the document detail list.
     * @throws RBACPermissionDeniedException if permission is denied
     * @throws SearchQuerySyntaxException if there is an error in the search query
     */
    private static Query getQuery(ProjectPath projectPath, Filter filters, boolean currentVersionsOnly,
            boolean monitoringAndStoredFiles, boolean rbacRequired, Collection selectedColumns)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        ProjectPath[] projectPathArray = new ProjectPath[1];
        projectPathArray[0] = projectPath;
        // Wraps the single project path for the array-based overload.
        return getQuery(projectPathArray, filters, currentVersionsOnly, monitoringAndStoredFiles, rbacRequired,
                selectedColumns);
    }

    /**
     * Create query to find the document detail list.
     *
     * @param projectPaths project paths to find the documents.
     * @param filters search filters.
     * @param currentVersionsOnly if true - only show latest version data.
     * @param monitoringAndStoredFiles whether to also fetch monitoring and file information.
     * @param rbacRequired whether to do permission checking
     * @param selectedColumns selected columns, or null for all columns
     * @return the query to find the document detail list.
     * @throws RBACPermissionDeniedException if permission is denied
     * @throws SearchQuerySyntaxException if there is an error in the search query
     */
    private static Query getQuery(ProjectPath[] projectPaths, Filter filters, boolean currentVersionsOnly,
            boolean monitoringAndStoredFiles,
            boolean rbacRequired, Collection selectedColumns)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        Query baseQuery = null;

        DocumentVersionFields documentVersion = new DocumentVersionFields();
        DocumentFields document = new DocumentFields();
        if (selectedColumns == null) {
            baseQuery = DocumentDetailList.getBaseQuery(documentVersion, document);
        } else {
            // Adds "id" to the caller's collection, so that collection must be mutable. Rows need
            // their id for the per-row lookups and the duplicate pruning.
            selectedColumns.add("id");
            // Flex fields are loaded whenever a filter is given.
            boolean needFlexFields = (filters != null);
            baseQuery = DocumentDetailList.getBaseQuery(documentVersion, document, selectedColumns, needFlexFields);
        }

        // only grab undeleted documents
        baseQuery.addWhere(new EqualityClause(baseQuery.getFieldElement("deleted"), EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));
        // Documents in deleted folders are excluded even when the document itself is not deleted.
        baseQuery.addWhere(new EqualityClause(baseQuery.getFieldElement("folder_deleted"), EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));
        // Results are ordered by document name.
        baseQuery.addOrderByColumn(baseQuery.getFieldElement("name"));

        if (currentVersionsOnly) {
            // Keeps only the row whose version is the document's current version, giving one
            // version per document.
            baseQuery.addWhere(new JoinClause(baseQuery.getFieldElement("currentVersionId"),
                    baseQuery.getFieldElement("versionId")));
        }

        // The caller passes its recursive flag here. Only recursive listings get the file and
        // monitoring columns from the query.
        if (monitoringAndStoredFiles) {
            // left join to the stored file to get file name, mime type and size

            StoredFileFields file = new StoredFileFields();
            //Add the query information for selecting a document list from the database.
            FieldElement relStoredFileID = baseQuery.addMember(file.id(), "relStoredFileId");
            FieldElement mimeType = baseQuery.addMember(file.mimeType(), "mimeType");
            baseQuery.addSelect(mimeType);

            FieldElement fileName = baseQuery.addMember(file.fileName(), "fileName");
            baseQuery.addSelect(fileName);

            FieldElement fileSize = baseQuery.addMember(file.fileSize(), "fileSize");
            baseQuery.addSelect(fileSize);
            // A left join keeps documents that have no stored file. Their file name, mime type and
            // size are then empty.
            LeftJoinClause joinClause = new LeftJoinClause(baseQuery.getFieldElement("storedFileId"),
                    relStoredFileID);
            joinClause.addWhere(new EqualityClause(baseQuery.getFieldElement("storedFileId"), EqualityClause.EQUALS,
                    relStoredFileID));
            baseQuery.addWhere(joinClause);

            // Additional info on whether the given user is a monitor and what user to notify
            QueryUtils.addMonitoringToQuery(baseQuery, "monitoringUserId", "document.id");
        }

        // add any search clauses to the query.
        baseQuery.addFilter(filters);
        // The permission check is skipped when the search filter has already applied one.
        if (rbacRequired && !baseQuery.isRbacDoneInSearch()) {
            AccessControlService accessControlService = ServiceUtil.getAccessControlService();
            // The check covers view permission on documents within the given project paths.
            accessControlService.addPermissionCheckToQuery(baseQuery, documentVersion.document(),
                    baseQuery.getFieldElement("projectPathString"), projectPaths, DocumentType.CATEGORY_VIEW.VIEW);
        }

        return baseQuery;
    }

}
