package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.filter.DocumentMultiselectFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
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
import com.jalvinex.sf.server.services.docman.DocumentDetailList;
import com.jalvinex.sf.server.services.docman.DocumentDetailRow;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A document query class that returns a detail list that includes versions of each document
 **/

public class DocumentDetailListQuery extends DocumentListQuery {
  /**
   * Logger for this class; only the folder listing overload that takes a List of column names
   * writes to it.
   */
  private static final Logger smLogger = Logger.getLogger(DocumentDetailListQuery.class);
 

  /**
   * Get the base query for the detail version query
   **/
  private static Query getQuery(ProjectPath projectPath,
                                Filter filters,
                                boolean currentVersionsOnly, 
                                boolean monitoringAndStoredFiles,
                                boolean rbacRequired,
                                Collection selectedColumns)
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    // Wraps the single project in an array so the permission check can be given a list of project
    // paths.
    ProjectPath[] projectPaths = new ProjectPath[] {projectPath};
    return getQuery(projectPaths, filters, currentVersionsOnly, monitoringAndStoredFiles, rbacRequired, selectedColumns);
  }

  /**
   * Get the base query for the detail version query
   **/
  private static Query getQuery(ProjectPath[] projectPaths,
                                Filter filters,
                                boolean currentVersionsOnly, 
                                boolean monitoringAndStoredFiles,
                                Collection selectedColumns)
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    // This overload always asks for the view permission check.
    return getQuery(projectPaths, filters, currentVersionsOnly, monitoringAndStoredFiles, true, selectedColumns);
  }
  

  /**
   * Get the base query for the detail version query
   **/
  private static Query getQuery(ProjectPath[] projectPaths,
                                Filter filters,
                                boolean currentVersionsOnly, 
                                boolean monitoringAndStoredFiles,
                                boolean rbacRequired,
                                Collection selectedColumns)
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    Query query = null;
    DocumentVersionFields docVersion = new DocumentVersionFields();
    DocumentFields documentfields = new DocumentFields();
    // Without selected columns the base query uses the default columns. With selected columns, a
    // filter being present may change what the base query has to include.
    if (selectedColumns == null) {
      query = DocumentDetailList.getBaseQuery(docVersion, documentfields);
    } else {
      // Adds "id" to the caller's collection, so the caller must pass a modifiable one. The row id
      // is needed by the duplicate removal that runs after the query.
      selectedColumns.add("id");
      boolean hasFilter = filters != null;
      query = DocumentDetailList.getBaseQuery(docVersion, documentfields, selectedColumns, hasFilter);
    }
    // Add the deleted criteria, sort order and file info
    query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    // Rows in a deleted folder are dropped along with deleted documents, so a document never shows
    // under a deleted folder.
    query.addWhere(new EqualityClause(query.getFieldElement("folder_deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    query.addOrderByColumn(query.getFieldElement("name"));

    // If current versions are wanted, add the appropriate join
    if (currentVersionsOnly) {
      // Keeping only rows whose version id equals the document's current version id leaves one
      // version per document.
      query.addWhere(new JoinClause(query.getFieldElement("currentVersionId"), query.getFieldElement("versionId")));
    }

    // Add any monitoring and stored file info
    if (monitoringAndStoredFiles) {
      // Join with the stored-file tables
      StoredFileFields storedFields = new StoredFileFields();
      // The stored-file id is joined but not selected. Only the MIME type, file name and size are
      // returned.
      FieldElement fileIdField = query.addMember(storedFields.id(), "relStoredFileId");
      FieldElement fileMimeTypeField = query.addMember(storedFields.mimeType(), "mimeType");
      query.addSelect(fileMimeTypeField);
      FieldElement fileNameField = query.addMember(storedFields.fileName(), "fileName");
      query.addSelect(fileNameField);
      FieldElement fileSizeField = query.addMember(storedFields.fileSize(), "fileSize");
      query.addSelect(fileSizeField);
      // A left join keeps documents that have no stored file; their file columns come back empty.
      LeftJoinClause leftJoin = new LeftJoinClause(query.getFieldElement("storedFileId"), fileIdField);
      leftJoin.addWhere(new EqualityClause(query.getFieldElement("storedFileId"), EqualityClause.EQUALS, fileIdField));
      query.addWhere(leftJoin);

      // Add the monitoring fields
      QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "document.id");
    }

    // Add the user filter
    query.addFilter(filters);
    
    // Add read permission check to the query. Skip this if already performed by the search.
    if (rbacRequired && !query.isRbacDoneInSearch()) {
        // Limits rows to documents the user may view in the given projects. This is skipped when
        // the filter's search already applied the check, so it is not done twice.
        AccessControlService access = ServiceUtil.getAccessControlService();
        access.addPermissionCheckToQuery(query, docVersion.document(), query.getFieldElement("projectPathString"), projectPaths, DocumentType.CATEGORY_VIEW.VIEW);
      }

    return query;
  }

  /**
   * Execute a getChildDocuments query for a given folder with permission check
   * @param folderPath of the given folder object
   * @param recursive whether documents of subfolders are included
   * @param currentVersionsOnly whether only current versions are returned
   * @param cols the columns to select
   * @return the list of documents
   **/
  public static DocumentDetailList executeQuery(FolderPath folderPath,
                                                boolean recursive,
                                                boolean currentVersionsOnly,
                                                List<String> cols) 
      throws RBACPermissionDeniedException { 
    // The syntax exception cannot come from a null filter, so it is wrapped as a system error
    // rather than declared.
    try {
      // This resolves to the public overload that takes a Filter and a Collection, so the view
      // permission check is always made.
      return executeQuery(folderPath, recursive, currentVersionsOnly, null, cols);
    }
    catch (SearchQuerySyntaxException e) {
      throw new SfSystemException(e);
    }
  }
  
  /**
   * Execute a query to find the different versions of a document.
   * @param itemPath The path for the document - This does not include a version.
   * @param filterSet A set of filters
   * @param monitoringAndStoredFiles Should monitoring and stored file info be added
   * @param includeDeletedVersions will be a detail list containing all versions of the 
   * document along with the deleted-ness of those versions.
   * @param selectedColumns the columns to select
   * @return A document list.
   **/
  public static DocumentDetailList<DocumentDetailRow> executeQuery(ItemPath itemPath, Filter filterSet, boolean monitoringAndStoredFiles, boolean includeDeletedVersions, Collection selectedColumns) 
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    // Check permission
    AccessControlService access = ServiceUtil.getAccessControlService();
    // Permission is checked once on the item itself. The query below is therefore built without
    // the per-row permission check.
    if (!access.hasPermission(itemPath.getProjectPath(), DocumentType.CATEGORY_VIEW.VIEW, itemPath, new UserSessionKey[0])) {
      throw new RBACPermissionDeniedException(DocumentType.CATEGORY_VIEW.VIEW);
    }

    // Build the query - It has the deleted check than clients can do, and it has the exactly the
    // the right document. Not just a possible, close matching.
    Query query = getQuery(itemPath.getProjectPath(), filterSet, false, monitoringAndStoredFiles, false, selectedColumns);
    // Project path, folder path and name together select exactly one document, and all of its
    // versions.
    query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS, itemPath.getProjectPathString()));
    query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS, itemPath.getFolderPathString()));
    query.addWhere(new EqualityClause(query.getFieldElement("name"), EqualityClause.EQUALS, itemPath.getItemName()));
    if (!includeDeletedVersions) {
      query.addWhere(new EqualityClause(query.getFieldElement("isVersionDeleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    }

    // Now order the results so that the most recent version appears first
    query.addOrderByColumn(query.getFieldElement("versionNumber"), 1);

    // Execute and add the custom properties
    return (DocumentDetailList)query.execute(new DocumentDetailList());
  } 
  
  /**
   * Execute a getChildDocuments query for a given folder with permission check
   * @param folderPath of the given folder object
   * @param recursive whether documents of subfolders are included
   * @param currentVersionsOnly whether only current versions are returned
   * @param filterSet A set of filters
   * @param selectedColumns the columns to select
   * @return the list of documents
   **/
  public static DocumentDetailList<DocumentDetailRow> executeQuery(FolderPath folderPath,
                                                boolean recursive,
                                                boolean currentVersionsOnly, 
                                                Filter filterSet,
                                                Collection selectedColumns )
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    // Public folder listings always check view permission.
    return executeQuery(folderPath, recursive, currentVersionsOnly, filterSet, true, selectedColumns);
  } 

  /**
   * Execute a getChildDocuments query for a given folder for copy - No RBAC check
   * @param folderPath of the given folder object
   * @return the list of documents
   **/
  public static DocumentDetailList executeQueryToCopy(FolderPath folderPath,
                                                boolean recursive,
                                                boolean currentVersionsOnly,
                                                Filter filterSet) 
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    // Because the last argument is a bare null, Java picks the more specific List<String> overload
    // over the Collection one. Copy listings therefore also get the "multiselect" and "user"
    // columns.
    return executeQuery(folderPath, recursive, currentVersionsOnly, filterSet, false, null);
  } 


  /**
   * Execute a getChildDocuments query for a given folder
   * @param folderPath of the given folder object
   * @param addPermissionCheck whether to check view permission
   * @return the list of documents
   **/
  private static DocumentDetailList<DocumentDetailRow> executeQuery(FolderPath folderPath,
                                                boolean recursive,
                                                boolean currentVersionsOnly, 
                                                Filter filterSet,
                                                boolean addPermissionCheck,
                                                Collection selectedColumns) 
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    // Per-row permission filtering is used only when a permission check is wanted and the listing
    // is recursive from the root folder. Every other case either checks the folder once or checks
    // nothing.
    boolean addRbacToQuery = true;
    FolderPath appPath = DocManApplication.getApplicationFolder(folderPath.getProjectPath());
    FolderPath rootPath = new FolderPath(appPath, "root");
    AccessControlService access = ServiceUtil.getAccessControlService();
    // Check permission
    if (addPermissionCheck) {
      // For a folder other than the root folder, check view permission on the folder itself
      if (!folderPath.equals(rootPath)) {
        // Viewing the folder is checked once up front, so the rows themselves are not filtered by
        // permission.
        addRbacToQuery = false;
        if (! access.hasPermission(folderPath.getProjectPath(), DocumentType.CATEGORY_VIEW.VIEW, folderPath, new UserSessionKey[0])) {
          throw new RBACPermissionDeniedException(DocumentType.CATEGORY_VIEW.VIEW);
        } 
      } else if (!recursive) {
        // If the query is to get the files directly under the root folder, need permission check on root folder
        addRbacToQuery = false;  
        if (! access.hasPermission(folderPath.getProjectPath(), DocumentType.CATEGORY_VIEW.VIEW, folderPath, new UserSessionKey[0])) {
          throw new RBACPermissionDeniedException(DocumentType.CATEGORY_VIEW.VIEW);
        } 
      }
    } else {
      // No permission check requested
      addRbacToQuery = false;
    }
    // recursive is passed as monitoringAndStoredFiles here. The stored-file join and monitoring
    // fields are therefore added only to recursive listings.
    Query query = getQuery(folderPath.getProjectPath(), filterSet, currentVersionsOnly, recursive, addRbacToQuery, selectedColumns);
    query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS, folderPath.getProjectPathString()));

    // See if the folder name can be converted to an object key
    ObjectKey folderKey;
    try {
      CoreService coreService = ServiceUtil.getCoreService();
      folderKey = coreService.getObjectKey(folderPath);
    }
    // If an invalid path is given, return an empty result set. No error is required.
    catch (InvalidPathException e) {
      // The permission check has already passed at this point, so an unknown folder yields an
      // empty list rather than an error.
      return new DocumentDetailList();
    }
    
    // Add the processors to create the path and URL strings
    query.addOrAppendPostProcessor(new DocumentListPostProcessor((DocumentFolderKey)folderKey));
    query.addOrAppendPostProcessor(new DocumentMultiSelectProcessor((FolderKey)folderKey,  selectedColumns));
    // Add the folder clause
    if (recursive) {
      // The first clause matches the folder's own documents. The second tests the folder path
      // string with ".%" appended, using operator 6.
      OrCombiner orCombiner = new OrCombiner();
      orCombiner.add(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS, folderPath.getFolderPathString()));
      orCombiner.add(
          new EqualityClause(
              query.getFieldElement("folderPathString"), 
              EqualityClause.LIKE, 
              folderPath.getFolderPathString() + "." + "%"));
      query.addWhere(orCombiner);
    }
    else {
      // A non-recursive listing must match both the folder id and its path string.
      query.addWhere(new EqualityClause(query.getFieldElement("folderId"), EqualityClause.EQUALS, folderKey.getGuid()));
      query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS, folderPath.getFolderPathString()));
    }

    // Execute and add the custom properties
    DocumentDetailList documentList = (DocumentDetailList)query.execute(new DocumentDetailList());

    // These columns are added after execution so the list always has them, even when the
    // stored-file join or monitoring was not part of the query.
    documentList.addColumnIfNeeded("fileSize");
    documentList.addColumnIfNeeded("fileName");
    documentList.addColumnIfNeeded("mimeType");
    documentList.addColumnIfNeeded("monitoringUserId");
    documentList.addColumnIfNeeded("canDownload");

    // remove the cases when the document appears twiced due to have multiple matching links
    // because each matching link would have shown up as a separate row
    // we want to avoid that

    // This can be more efficient - why are we creating a new list if nothing gets removed
    // for the meantime all we really need to accomplish is the dup removal. 
    if (isMultiselectFilter(filterSet)) {
      // Only the first row seen for each id is kept, in the query's name order. The column names
      // are copied so the pruned list has the same layout.
      Set documents = new HashSet();
      DocumentDetailList prunedList = new DocumentDetailList();
      prunedList.setColumnNames(documentList.getColumnNames());
      Iterator iterator = documentList.iterator();
      while (iterator.hasNext()) {
        DocumentDetailRow row = (DocumentDetailRow)iterator.next();
        if (documents.contains(row.getId()) == false) {
          // first row seen for this document
          prunedList.add(row);
          documents.add(row.getId());
        }
      }
      documentList = prunedList;

    }
    return documentList;
  }

  /**
   * Returns true if the filter, or any filter nested at any depth inside a FilterCombiner, is a
   * DocumentMultiselectFilter. A null filter or an empty combiner returns false.
   */
  protected static boolean isMultiselectFilter(Filter filter) {
    if (filter == null) {
      return false;
    }
    if (filter instanceof FilterCombiner) {
      Set filterSet = ((FilterCombiner)filter).getFilterSet();
      Iterator iterator = filterSet.iterator();
      while(iterator.hasNext()) {
        Filter filter1 = (Filter)iterator.next();
        if (isMultiselectFilter(filter1)) {
          return true;
        }
      }
      return false;
    }
    return filter instanceof DocumentMultiselectFilter;
  }

  /**
   * Execute a query.
   * @param filters A set of filters
   * @param recursive TRUE indicates that this search should include subprojects
   * @param currentVersionsOnly TRUE if only the current versions should be returned, otherwise return all versions.
   * @return A document list.
   **/
  public static DocumentDetailList executeQuery(ProjectPath projectPath,
                                                boolean recursive,
                                                boolean currentVersionsOnly, 
                                                Filter filters, Collection selectedColumns) 
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    // The project paths come from the filters, with the given project as the fallback. They scope
    // the per-row permission check.
    ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filters, projectPath);
    // Project-wide queries always join stored files and monitoring and always check view
    // permission.
    Query query = getQuery(projectPaths, filters, currentVersionsOnly, true, selectedColumns);
    // Here recursive means subprojects are included, not subfolders.
    query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), recursive, true);
    query.addOrAppendPostProcessor(new DocumentListPostProcessor2());
    return (DocumentDetailList)query.execute(new DocumentDetailList());
  }

 
