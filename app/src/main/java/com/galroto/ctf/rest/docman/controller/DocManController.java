/*
 * Holds the shared helpers that document-management REST controllers use to turn client-supplied
 * ids and paths into typed paths and keys, check permissions, and build list sorters. Folder,
 * project and document ids are resolved through the core service, first to a key and then to a
 * path. A project id or project path maps to the project's root document folder. Permission
 * helpers derive the project from an object path and delegate to the access control service.
 * getPermittedTopFolderPaths reduces a set of permitted folder paths to the topmost ones. Sort
 * requests are checked against an allow-list before a sorter is built.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.filestorage.FileStorageUtil;
import com.galroto.ctf.tag.service.TagService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQueryIF;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Services are field-injected, so every helper here expects injection to have completed before it
 * is called.
 */
public class DocManController extends AbstractController {
  /**
   * Separates path segments; getPrefixMatch uses it so a prefix matches only whole segments.
   */
  private static final char DOT_CHAR = '.';

  public static final int DOT_VALUE = 46;
  /**
   * Returned as the single top folder when the caller is permitted on the wildcard resource.
   */
  public static final String ROOT_FOLDER_PATH = "docman.root";
  /**
   * The pattern produces millisecond precision and a numeric zone offset such as +0000.
   */
  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  public static final String FIELD_VALUE_TYPE_STRING = "String";
  /**
   * Created on first use by getFileStorageUtil and reused after that.
   */
  private FileStorageUtil fileStorageUtil;

  @Inject
  protected FileStorageService fileStorageService;

  @Inject
  protected ConfigurationHelperBean configurationHelperBean;

  @Inject
  protected CoreService coreService;

  @Inject
  protected DocumentService docService;

  @Inject
  protected TagService tagService;

  @Inject
  protected FieldService fieldService;

  @Inject
  protected AttachmentService attachmentService;

  @Inject
  protected AccessControlService accessControlService;

  /**
   * The id becomes a path in two lookups, id to FolderKey and then key to FolderPath; either
   * lookup can throw NoSuchObjectException.
   */
  protected FolderPath getFolderPath(String folderId, UserSessionKey sessionKey)
      throws NoSuchObjectException {
    FolderKey folderKey = coreService.getFolderKey(folderId, sessionKey);
    return coreService.getFolderPath(folderKey, sessionKey);
  }

