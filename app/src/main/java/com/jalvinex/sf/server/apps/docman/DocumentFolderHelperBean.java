package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.repository.FolderPreferenceRepository;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.tf.server.apps.document.dao.DocumentFolderDAO;
import com.galroto.tf.server.apps.document.domain.DocumentFolder;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.docman.DocumentFolderRow;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SfNameHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helper for creating, updating, listing, moving and copying document folders. Every create,
 * update, move and delete path here raises a FolderEvent.
 */
@Dependent
public class DocumentFolderHelperBean {
  @Inject
  private FolderPreferenceRepository folderPreferenceRepository;

  @EJB
  private CoreService coreService;

  @EJB
  private FieldService fieldService;

  @EJB
  private CacheService cacheService;
  @EJB
  private DocumentFolderDAO mDocumentFolderDAO;

  //-----------------------------------------------------------------
  // Create a document Folder
  //-----------------------------------------------------------------
  public DocumentFolderDO createRootDocumentFolder(ProjectPath projectPath) throws ObjectAlreadyExistsException {
    try {
      // The fixed name "root" goes straight to creation. It skips the name conversion, the
      // unique-name step and the parent-type check done by createDocumentFolder, so an
      // InvalidNameException here is treated as a system error.
      return internalCreateDocumentFolder(DocManApplication.getApplicationFolder(projectPath), "root",
          "Root Folder", "Root Folder for all documents in the project");
    }
    catch (InvalidNameException ex) {
      // this isn't expected to ever happen
      throw new SfSystemException(ex);
    }
  }

  /**
   * @sfdoc.interface.method Creates a new DocumentFolder.
   */
  public DocumentFolderDO createDocumentFolder(FolderPath parentFolderPath, String name, String title, String description)
      throws ObjectAlreadyExistsException, InvalidNameException, NoSuchObjectException {
    // make sure that the parentFolderPath represents a DocumentFolder
    CoreService core = ServiceUtil.getCoreService();
    ObjectKey parentFolderKey = core.getObjectKey(parentFolderPath);
    ObjectType parentFolderType = parentFolderKey.getObjectType();
    FolderKey folderKey = core.getFolderKey(parentFolderPath);
    // The name is normalised first and then made unique among the parent's children. A null result
    // is passed on to creation unchanged, without the uniqueness step.
    String folderName = SfNameHandler.convertToValidSfName(name);
    if (folderName != null) {
      folderName = core.makeUniqueFolderName(folderKey, folderName);
    }
    // Only a document folder may be the parent. Any other object type at parentFolderPath is
    // rejected with InvalidPathException.
    if (!parentFolderType.equals(DocumentFolderType.getType())) {
      throw new InvalidPathException(parentFolderPath);
    }
    return internalCreateDocumentFolder(parentFolderPath, folderName, title, description);
  }

  /**
   * @sfdoc.interface.method Sets data on a document folder.
   * @anno.required.permission EDIT on the Document Folder
   */
  public void setDocumentFolderData(DocumentFolderDO documentFolderData)
      throws NoSuchObjectException, VersionMismatchException {
    // This overload always raises the update event.
    setDocumentFolderData(documentFolderData, false);
  }

  public void setDocumentFolderData(DocumentFolderDO documentFolderData, boolean supressEventNotification)
      throws NoSuchObjectException, VersionMismatchException {

    // The stored state is read before setFolderMetaData, so the update event can carry both the
    // old and the new values.
    DocumentFolderDO originalDocumentFolderData = null;
    originalDocumentFolderData = getDocumentFolderData(documentFolderData.getPath());

    CoreService coreService = ServiceUtil.getCoreService();
    coreService.setFolderMetaData(documentFolderData);

    if (!supressEventNotification) {
      // The folder is read again after the write rather than reusing the argument, so the event
      // reflects what was actually stored.
      DocumentFolderDO updatedDocumentData = getDocumentFolderData(documentFolderData.getPath());
      FolderEvent.notifyUpdate(originalDocumentFolderData, updatedDocumentData);
    }
  }

  /**
   * The folder is created through the DAO and then read back through the core service. The
   * returned object and the create event therefore show the stored folder.
   */
  private DocumentFolderDO internalCreateDocumentFolder(FolderPath parentFolderPath, String name, String title, String description)
      throws ObjectAlreadyExistsException, InvalidNameException {
    DocumentFolder documentFolder = mDocumentFolderDAO.create(parentFolderPath, name, title, description);
    DocumentFolderDO documentFolderData = getDocumentFolderData(documentFolder);
    FolderEvent.notifyCreate(documentFolderData);
    return documentFolderData;
  }

