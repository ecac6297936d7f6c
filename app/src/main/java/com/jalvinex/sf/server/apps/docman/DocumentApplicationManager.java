/*
 * Connects document management to the generic application framework by supplying the hooks it
 * calls when a project enables the application, copies or reconciles content between projects,
 * validates, deletes or moves objects, and asks for licences. Most hooks call the document or core
 * service from ServiceUtil and pass an empty UserSessionKey array. Folder copy and reconcile use a
 * CDI-managed DocumentFolderHelperBean that is released after each call, while item and settings
 * copy use a DocumentHelper looked up by JNDI. Several hooks rethrow a PermissionDeniedException
 * from the document service as a not-found exception, so the caller cannot tell a denial from a
 * missing object.
 */
package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.NoSuchVersionedObjectException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.types.DocumentAppFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.DocumentVersionKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.VersionedObject;

import java.util.HashSet;
import java.util.Set;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

public class DocumentApplicationManager extends ApplicationManager {

  public static final String APPLICATION_NAME = "docman";

  private static Logger smLogger = Logger.getLogger(DocumentApplicationManager.class);

  @Override
  public void initialize(ApplicationMetaData applicationData) throws SfApplicationException {

    // Initialize ApplicationData.
    super.initialize(applicationData);

  }

  /**
   * Initializes the document service for the project's root folder; a PermissionDeniedException is
   * only logged as a warning and not rethrown, so the caller gets no signal that enabling failed.
   */
  public void enableApplication(ProjectKey projectId, FolderKey rootFolderId,
      boolean isContentAndStructureTemplate) {
    if (smLogger.isDebugEnabled()) {
      smLogger.debug("DocumentManager: enableApplication()");
    }
    try {
      ServiceUtil.getDocumentService().initialize(projectId, rootFolderId, new UserSessionKey[0]);
      // Reached only when initialize returned without throwing, so a denied initialization leaves
      // the inherited flag unchanged.
      mCopyApplicationLevelFolderToObjectsMap = true;
    } catch (PermissionDeniedException e) {
      smLogger.warn("Encountered an error whicle attempting to enable application", e);
    }
  }

  /**
   * Link app folders with the relative project data.
   * 
   * @param sourceProjectKey
   * @param targetProjectKey
   */
  public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
  throws NoSuchObjectException, RBACPermissionDeniedException {
    // Obtaining the bean through a CDI Instance allows it to be released explicitly with destroy,
    // and the finally block releases it even when the copy throws.
    Instance<DocumentFolderHelperBean> helper = CDI.current().select(DocumentFolderHelperBean.class);
    DocumentFolderHelperBean documentFolderHelperBean = helper.get();
    try {
      documentFolderHelperBean.copyApplicationFolders(sourceProjectKey, targetProjectKey);
    } finally {
      helper.destroy(documentFolderHelperBean);
    }
  }

  public void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
      throws NoSuchObjectException, RBACPermissionDeniedException {

    // Checked exceptions from the JNDI-resolved helper propagate unchanged.
    getDocumentHelper().copyApplicationItems(sourceProjectKey, targetProjectKey);
  }

  public ObjectKey getVersionedObjectKey(VersionedObject versionedObject)
      throws NoSuchVersionedObjectException {
    DocumentService documentService = ServiceUtil.getDocumentService();
    try {
      return documentService.getVersionedObjectKey(versionedObject, new UserSessionKey[0]);
    } catch (PermissionDeniedException e) {
      // A caller without permission gets the same exception as for an object that does not exist.
      throw new NoSuchVersionedObjectException(versionedObject);
    }
  }

  public VersionedObject getVersionedObject(ObjectKey versionedObjectKey)
      throws NoSuchObjectException {
    DocumentService documentService = ServiceUtil.getDocumentService();
    try {
      return documentService.getVersionedObject(versionedObjectKey, new UserSessionKey[0]);
    } catch (PermissionDeniedException e) {
      // The key's GUID is carried in the exception in place of the permission failure.
      throw new NoSuchObjectException(versionedObjectKey.getGuid());
    }
  }

  /**
   * Chooses the check by key type: document versions and reviews are validated by the document
   * service, and any other key falls back to the base class.
   */
  @Override
  public void validateObject(ObjectKey objectKey) throws NoSuchObjectException {
    DocumentService documentService = ServiceUtil.getDocumentService();
    if (objectKey instanceof DocumentVersionKey) {
      try {
        documentService.validateDocumentVersion((DocumentVersionKey) objectKey,
            new UserSessionKey[0]);
      } catch (PermissionDeniedException e) {
        throw new NoSuchObjectException(objectKey.getGuid());
      }
      // After the version passes validation it is also loaded, so a version that validates but
      // cannot be resolved still fails with NoSuchObjectException.
      this.getVersionedObject(objectKey);
    } else if (objectKey instanceof DocumentReviewKey) {
      try {
        documentService.validateDocumentReview((DocumentReviewKey) objectKey, new UserSessionKey[0]);
      } catch (PermissionDeniedException e) {
        throw new NoSuchObjectException(objectKey.getGuid());
      }
    } else {
      super.validateObject(objectKey);
    }
  }