/**
 * The overloads from here on build on DocumentList's base query and take no selected columns.
 */
private static Query getQuery(ProjectPath projectPath,
                                  Filter filters,
                                  boolean currentVersionsOnly, 
                                  boolean monitoringAndStoredFiles,
                                  boolean rbacRequired)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
      ProjectPath[] projectPaths = new ProjectPath[] {projectPath};
      return getQuery(projectPaths, filters, currentVersionsOnly, monitoringAndStoredFiles, rbacRequired);
    }

    /**
     * Get the base query for the detail version query
     * @param projectPaths  an array of project paths that the user is current viewing 
     * @param filters  a filter object specifying search constraints
     * @param currentVersionsOnly  if true only current versions of a document should be treated during search
     * @param monitoringAndStoredFiles  if true stored files should be involved in the search criteria
     * @return the query
     */
    private static Query getQuery(ProjectPath[] projectPaths,
                                  Filter filters,
                                  boolean currentVersionsOnly, 
                                  boolean monitoringAndStoredFiles)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
      // Like the overload above, this one always asks for the view permission check.
      return getQuery(projectPaths, filters, currentVersionsOnly, monitoringAndStoredFiles, true);
    }
    

    /**
     * Get the base query for the detail version query
     * @param projectPaths ab array of project paths that the user is current viewing
     * @param filters a filter object specifying search constraints
     * @param currentVersionsOnly  if true only current versions of a document should be treated during search
     * @param monitoringAndStoredFiles  if true stored files should be involved in the search criteria
     * @param rbacRequired whether a view permission check is added to the query
     * @return the query
     */
    private static Query getQuery(ProjectPath[] projectPaths,
                                  Filter filters,
                                  boolean currentVersionsOnly, 
                                  boolean monitoringAndStoredFiles,
                                  boolean rbacRequired)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
      DocumentVersionFields docVersion = new DocumentVersionFields();
      // The base query always uses its default columns, since this variant has no column
      // selection.
      Query query = DocumentList.getBaseQuery(docVersion);
  
      // Add the deleted criteria, sort order and file info
      query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
      query.addWhere(new EqualityClause(query.getFieldElement("folder_deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
      query.addOrderByColumn(query.getFieldElement("name"));
  
      // If current versions are wanted, add the appropriate join
      if (currentVersionsOnly) {
        query.addWhere(new JoinClause(query.getFieldElement("currentVersionId"), query.getFieldElement("versionId")));
      }
  
      // Add any monitoring and stored file info
      if (monitoringAndStoredFiles) {
        // Join with the stored-file tables
        StoredFileFields storedFields = new StoredFileFields();
        FieldElement fileIdField = query.addMember(storedFields.id(), "relStoredFileId");
        FieldElement fileMimeTypeField = query.addMember(storedFields.mimeType(), "mimeType");
        query.addSelect(fileMimeTypeField);
        FieldElement fileNameField = query.addMember(storedFields.fileName(), "fileName");
        query.addSelect(fileNameField);
        FieldElement fileSizeField = query.addMember(storedFields.fileSize(), "fileSize");
        query.addSelect(fileSizeField);
        LeftJoinClause leftJoin = new LeftJoinClause(query.getFieldElement("storedFileId"), fileIdField);
        leftJoin.addWhere(new EqualityClause(query.getFieldElement("storedFileId"), EqualityClause.EQUALS, fileIdField));
        query.addWhere(leftJoin);
  
        // Add the monitoring fields
        QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "document.id");
      }
  
      // Add the user filter
      query.addFilter(filters);
  
      // Add read permission check to the query. Skip this if already performed by the search.
      if (rbacRequired && !query.isRbacDoneInSearch()) {
          // Skipped when the filter's search already applied the check, so rows are not filtered
          // for permission twice.
          AccessControlService access = ServiceUtil.getAccessControlService();
          access.addPermissionCheckToQuery(query, docVersion.document(), query.getFieldElement("projectPathString"), projectPaths, DocumentType.CATEGORY_VIEW.VIEW);
        }
  
      return query;
    }

    /**
     * Same as the item query above, but without a column selection.
     */
    public static DocumentDetailList executeQuery(ItemPath itemPath, Filter filterSet, boolean monitoringAndStoredFiles, boolean includeDeletedVersions) 
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
      // Check permission
      AccessControlService access = ServiceUtil.getAccessControlService();
      // Permission is checked once on the item. That is why getQuery is called with rbacRequired
      // false.
      if (!access.hasPermission(itemPath.getProjectPath(), DocumentType.CATEGORY_VIEW.VIEW, itemPath, new UserSessionKey[0])) {
        throw new RBACPermissionDeniedException(DocumentType.CATEGORY_VIEW.VIEW);
      }
  
      // Build the query - It has the deleted check than clients can do, and it has the exactly the
      // the right document. Not just a possible, close matching.
      Query query = getQuery(itemPath.getProjectPath(), filterSet, false, monitoringAndStoredFiles, false);
      query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS, itemPath.getProjectPathString()));
      query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS, itemPath.getFolderPathString()));
      query.addWhere(new EqualityClause(query.getFieldElement("name"), EqualityClause.EQUALS, itemPath.getItemName()));
      if (!includeDeletedVersions) {
        query.addWhere(new EqualityClause(query.getFieldElement("isVersionDeleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
      }
  
      // Now order the results so that the most recent version appears first
      query.addOrderByColumn(query.getFieldElement("versionNumber"), 1);
  
      // Execute and add the custom properties
      return (DocumentDetailList)query.execute(new DocumentDetailList());
    } 
  
    /**
     * Execute a getChildDocuments query for a given folder
     * @param folderPath of the given folder object
     * @param recursive whether documents of subfolders are included
     * @param currentVersionsOnly whether only current versions are returned
     * @param filterSet A set of filters
     * @param addPermissionCheck whether to check view permission
     * @param columns - a list of columnNames specifying which custom fields will be displayed on the SF GUI
     * @return the list of documents
     **/
    private static DocumentDetailList executeQuery(FolderPath folderPath,
                                                  boolean recursive,
                                                  boolean currentVersionsOnly, 
                                                  Filter filterSet,
                                                  boolean addPermissionCheck,
                                                  List<String> columns) 
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
      smLogger.debug( "executeQuery(FolderPath folderPath, boolean recursive, boolean currentVersionsOnly," +
    		  "Filter filterSet, boolean addPermissionCheck,List columns) ");
      // Per-row permission filtering is used only when a permission check is wanted and the
      // listing is recursive from the root folder.
      boolean addRbacToQuery = true;
      FolderPath appPath = DocManApplication.getApplicationFolder(folderPath.getProjectPath());
      FolderPath rootPath = new FolderPath(appPath, "root");
      AccessControlService access = ServiceUtil.getAccessControlService();
      // Check permission
      if (addPermissionCheck) {
        // For a folder other than the root folder, check view permission on the folder itself
        if (!folderPath.equals(rootPath)) {
          addRbacToQuery = false;
          if (! access.hasPermission(folderPath.getProjectPath(), DocumentType.CATEGORY_VIEW.VIEW, folderPath, new UserSessionKey[0])) {
            throw new RBACPermissionDeniedException(DocumentType.CATEGORY_VIEW.VIEW);
          } 
        } else if (!recursive) {
          // If the query is to get the files directly under the root folder, need permission check on root folder
          addRbacToQuery = false;  
          if (! access.hasPermission(folderPath.getProjectPath(), DocumentType.CATEGORY_VIEW.VIEW, folderPath, new UserSessionKey[0])) {
            throw new RBACPermissionDeniedException(DocumentType.CATEGORY_VIEW.VIEW);
          } 
        }
      } else {
        // No permission check requested
        addRbacToQuery = false;
      }
      // The column list goes to the Collection-based getQuery, which adds "id" to it unless it is
      // null. The list must therefore be modifiable.
      Query query = getQuery(folderPath.getProjectPath(), filterSet, currentVersionsOnly, recursive, addRbacToQuery, columns);
      query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS, folderPath.getProjectPathString()));
  
      // See if the folder name can be converted to an object key
      ObjectKey folderKey;
      try {
        CoreService coreService = ServiceUtil.getCoreService();
        folderKey = coreService.getObjectKey(folderPath);
      }
      // If an invalid path is given, return an empty result set. No error is required.
      catch (InvalidPathException e) {
        // The permission check has already passed at this point, so an unknown folder yields an
        // empty list.
        return new DocumentDetailList();
      }
      
      smLogger.debug("folderKey " + folderKey);
      
      // Add the processors to create the path and URL strings
      query.addOrAppendPostProcessor(new DocumentListPostProcessor((DocumentFolderKey)folderKey));
      // columns may be null here, for example on the copy path.
      query.addOrAppendPostProcessor(new DocumentMultiSelectProcessor((FolderKey)folderKey,  columns));
      smLogger.debug("addOrAppendPostProcessor completed ");
      // Add the folder clause
      if (recursive) {
        // The first clause matches the folder itself. The second tests the path string with ".%"
        // appended, using operator 6.
        OrCombiner orCombiner = new OrCombiner();
        orCombiner.add(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS, folderPath.getFolderPathString()));
        orCombiner.add(
            new EqualityClause(
                query.getFieldElement("folderPathString"), 
                EqualityClause.LIKE, 
                folderPath.getFolderPathString() + "." + "%"));
        query.addWhere(orCombiner);
      }
      else {
        // A non-recursive listing must match both the folder id and its path string.
        query.addWhere(new EqualityClause(query.getFieldElement("folderId"), EqualityClause.EQUALS, folderKey.getGuid()));
        query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS, folderPath.getFolderPathString()));
      }
  
      // Execute and add the custom properties
      DocumentDetailList<DocumentDetailRow> documentDetailList = (DocumentDetailList)query.execute(new DocumentDetailList());
  
      // Unlike the Collection overload, this one always adds "multiselect" and "user" columns,
      // whatever columns were asked for.
      documentDetailList.addColumn("multiselect");
      documentDetailList.addColumn("user");
  
      documentDetailList.addColumnIfNeeded("fileSize");
      documentDetailList.addColumnIfNeeded("fileName");
      documentDetailList.addColumnIfNeeded("mimeType");
      documentDetailList.addColumnIfNeeded("monitoringUserId");
      documentDetailList.addColumnIfNeeded("canDownload");
  
      // remove the cases when the document appears twiced due to have multiple matching links
      // because each matching link would have shown up as a separate row
      // we want to avoid that
  
      // This can be more efficient - why are we creating a new list if nothing gets removed
      // for the meantime all we really need to accomplish is the dup removal. 
      if (isMultiselectFilter(filterSet)) {
        // Only the first row seen for each id is kept, in query order. The column names are copied
        // so the pruned list has the same layout.
        Set documents = new HashSet();
        DocumentDetailList prunedList = new DocumentDetailList();
        prunedList.setColumnNames(documentDetailList.getColumnNames());
        Iterator iterator = documentDetailList.iterator();
        while (iterator.hasNext()) {
          DocumentDetailRow row = (DocumentDetailRow)iterator.next();
          if (documents.contains(row.getId()) == false) {
            // first row seen for this document
            prunedList.add(row);
            documents.add(row.getId());
          }
        }
        documentDetailList = prunedList;
  
      }
      return documentDetailList;
    }
    
  
    /**
     * Execute a query.
     * @param filters A set of filters
     * @param recursive TRUE indicates that this search should include subprojects
     * @param currentVersionsOnly TRUE if only the current versions should be returned, otherwise return all versions.
     * @return A document list.
     **/
    public static DocumentDetailList executeQuery(ProjectPath projectPath,
                                                  boolean recursive,
                                                  boolean currentVersionsOnly,
                                                  Filter filters) 
        throws SearchQuerySyntaxException, RBACPermissionDeniedException {
      // The project paths come from the filters, with the given project as the fallback. They
      // scope the per-row permission check.
      ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filters, projectPath);
      Query query = getQuery(projectPaths, filters, currentVersionsOnly, true);
      query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), recursive, true);
      // This uses addPostProcessor, while the Collection overload uses addOrAppendPostProcessor.
      query.addPostProcessor(new DocumentListPostProcessor2());
      return (DocumentDetailList)query.execute(new DocumentDetailList());
    }
  

}