  /**
   * Each call builds a new DocumentFolderDO filled from the folder at folderPath.
   */
  public DocumentFolderDO getDocumentFolderData(FolderPath folderPath) {
    CoreService coreService = ServiceUtil.getCoreService();
    DocumentFolderDO folderDO = new DocumentFolderDO();
    IFolder folderHandle = coreService.getFolderHandle(folderPath);
    coreService.copyFolderData(folderDO, folderHandle);
    return folderDO;
  }

  /**
   * Used only for a folder that was just created, so a missing folder is treated as a system
   * error.
   */
  private DocumentFolderDO getDocumentFolderData(DocumentFolder documentFolder) {
    try {
      DocumentFolderDO documentFolderData = new DocumentFolderDO();
      CoreService coreService = ServiceUtil.getCoreService();
      coreService.copyFolderData(documentFolderData, coreService.getFolderHandle(new DocumentFolderKey(documentFolder.getId())));
      return documentFolderData;
    }
    catch (NoSuchObjectException e) {
      // this isn't expected to ever happen
      throw new SfSystemException(e);
    }
  }

  /**
   * Recreates the source project's document folders in the target project. It then records a map
   * from source folder GUID to target folder GUID through CoreUtil.addInObjectsMap. The source
   * list comes from the copy query, which has no view-permission check.
   */
  public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws RBACPermissionDeniedException, NoSuchObjectException {
    DocumentFolderDO targetFolderDO;

    CoreService coreService = ServiceUtil.getCoreService();
    ProjectPath sourceProject = coreService.getProjectPath(sourceProjectKey);
    ProjectPath targetProject = coreService.getProjectPath(targetProjectKey);

    DocumentFolderList folderList;
    try {
      folderList = DocumentFolderListQuery.executeBasicQueryToCopy(sourceProject, null);
    }
    catch (SearchQuerySyntaxException e) {
      throw new SfSystemException(e);
    }
    // sort the folders by parent folder and display position
    DataListSorter dataListSorter = new DataListSorter();
    // Rows are sorted by parent path string and then by display position. A parent path P is a
    // strict prefix of its children's parent path P.name, so P sorts first. This means a folder is
    // created before its subfolders, and siblings are created in display order.
    DataListComparator comparator = new ColumnComparator("parentFolderPathString", DataListSortOrder.ASCENDING);
    dataListSorter.addComparator(comparator);
    comparator = new ColumnComparator("displayPosition", DataListSortOrder.ASCENDING);
    dataListSorter.addComparator(comparator);
    dataListSorter.sort(folderList);
    FolderPath appFolderPath = DocManApplication.getApplicationFolder(targetProject);

    Map documentFolderMap = new HashMap();
    for (Iterator iterator = folderList.iterator(); iterator.hasNext(); ) {
      DocumentFolderRow folderRow = (DocumentFolderRow) iterator.next();
      try {
        // The target parent reuses the source folder path string under the target project.
        FolderPath parentFolderPath = new FolderPath(targetProject, folderRow.getParentFolderPath().getFolderPathString());
        // A row whose parent is the application folder is the source root. The target already has
        // its own "root" folder, so that folder is only mapped, not created. Example: source
        // "docman.root" maps to the target's "docman.root".
        if (parentFolderPath.getPathString().equals(appFolderPath.getPathString())) {
          FolderPath rootFolderPathTargetProject = new FolderPath(parentFolderPath, "root");
          targetFolderDO = getDocumentFolderData(rootFolderPathTargetProject);
          documentFolderMap.put(folderRow.getId().getGuid(), targetFolderDO.getId().getGuid());
          continue;
        }
        // createDocumentFolder may change the name to make it valid and unique. The map therefore
        // stores the key of the folder actually created.
        DocumentFolderDO documentFolderDO = createDocumentFolder(parentFolderPath, folderRow.getPath().getFolderName(), folderRow.getTitle(), folderRow.getDescription());
        documentFolderMap.put(folderRow.getId().getGuid(), documentFolderDO.key().getGuid());

      }
      catch (ObjectAlreadyExistsException e) {
        //This is not expected to happen
        throw new SfSystemException(e);
      }
      catch (InvalidNameException e) {
        throw new SfSystemException(e);
      }
    }
    // Keys are source GUIDs and values are target GUIDs, covering the root and every created
    // folder.
    CoreUtil.addInObjectsMap(sourceProjectKey, targetProjectKey, documentFolderMap);
  }

  //------------------------------------------------------------------
// Search methods for Document
//------------------------------