  /**
   * Only a document folder needs preparation before deletion; an application root folder key needs
   * none, and any other key type, including a null key, fails the instanceof checks and throws
   * SfSystemException.
   */
  public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
    CoreService coreService = ServiceUtil.getCoreService();
    FolderKey key = coreService.getFolderKey(folder);
    if (key instanceof DocumentFolderKey){
      ServiceUtil.getDocumentService().prepareForDeleteDocumentFolder(folder, projectDeleteContext);
    } else if (!(key instanceof DocumentAppFolderKey)) {
      throw new SfSystemException();    
    }
  }

  public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
    DocumentService documentService = ServiceUtil.getDocumentService();
    // The item is passed straight to the document service without a type check here.
    documentService.prepareForDeleteDocument(item, projectDeleteContext);
  }

  public void moveApplicationItem(ItemKey itemId, FolderKey destinationFolderId)
      throws SfApplicationException {
    CoreService coreService = ServiceUtil.getCoreService();
    DocumentService documentService = ServiceUtil.getDocumentService();
    // Both keys are first turned into paths through the core service, because moveDocument works
    // on an item path and a folder path.
    documentService.moveDocument(coreService.getItemPath(itemId, new UserSessionKey[0]),
        coreService.getFolderPath(destinationFolderId, new UserSessionKey[0]), new UserSessionKey[0]);
  }

  public Set<LicenseType> getRequiredLicenseSet() {
    // A new set is built on each call, so a caller that modifies the result does not affect later
    // calls.
    Set<LicenseType> requiredLicenseSet = new HashSet<LicenseType>();
    requiredLicenseSet.add(LicenseType.ALM);
    requiredLicenseSet.add(LicenseType.COLLABORATION);
    return requiredLicenseSet;
  }
  

  public void copyApplicationSettings(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
      throws NoSuchObjectException, RBACPermissionDeniedException, ApplicationTemplatingException {
    // NoSuchObjectException and RBACPermissionDeniedException are rethrown unchanged; every other
    // exception, checked or unchecked, is wrapped in ApplicationTemplatingException. These two
    // catches must stay before the catch of Exception, or they would be wrapped as well.
    try {
      getDocumentHelper().copyApplicationSettings(sourceProjectKey, targetProjectKey);

    } catch (NoSuchObjectException e) {
      throw e;
    } catch (RBACPermissionDeniedException e) {
      throw e;
    } catch (FieldValueAlreadyExistsException e) {
      throw new ApplicationTemplatingException(e);
    } catch (InvalidFieldValueException e) {
      throw new ApplicationTemplatingException(e);
    } catch (FieldValueRequiredException e) {
      throw new ApplicationTemplatingException(e);
    } catch (DisabledAndRequiredException e) {
      throw new ApplicationTemplatingException(e);
    } catch (ObjectAlreadyExistsException e) {
      throw new ApplicationTemplatingException(e);
    } catch (InvalidDefaultFieldValueException e) {
      throw new ApplicationTemplatingException(e);
    } catch (FieldValueLengthException e) {
      throw new ApplicationTemplatingException(e);
    } catch (InvalidFlagFieldHierarchyException e) {
      throw new ApplicationTemplatingException(e);
    } catch (Exception e) {
      // Catching Exception also wraps unchecked exceptions raised by the helper lookup or the
      // copy.
      throw new ApplicationTemplatingException(e);
    }
  }

  public void reconcileApplicationData(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
      throws NoSuchObjectException, RBACPermissionDeniedException {
    // Follows the same acquire-and-destroy pattern as copyApplicationFolders, so the bean is
    // released even if reconciliation throws.
    Instance<DocumentFolderHelperBean> helper = CDI.current().select(DocumentFolderHelperBean.class);
    DocumentFolderHelperBean documentFolderHelperBean = helper.get();
    try {
      documentFolderHelperBean.reconcileApplicationData(sourceProjectKey, targetProjectKey);
    } finally {
      helper.destroy(documentFolderHelperBean);
    }
  }
  /**
   * Looks up the DocumentHelper bean through JNDI.
   */
  private DocumentHelper getDocumentHelper() {
    // A lookup failure is rethrown as unchecked SfSystemException, so this never returns null.
    return (DocumentHelper) ServiceUtilRestrictedIF
        .lookupService("java:global/teamforge/document/DocumentHelperBean!com.jalvinex.sf.server.apps.docman.DocumentHelper");
  }



}