  /**
   * True only when the string begins with the projects branch path, i.e. it is a project path
   * rather than an id.
   */
  private boolean isProjectPath(String projectStr) {
    if (projectStr.startsWith(ProjectPath.PROJECTS_BRANCH.getPathString())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Accepts a project id, a project path or a folder id; the first two map to the project's root
   * document folder, and anything else is resolved as a folder id.
   */
  protected FolderPath getDocumentFolderPath(String id, UserSessionKey sessionKey)
      throws NoSuchObjectException {

    boolean isProjectId = id.startsWith(ProjectType.getType().getPrefix()) || isProjectPath(id);
    FolderPath folderPath = null;
    if (isProjectId) {
      ProjectPath pp = this.getProjectPath(id, sessionKey);
      folderPath = getRootDocumentFolderPath(pp);
    } else {
      folderPath = this.getFolderPath(id, sessionKey);
    }

    return folderPath;
  }

  /**
   * The root document folder is the child named "root" under the project's document-management
   * application folder; it is built locally, with no lookup.
   */
  public FolderPath getRootDocumentFolderPath(ProjectPath pp) {
    FolderPath appPath = DocManApplication.getApplicationFolder(pp);
    FolderPath fp = new FolderPath(appPath, "root");

    return fp;
  }

  protected ProjectPath getProjectPath(String projectIdOrPath, UserSessionKey sessionKey)
      throws NoSuchObjectException {

    ObjectKey objKey = this.getProjectKey(projectIdOrPath, sessionKey);

    return (ProjectPath) coreService.getObjectPath(objKey, sessionKey);
  }

  /**
   * Resolves by path when the string is a project path, otherwise by id; any object that is not a
   * project is rejected.
   */
  private ObjectKey getProjectKey(String projectIdStr, UserSessionKey sessionKey)
      throws NoSuchObjectException {

    ObjectKey objKey = null;

    if (isProjectPath(projectIdStr)) {
      ProjectPath tmpPath = new ProjectPath(projectIdStr);
      objKey = coreService.getObjectKey(tmpPath, sessionKey);
    } else {
      objKey = coreService.getObjectKey(projectIdStr, sessionKey);
    }

    // This type check makes the ProjectPath cast in getProjectPath valid; a non-project id fails
    // as NoSuchObjectException rather than a ClassCastException.
    if (!objKey.getObjectType().equals(ProjectType.getType())) {
      throw new NoSuchObjectException(projectIdStr);
    }

    return objKey;
  }

  protected String getProjectId(String projectIdOrPath, UserSessionKey sessionKey)
      throws NoSuchObjectException {
    return this.getProjectKey(projectIdOrPath, sessionKey).getGuid();
  }

  /**
   * Applies the same key-then-path resolution as for projects, but any object whose type is not a
   * document is reported as missing.
   */
  protected ItemPath getItemPath(String documentId, UserSessionKey sessionKey)
      throws NoSuchObjectException {

    ObjectKey objKey = null;

    objKey = coreService.getObjectKey(documentId, sessionKey);

    if (!objKey.getObjectType().equals(DocumentType.getType())) {
      throw new NoSuchObjectException(documentId);
    }

    return (ItemPath) coreService.getObjectPath(objKey, sessionKey);
  }

  protected boolean hasPrefix(String str, Collection<String> prefixList) {

    if (getPrefixMatch(str, prefixList) != null) {
      return true;
    }

    return false;
  }

  /**
   * Returns the first prefix (in the collection's iteration order) that str equals, or that is
   * followed in str by a dot; e.g. prefix "docman.root.a" matches "docman.root.a" and
   * "docman.root.a.b" but not "docman.root.ab"; returns null when none match.
   */
  protected String getPrefixMatch(String str, Collection<String> prefixList) {

    for (String prefix : prefixList) {
      if (str.startsWith(prefix)) {
        if ((str.length() == prefix.length())
            || (str.length() > prefix.length() && str.charAt(prefix.length()) == DOT_CHAR)) {
          return prefix;
        }
      }
    }

    return null;
  }

  /**
   * Throws when nothing is permitted, and returns just ROOT_FOLDER_PATH for a wildcard grant.
   * Otherwise it keeps only paths that have no permitted ancestor.
   */
  protected Set<String> getPermittedTopFolderPaths(ProjectPath projectPath,
      UserSessionKey sessionKey, Operation operation)
          throws RBACPermissionDeniedException, PermissionDeniedException {

    Set<String> permittedFolderPaths = accessControlService.getPermittedFolderPaths(projectPath,
        operation, sessionKey);

    if (permittedFolderPaths == null || permittedFolderPaths.isEmpty()) {
      throw new RBACPermissionDeniedException(operation);
    }

    // if wildcard is in the permitted folder set, then return
    // the root folder path as the only top-level folder
    if (permittedFolderPaths.contains(Resource.WILDCARD.getResourceName())) {
      // The set returned by the service is cleared and reused as the result.
      permittedFolderPaths.clear();
      permittedFolderPaths.add(ROOT_FOLDER_PATH);
      return permittedFolderPaths;
    }

    // sort folder paths by least length to most length
    ArrayList<String> sortedFolderPaths = new ArrayList<String>(permittedFolderPaths);
    // Shorter paths come first so an ancestor is always kept before any of its descendants are
    // tested; paths of equal length cannot be segment prefixes of each other, so their relative
    // order does not matter.
    Collections.sort(sortedFolderPaths, new Comparator<String>() {
      @Override
      public int compare(String s1, String s2) {
        if (s1.length() < s2.length()) {
          return -1;
        } else if (s1.length() == s2.length()) {
          return 0;
        } else {
          return 1;
        }
      }
    });

    // Remove sub-folders that would have same permission as their parents
    Set<String> permittedTopFolderPaths = new HashSet<String>();
    Iterator<String> iter = sortedFolderPaths.iterator();
    // Example: {"docman.root.a.b", "docman.root.a", "docman.root.c"} sorts to a, c, a.b; a and c
    // are kept, and a.b is skipped because "docman.root.a" is a segment prefix of it.
    while (iter.hasNext()) {
      String path = iter.next();
      if (hasPrefix(path, permittedTopFolderPaths)) {
        continue;
      }

      // add the path to "permittedTopFolderPaths"
      permittedTopFolderPaths.add(path);
    }

    return permittedTopFolderPaths;
  }

  /**
   * The project path is derived from the object path, so callers need pass only the object path.
   */
  protected void checkPermission(String username, Operation op, Path objectPath,
      UserSessionKey sessionKey) throws SfApplicationException {
    ProjectPath prjPath = PathHelper.getProjectPath(objectPath);

    this.checkPermission(username, prjPath, op, objectPath, sessionKey);
  }

  /**
   * Returns nothing, so a denial can only surface as a thrown exception that stops the caller
   * before it does any work.
   */
  protected void checkPermission(String username, ProjectPath prjPath, Operation op,
      Path objectPath, UserSessionKey sessionKey) throws SfApplicationException {

    accessControlService.checkPermission(username, prjPath, op, objectPath, sessionKey);
  }

  /**
   * Built lazily with the injected services; the null arguments are passed through to the
   * FileStorageUtil constructor as given.
   */
  protected FileStorageUtil getFileStorageUtil() {
    if (fileStorageUtil == null) {
      fileStorageUtil = new FileStorageUtil(fileStorageService, null, docService, null, null,
          accessControlService, coreService, RbacPermissionQueryIF.smLogger);
    }
    return fileStorageUtil;
  }

  /**
   * The operation is looked up by the name "view.view" on the target's own object type, so the
   * same method serves any type that defines it.
   */
  protected boolean checkPermissionForView(UserSessionKey sessionKey, String username,
      ObjectKey targetKey) throws InvalidUsernameException {
    ObjectType objectType = targetKey.getObjectType();
    Operation operation = objectType.findOperationByName("view.view");
    return accessControlService.hasPermission(username, operation, targetKey,
        sessionKey);
  }

  /**
   * Each entry holds a "column" name and a Boolean "order", where true means ascending. A null or
   * empty list yields null, meaning no sorting. A missing "order" value fails when it is unboxed.
   */
  protected DataListSorter getDataListSorter(List<Map<String, Object>> columnOrderList,
      List<String> sortingAllowedFields) {
    if (columnOrderList == null || columnOrderList.isEmpty()) {
      return null;
    }
    // Insertion order keeps the request's column order, so the first column listed is the primary
    // sort key. A repeated column keeps its first position but takes the last order given.
    LinkedHashMap<String, DataListSortOrder> columnSortOrderMap = new LinkedHashMap<String, DataListSortOrder>();
    for (Map<String, Object> columnOrder : columnOrderList) {
      String columnName = (String) columnOrder.get("column");
      boolean order = (Boolean) columnOrder.get("order");
      columnSortOrderMap.put(columnName,
          order ? DataListSortOrder.ASCENDING : DataListSortOrder.DESCENDING);
    }
    return getDataListSorter(columnSortOrderMap, sortingAllowedFields);
  }

  /**
   * All disallowed columns are collected before failing, so the error lists every one of them;
   * e.g. sorting on name and size with only name allowed reports "[size]".
   */
  private DataListSorter getDataListSorter(
      LinkedHashMap<String, DataListSortOrder> columnSortOrderMap,
      List<String> sortingAllowedFields) {
    DataListSorter sorter = new DataListSorter();
    LinkedHashSet<String> invalidColumnSet = new LinkedHashSet<String>(
        columnSortOrderMap.keySet());
    invalidColumnSet.removeAll(sortingAllowedFields);
    if (invalidColumnSet.size() > 0) {
      throw new InvalidInputException("sort",
          "Sorting is not allowed for the fields " + invalidColumnSet.toString());
    }

    // Comparators are added in map order, giving the sorter its primary key first and later keys
    // as tie-breakers.
    for (Iterator<Map.Entry<String, DataListSortOrder>> iter = columnSortOrderMap.entrySet()
        .iterator(); iter.hasNext();) {
      Map.Entry<String, DataListSortOrder> entry = iter.next();
      sorter.addComparator(new ColumnComparator(entry.getKey(), entry.getValue()));
    }
    return sorter;
  }

}