  /**
   * @sfdoc.interface.method Retrieves a list of Documents in the specified folder
   * and subfolders. The search conditions are defined in <code>filters</code>.
   * @anno.required.permission VIEW on folder
   */
  public DocumentList searchDocuments(FolderPath folderPath, boolean currentVersionsOnly, Filter filterSet)
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    return DocumentListQuery.executeQuery(folderPath, true, currentVersionsOnly, filterSet);
  }

  /**
   * @sfdoc.interface.method Retrieves a list of Documents in the specified folder
   * and subfolders. The search conditions are defined in <code>filters</code>.
   * @anno.required.permission VIEW on folder
   */
  public DocumentList searchDocumentsDetailed(FolderPath folderPath, boolean currentVersionsOnly, Filter filterSet,
                                              Collection selectedColumns)
      throws RBACPermissionDeniedException, SearchQuerySyntaxException {
    return DocumentDetailListQuery.executeQuery(folderPath, true, currentVersionsOnly, filterSet, selectedColumns);
  }

  /**
   * @sfdoc.interface.method Retrieves a list of Document Folders in the specified folder
   * and optionally subfolders. The search conditions are defined in <code>filters</code>.
   * @anno.required.permission VIEW on the Folder.
   */
  public DocumentFolderList listDocumentFolders(FolderPath folderPath, Filter filters, boolean recursive)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    return DocumentFolderListQuery.executeQuery(folderPath, filters, recursive);
  }

  /*
   * In non-recursive mode only the topmost folders are returned: a folder is skipped
   * when one of its ancestors has already been added.
   */
  public DocumentFolderList listDocumentFolders(FolderPath folderPath, Filter filters, boolean recursive, boolean excludeFolderPath)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    // Recursive mode passes straight through to the query.
    if (recursive) {
      return DocumentFolderListQuery.executeQuery(folderPath, filters, true, excludeFolderPath);
    }
    else {
      DocumentFolderList folderList = new DocumentFolderList();
      // Non-recursive mode still runs the recursive query and then trims the result in memory to
      // the topmost folders. This also keeps the query's unsupported non-recursive/include mode
      // from being reached.
      DocumentFolderList allFolders = DocumentFolderListQuery.executeQuery(folderPath, filters, true, excludeFolderPath);
      // Shallower folders sort first, so any ancestor is seen before its descendants. Within one
      // depth, folders are ordered by display position.
      Collections.sort(allFolders, new DisplayOrderComparator());

      Set folderPathSet = new HashSet();
      for (Object object : allFolders) {
        DocumentFolderRow dfolder = (DocumentFolderRow) object;
        FolderPath path = dfolder.getPath();
        FolderPath path1 = dfolder.getPath();
        boolean addToSet = true;
        // Walks up the ancestors until the parent is "docman" and drops the folder if any ancestor
        // was already kept. Example: once "docman.root.a" is kept, "docman.root.a.b" is skipped. A
        // folder whose ancestor was left out by filters or permissions is still kept.
        while (!path.getParentFolderPath().getFolderPathString().equals("docman")) {
          if (folderPathSet.contains(path.getParentFolderPath().getFolderPathString())) {
            addToSet = false;
            break;
          }
          path = path.getParentFolderPath();
        }
        if (addToSet) {
          // path1 still holds the row's own path, because path has been walked up the tree.
          folderPathSet.add(path1.getFolderPathString());
          folderList.add(dfolder);
        }
      }
      return folderList;
    }
  }

  /**
   * @sfdoc.interface.method Retrieves a basic list of Document Folders in the specified project
   * and its subprojects. The search conditions are defined in <code>filters</code>, and only
   * basic information about the folders is returned.
   * @anno.required.permission VIEW on the Folder.
   */
  public DocumentFolderList listDocumentFoldersBasic(ProjectPath projectPath, Filter filters)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    // Covers the project and its subprojects, with the view-permission check applied.
    return DocumentFolderListQuery.executeBasicQuery(projectPath, filters);
  }

  /**
   * No view-permission check. This runs the same query as listDocumentFoldersBasicToCopy.
   */
  public DocumentFolderList listDocumentFoldersNoRbacCheck(ProjectPath projectPath, Filter filters)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    return DocumentFolderListQuery.executeBasicQueryAllFolders(projectPath, filters);
  }

  public DocumentFolderList listDocumentFoldersBasicToCopy(ProjectPath projectPath, Filter filters)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    return DocumentFolderListQuery.executeBasicQueryToCopy(projectPath, filters);
  }

  //------------------------------------------------------------------
// Delete/Restore Document Folders
//------------------------------

  /**
   * Not part of the web service. Raises the delete event for a Document Folder.
   *
   * @param documentFolder the DocumentFolder object that is logically "deleted".
   */
  public void prepareForDeleteDocumentFolder(IFolder documentFolder, boolean projectDeleteContext) {
    // Only raises the delete event. The folder itself is not changed here.
    CoreService coreService = ServiceUtil.getCoreService();
    FolderPath documentFolderPath = coreService.getFolderPath(documentFolder);
    DocumentFolderDO documentFolderDO = getDocumentFolderData(documentFolderPath);
    FolderEvent.notifyDelete(documentFolderDO, projectDeleteContext);
  }

  /**
   * Moves the document folder referred to by <code>folderPath</code> into the folder referred
   * to by <code>destinationFolderPath</code>.
   *
   * <p>You must have EDIT permission on the parent of the source folder and CREATE_DOCUMENT_FOLDER
   * permission on the destination folder in order to use this method.
   *
   * @anno.exception com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException:
   * Thrown if the session context lacks the required permissions
   */
  public void moveDocumentFolder(FolderPath folderPath, FolderPath destinationFolderPath) throws RBACPermissionDeniedException {
    try {
      CoreService coreService = ServiceUtil.getCoreService();

      FolderKey folderId = coreService.getFolderKey(folderPath);
      FolderKey destinationFolderId = coreService.getFolderKey(destinationFolderPath);

      // get the path of the folder before it is moved for use in notification event below
      FolderDO originalFolderDO = coreService.getFolderData(folderId);

      // check if the user has CATEGORY_EDIT on the source folder
      AccessControlService accessService = ServiceUtil.getAccessControlService();
      // EDIT is checked on the moved folder's parent and CREATE_DOCUMENT_FOLDER on the
      // destination. Both checks run before the move, so a denial leaves the folder in place.
      accessService.checkPermissionOnPath(folderPath.getParentFolderPath(), DocumentFolderType.CATEGORY_EDIT.EDIT);

      // check if the user has CATEGORY_CREATE on the target folder
      accessService.checkPermission(destinationFolderPath.getProjectPath(),
          DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT_FOLDER, destinationFolderPath);
      // make sure that any Folders that already exist with the same name will be renamed

      coreService.moveFolderWithSubstitution(folderId, destinationFolderId);

      // get the full path of the folder after the move for notification event below
      FolderDO updatedFolderDO = coreService.getFolderData((FolderKey) (Object) originalFolderDO.getId());

      // raise move Folder event
      FolderEvent.notifyMove(originalFolderDO, updatedFolderDO);
    }
    catch (NoSuchObjectException e) {
      // since permissions were checked against these folders above, this exception should not occur
      throw new SfSystemException(e);
    }
  }

  /**
   * Comparator for comparing Document Folders based on their display orders.
   */
  private static class DisplayOrderComparator implements Comparator {
    /**
     * Depth is the number of dot-separated segments. Example: "docman.root.a" (3) sorts before
     * "docman.root.a.b" (4). At equal depth, display position decides, regardless of parent.
     */
    @Override
    public int compare(Object o1, Object o2) {
      DocumentFolderRow folderRow1 = (DocumentFolderRow) o1;
      DocumentFolderRow folderRow2 = (DocumentFolderRow) o2;

      String[] paths1 = folderRow1.getPathString().split("\\.");
      String[] paths2 = folderRow2.getPathString().split("\\.");

      if (paths1.length == paths2.length) {
        return folderRow1.getDisplayPosition() - folderRow2.getDisplayPosition();
      }
      return paths1.length - paths2.length;
    }
  }

  public void reconcileApplicationData(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws NoSuchObjectException, RBACPermissionDeniedException {
    ProjectPath sourceProject = coreService.getProjectPath(sourceProjectKey);
    // The cache key is the source GUID followed by the target GUID. When nothing is cached,
    // objectsMap is null and nothing is copied.
    Map objectsMap = (Map) cacheService.getCachedObject("TemplatedObjectsCache", sourceProjectKey.getGuid() + targetProjectKey.getGuid());

    // Only the root folder's workflow transitions are copied, and only if the root has a mapped
    // target folder.
    FolderPath sourceFolderPath = new FolderPath(sourceProject, "docman.root");
    FolderKey sourceFolderKey = coreService.getFolderKey(sourceFolderPath);
    if (objectsMap != null && objectsMap.containsKey(sourceFolderKey.getGuid())) {
      fieldService.copyWorkflowTransitions(
          sourceFolderKey,
          new DocumentFolderKey((String) objectsMap.get(sourceFolderKey.getGuid())),
          true);
    }
  }

}
