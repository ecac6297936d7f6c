package com.galroto.ctf.document.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.LicenseInterceptor;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.document.service.DocumentServiceRemote;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.util.NoSuchVersionedObjectException;
import com.jalvinex.sf.server.apps.docman.DocumentDetailListArrangedQuery;
import com.jalvinex.sf.server.apps.docman.DocumentDetailListQuery;
import com.jalvinex.sf.server.apps.docman.DocumentEventHandler;
import com.jalvinex.sf.server.apps.docman.DocumentFolderEventHandler;
import com.jalvinex.sf.server.apps.docman.DocumentFolderHelperBean;
import com.jalvinex.sf.server.apps.docman.DocumentHelper;
import com.jalvinex.sf.server.apps.docman.DocumentListQuery;
import com.jalvinex.sf.server.apps.docman.DocumentReviewHelperBean;
import com.jalvinex.sf.server.relationships.GenericRelationship;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.docman.CannotDeleteDocumentVersionException;
import com.jalvinex.sf.server.services.docman.CannotDeleteFieldException;
import com.jalvinex.sf.server.services.docman.CannotDisableFieldException;
import com.jalvinex.sf.server.services.docman.CreatedReviewList;
import com.jalvinex.sf.server.services.docman.DependencyViolationException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentDetailArrangedList;
import com.jalvinex.sf.server.services.docman.DocumentDetailArrangedRow;
import com.jalvinex.sf.server.services.docman.DocumentDetailList;
import com.jalvinex.sf.server.services.docman.DocumentDetailRow;
import com.jalvinex.sf.server.services.docman.DocumentFieldRequiredException;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.docman.DocumentListFilter;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewList;
import com.jalvinex.sf.server.services.docman.DocumentReviewRow;
import com.jalvinex.sf.server.services.docman.DocumentUserEventListener;
import com.jalvinex.sf.server.services.docman.FieldValueInUseException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentAssociationException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentAssociationStatusException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentContentException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentStatusException;
import com.jalvinex.sf.server.services.docman.InvalidDueDateException;
import com.jalvinex.sf.server.services.docman.InvalidOptionalReviewerException;
import com.jalvinex.sf.server.services.docman.OutstandingReviewList;
import com.jalvinex.sf.server.services.docman.ReviewResponseList;
import com.jalvinex.sf.server.services.docman.ReviewerRequiredException;
import com.jalvinex.sf.server.services.event2.IfChangedFilter;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelper;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.services.field.NoMoreFlexFieldsAvailableException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipRow;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.DocumentVersionKey;
import com.jalvinex.sf.server.types.DocumentVersionType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.MessagingTemplateKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;
import com.jalvinex.sf.server.types.VersionedObject;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * This is the implementation class for Document Service.
 */
@Profiled
@Singleton
@Local(DocumentService.class)
@Remote(DocumentServiceRemote.class)
@Interceptors({SessionInterceptor.class,LicenseInterceptor.class})
@DependsOn(value={"events-impl.jar#EventServiceImpl",
		"events-impl.jar#Event2ServiceImpl", "core.jar#MessagingServiceImpl",
		"core.jar#MonitoringServiceImpl"})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class DocumentServiceImpl extends Service implements DocumentService {

	
	// This is null until start runs. stop passes it to removeEventListener as it is, and any
	// exception there is logged.
	private DocumentUserEventListener mUserEventListener = null;
	
	@Inject
	private Logger smLogger;
	
	@EJB
	private DocumentHelper mDocumentHelper;
	
	@Inject
	private DocumentFolderHelperBean mDocumentFolderHelper;
	
	@Inject
	private DocumentReviewHelperBean mDocumentReviewHelper;
	
	@EJB
	private CoreService coreService;
	
	@EJB
	private MessagingService messagingService;
	
	@EJB
	private MonitoringService monitoringService;
	
	@Inject
	private ConfigurationHelperBean configurationHelperBean;
	
	@EJB
	private TrackerService trackerService;
	
	@EJB
	private AuthenticationService authenticationService;
	
	@EJB
	private AccessControlService accessControlService;
	
	@EJB
	private EventService eventService;
	
	@EJB
	private Event2Service event2Service;
	
	@EJB
	private RelationshipService relationshipService;


	// The container already runs start through @PostConstruct. Each extra call registers a fresh
	// user-event listener and fresh event2 handlers, and mUserEventListener keeps only the latest,
	// so stop removes only that one.
	public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
		start();
	}
	
	// start uses the event, messaging and monitoring services, which relies on the singletons
	// named in @DependsOn being started first.
	@PostConstruct
	private void start(){
		if(smLogger.isDebugEnabled())smLogger.debug("Starting Document Service...");
		// The system-user transaction is cleared in the finally block only when this call reported
		// creating a new one, so an outer context survives. The event2 registrations after the
		// finally run with the context already cleared.
		boolean isNewTransactionContext = TransactionUtil
				.createSystemUserTransaction();

		// Create the Event listener that listens to user delete events
		mUserEventListener = new DocumentUserEventListener();
		// The listener's own filter decides which events arrive. The instance is kept in
		// mUserEventListener so stop can remove the same object.
		eventService.registerEventListener(mUserEventListener,
				mUserEventListener.getEventFilter());

		// A missing or disabled messaging template is logged and swallowed so the service still
		// starts. The monitoring links are then absent. Any other exception propagates out of
		// start.
		try {
            // Get the monitoring template for Document update and create monitoring
            // template links to the document common events
            MessagingTemplateDO template =
                messagingService.getMessagingTemplateData("document_monitoring_template",
                        new UserSessionKey[0]);
            // The "move" and "update" operations on the document item type share one monitoring
            // template.
            monitoringService.createMonitoringTemplateLink((MessagingTemplateKey) template.getId(), "move",
                "object.item." + DocumentType.getType().getObjectTypeName(), new UserSessionKey[0]);
            monitoringService.createMonitoringTemplateLink((MessagingTemplateKey) template.getId(), "update",
                "object.item." + DocumentType.getType().getObjectTypeName(), new UserSessionKey[0]);
            // Get the monitoring template for document mass update and create monitoring
            // template for UPDATE operation.
            MessagingTemplateDO massUpdateTemplate =
            	messagingService.getMessagingTemplateData(
            			"document_versions_delete", new UserSessionKey[0]);
            // This link is created only after the first template lookup and both links above have
            // succeeded. If document_monitoring_template is missing, the NoSuchObjectException
            // also skips this versions-delete link.
            monitoringService.createMonitoringTemplateLink(
                (MessagingTemplateKey) massUpdateTemplate.getId(), "Update",
	        	"DocumentVersionEvent", new UserSessionKey[0]);
                
        } catch (TemplateDisabledException e) {
	        smLogger.error("Exception while starting Document Service..", e);
        } catch (NoSuchObjectException e) {
        	smLogger.error("Exception while starting Document Service..", e);
        } finally {
			if (isNewTransactionContext) {
				TransactionUtil.clearTransactionContext();
			}
		}
		
       
        //Register DocumentEventHandler with event handler framework
		event2Service.registerSynchronousEventListener(new DocumentEventHandler(), 1000, new IfChangedFilter(),
				new String[] {
						"object.item.Document.update",
						"object.item.Document.create" });
		//Register DocumentFolderEventHandler with event handler framework
		event2Service.registerSynchronousEventListener(new DocumentFolderEventHandler(), 1000, new IfChangedFilter(),
				new String[] {
					"object.folder.DocumentFolder.update",
					"object.folder.DocumentFolder.create" });
		if(smLogger.isDebugEnabled())smLogger.debug("Started Document Service.");
	}

	// This method is excluded from the session and license interceptors, so status answers without
	// a session or license.
	@ExcludeClassInterceptors
	public String status(ServiceMetaData serviceInfo)
			throws SfApplicationException {
		return "Document Manager service is working normally.";
	}

	public void stop(ServiceMetaData serviceInfo) throws SfApplicationException {
		stop();
	}
	
	@PreDestroy
	private void stop(){
		// Failures here are logged at info and not rethrown, so shutdown proceeds.
		try {
			eventService.removeEventListener(mUserEventListener);
		} catch (Exception e) {
			smLogger.info("Exception while stopping document service..",e);
		}
	}

	
	
	/**
	 * Deletes a document folder which is identified by the folder path. All
	 * documents which fall underneath this folder, as well as any subfolders
	 * and their documents will also be deleted.
	 * 
	 * @param folderPath
	 *            is the path of the document folder to delete.
	 * @throws RBACPermissionDeniedException
	 *             if the user does not have permission to delete this
	 *             folder.
	 * @throws PermissionDeniedException
	 *             if the user does not have permission to perform this action.
	 */

	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void deleteDocumentFolder(FolderPath folderPath,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException, PermissionDeniedException {
		// Both the folder delete and the document delete permission are required, since deleting
		// the folder also deletes the documents and subfolders under it. Both checks run before
		// the key lookup.
		accessControlService.checkPermissionOnPath(folderPath,
				DocumentFolderType.CATEGORY_DELETE.DELETE);
		accessControlService.checkPermissionOnPath(folderPath,
				DocumentType.CATEGORY_DELETE.DELETE);
		FolderKey folderId = coreService.getFolderKey(folderPath,
				new UserSessionKey[0]);
		try {
			// The key was resolved just above, so a missing folder here is treated as a system
			// failure rather than a checked error.
			coreService.deleteFolder(folderId);
		} catch (NoSuchObjectException e) {
			// This really should not cause NoSuchObjectException, if it does
			// there should be a system error reported.
			throw new SfSystemException(e);
		}
	}

	/**
	 * Moves a document folder and any documents or subfolders below it to a new
	 * parent folder.
	 * 
	 * @param folderPath
	 *            is the full path to the folder to be moved
	 * @param destinationFolderPath
	 *            is the path to the folder that should be the parent of the moved folder
	 *            after the move is complete
	 * @throws RBACPermissionDeniedException
	 *             if the user does not have permission to move this
	 *             folder.
	 * @throws PermissionDeniedException
	 *             if the user does not have permission to perform this action.
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void moveDocumentFolder(FolderPath folderPath, FolderPath destinationFolderPath, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, PermissionDeniedException {
		getDocumentFolderHelper().moveDocumentFolder(folderPath,
				destinationFolderPath);
	}
	/**
	 * This method creates a document and adds it to a specified folder.
	 * 
	 * @param folder
	 *            The parent document folder for this document that is specified
	 *            by its URI.
	 * @param title
	 *            The title of this document
	 * @param description
	 *            A description of the document.
	 * @param versionComment
	 *            A comment describing this version of the document. For example
	 *            "Document finalized." This comment will be stored in the
	 *            version history.
	 * @param locale
	 *            Locale of the client that creates the document.
	 * @param mimeType
	 *            The mimetype of the document. For example "text/html"
	 * @param fileName
	 *            The file name of the document contents.
	 * @param fileKey
	 *            Used to retrieve file contents. fileKey is a reference which
	 *            points to the document contents.
	 * @param fileSize
	 *            The file size in bytes of the document.
	 * @param fileUrl
	 *            the url of the document.
	 * @param status
	 *            Document status (i.e. Final, Draft, etc.).
	 * @param createLocked
	 *            Whether to lock the document after creation or not.
	 * @param tagIds 
	 * 			  A set of tag name id's
	 * @return This method will return a DocumentDO object that represents the
	 *         document created by this method.
	 * @throws InvalidDocumentContentException
	 *             Thrown when the file specified is not a valid file.
	 * @throws InvalidDocumentAssociationException
	 *             Thrown if the document association is not valid.
	 * @throws InvalidTagException Thrown when the tag name id is not correct
	 * @throws PermissionDeniedException
	 *             Thrown if the document could not be created due to a
	 *             permissions error.
	 */

	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDO createDocument(FolderPath folder, String title,
			String description, String versionComment, Locale locale,
			String mimeType, String fileName, GuidKey fileKey, long fileSize,
			String fileUrl, String status, boolean createLocked, Set<String> tagIds,
			UserSessionKey... sessionKey)
			throws InvalidDocumentContentException,
			InvalidDocumentAssociationException,
			InvalidDocumentAssociationStatusException,
			PermissionDeniedException, InvalidTagException {
		// The two nulls are the association key and description, so no association is created.
		// validateDocumentAssociation still runs, so when the configuration requires an
		// association on document create, this overload always fails with
		// InvalidDocumentAssociationException.
		return createDocumentWithAssociation(folder, title, description,
				versionComment, locale, mimeType, fileName, fileKey, fileSize,
				fileUrl, status, createLocked, null, null, tagIds);
	}
	
	/**
	 * This method creates a document and adds it to a specified folder.
	 * 
	 * @param folder
	 *            The parent document folder for this document that is specified
	 *            by its URI.
	 * @param title
	 *            The title of this document
	 * @param description
	 *            A description of the document.
	 * @param versionComment
	 *            A comment describing this version of the document. For example
	 *            "Document finalized." This comment will be stored in the
	 *            version history.
	 * @param locale
	 *            Locale of the client that creates the document.
	 * @param mimeType
	 *            The mimetype of the document. For example "text/html"
	 * @param fileName
	 *            The file name of the document contents.
	 * @param fileKey
	 *            Used to retrieve file contents. fileKey is a reference which
	 *            points to the document contents.
	 * @param fileSize
	 *            The file size in bytes of the document.
	 * @param fileUrl
	 *            the url of the document.
	 * @param status
	 *            Document status (i.e. Final, Draft, etc.).
	 * @param createLocked
	 *            Whether to lock the document after creation or not.
	 * @param isDownloadRestricted
	 *            Whether to restric the document download or not.
	 * @param allowForceUnlock
	 *            Whether to force unlock of document or not.
	 * @param tagIds 
	 * 			  A set of tag name id's
	 * @return The new document.
	 * @throws InvalidDocumentContentException
	 *             Thrown when the file specified is not a valid file.
	 * @throws InvalidDocumentAssociationException
	 *             Thrown if the document association is not valid.
	 * @throws InvalidTagException Thrown when the tag name id is not correct
	 * @throws PermissionDeniedException
	 *             Thrown if the document could not be created due to a
	 *             permissions error.
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDO createDocument(FolderPath folder, String title,
			String description, String versionComment, Locale locale,
			String mimeType, String fileName, GuidKey fileKey, long fileSize,
			String fileUrl, String status, boolean createLocked, boolean isDownloadRestricted,
			boolean allowForceUnlock, Set<String> tagIds, UserSessionKey... sessionKey)
			throws InvalidDocumentContentException,
			InvalidDocumentAssociationException,
			InvalidDocumentAssociationStatusException,
			PermissionDeniedException, InvalidTagException {
		// The nulls are the association key and description. As in the shorter overload, a
		// configuration that requires an association on create makes this call always fail.
		return createDocumentWithAssociation(folder, title, description,
				versionComment, locale, mimeType, fileName, fileKey, fileSize,
				fileUrl, status, createLocked, isDownloadRestricted, allowForceUnlock,
				null, null, tagIds);
	}
	
	/**
	 * This method creates a document and adds it to a specified folder.
	 * 
	 * @param folder
	 *            The parent document folder for this document that is specified
	 *            by its URI.
	 * @param title
	 *            The title of this document
	 * @param description
	 *            A description of the document.
	 * @param versionComment
	 *            A comment describing this version of the document. For example
	 *            "Document finalized." This comment will be stored in the
	 *            version history.
	 * @param locale
	 *            Locale of the client that creates the document.
	 * @param mimeType
	 *            The mimetype of the document. For example "text/html"
	 * @param fileName
	 *            The file name of the document contents.
	 * @param fileKey
	 *            Used to retrieve file contents. fileKey is a reference which
	 *            points to the document contents.
	 * @param fileSize
	 *            The file size in bytes of the document.
	 * @param fileUrl
	 *            the url of the document.
	 * @param status
	 *            Document status (i.e. Final, Draft, etc.).
	 * @param createLocked
	 *            Whether to lock the document after creation or not.
	 * @param isDownloadRestricted
	 *            Whether to restric the document download or not.
	 * @param allowForceUnlock
	 *            Whether to force unlock of document or not.
	 * @param flexFields
	 *            Map of Flex Fields for this document.
	 * @param fields
	 *            Array of Fields for this document.
	 * @param tagIds 
	 * 			  A set of tag name id's
	 * @return The new document.
	 * @throws InvalidDocumentContentException
	 *             Thrown when the file specified is not a valid file.
	 * @throws InvalidDocumentAssociationException
	 *             Thrown if the document association is not valid.
	 * @throws InvalidTagException Thrown when the tag name id is not correct
	 * @throws PermissionDeniedException
	 *             Thrown if the document could not be created due to a
	 *             permissions error.
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDO createDocument(FolderPath folder, String title,
			String description, String versionComment, Locale locale,
			String mimeType, String fileName, GuidKey fileKey, long fileSize,
			String fileUrl, String status, boolean createLocked,
			boolean isDownloadRestricted, boolean allowForceUnlock,
			ValueMap flexFields,
			FieldDO[] fields, Set<String> tagIds, UserSessionKey... sessionKey)
			throws NoSuchObjectException,
			FieldException, FieldValueLengthException,
			InvalidFieldValueException, 
			InvalidDocumentContentException, TransitionViolationException,
			InvalidDocumentAssociationException, InvalidDocumentAssociationStatusException,
			PermissionDeniedException, DocumentFieldRequiredException,
			InvalidTagException {
		// The three nulls are associationKey, associationDescription and sourceDocumentPath. The
		// same required-association rule applies, so this overload always fails when the
		// configuration demands an association.
		return createDocumentWithAssociation(folder, title, description,
				versionComment, locale, mimeType, fileName, fileKey, fileSize,
				fileUrl, status, createLocked, isDownloadRestricted,
				allowForceUnlock, flexFields, fields, null, null, null, tagIds);
	}


	/**
	 * This method creates a document and adds it to a specified folder.
	 * 
	 * @param folder
	 *            The parent document folder for this document that is specified
	 *            by its URI.
	 * @param title
	 *            The title of this document
	 * @param description
	 *            A description of the document.
	 * @param versionComment
	 *            A comment describing this version of the document. For example
	 *            "Document finalized." This comment will be stored in the
	 *            version history.
	 * @param locale
	 *            Locale of the client that creates the document.
	 * @param mimeType
	 *            The mimetype of the document. For example "text/html"
	 * @param fileName
	 *            The file name of the document contents.
	 * @param fileKey
	 *            Used to retrieve file contents. fileKey is a reference which
	 *            points to the document contents.
	 * @param fileSize
	 *            The file size in bytes of the document.
	 * @param fileUrl
	 *            the url of the document.
	 * @param status
	 *            Document status (i.e. Final, Draft, etc.).
	 * @param createLocked
	 *            Whether to lock the document after creation or not.
	 * @param isDownloadRestricted
	 *            Whether to restric the document download or not.
	 * @param allowForceUnlock
	 *            Whether to force unlock of document or not.
	 * @param flexFields
	 *            Map of Flex Fields for this document.
	 * @param fields
	 *            Array of Fields for this document.
	 * @param associationKey
	 *            Key of the tracker artifact to be associated with this
	 *            document.
	 * @param associationDescription
	 *            Description of the association (relationship) to be created.
	 * @param sourceDocumentPath
	 *            Path of the source document whose association should be
	 *            copied.
	 * @param tagIds 
	 * 			  A set of tag name id's
	 * @return This method will return a DocumentDO object that represents the
	 *         document created by this method.
	 * @throws InvalidDocumentContentException
	 *             Thrown when the file specified is not a valid file.
	 * @throws InvalidDocumentAssociationException
	 *             Thrown if the document association is not valid.
	 * @throws InvalidTagException Thrown when the tag name id is not correct
	 * @throws PermissionDeniedException
	 *             Thrown if the document could not be created due to a
	 *             permissions error.
	 * @throws NoSuchObjectException
	 *             Returned when folder can 't be found.
	 * @throws FieldException 
	 * @throws FieldValueLengthException
	 * @throws TransitionViolationException 
	 */


	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDO createDocumentWithAssociation(FolderPath folder,
			String title, String description, String versionComment,
			Locale locale, String mimeType, String fileName, GuidKey fileKey,
			long fileSize, String fileUrl, String status,
			boolean createLocked, boolean isDownloadRestricted,
			boolean allowForceUnlock, 
			ValueMap flexFields,
			FieldDO[] fields, 
			ObjectKey associationKey,
			String associationDescription, ItemPath sourceDocumentPath,
			Set<String> tagIds, UserSessionKey... sessionKey)
			throws InvalidDocumentContentException,
			InvalidDocumentAssociationException,
			InvalidDocumentAssociationStatusException,
			NoSuchObjectException,FieldException, 
			FieldValueLengthException, 
			InvalidFieldValueException, 			
			TransitionViolationException, 
			DocumentFieldRequiredException,
			InvalidTagException, PermissionDeniedException {

		// The document type is not supported for project group
		if (folder.getProjectPath().isProjectGroup()) {
			throw new SfSystemException(
					"Document creation not supported for project group"
							+ folder);
		}
		DocumentDO document = null;
		// Validation runs before the helper creates anything, so a rejected association leaves no
		// document behind. A failure in createOrUpdateRelationship below is raised as
		// InvalidDocumentAssociationException only after the helper call has returned the new
		// document.
		validateDocumentAssociation(associationKey, associationDescription);

		document = getDocumentHelper().createDocument(folder, title,
				description, versionComment, locale, mimeType, fileName,
				fileKey, fileSize, fileUrl, status, createLocked,
				isDownloadRestricted, allowForceUnlock, flexFields, fields,
				sourceDocumentPath, tagIds);
		
		// Create a relationship/association when specified
		if (associationKey != null) {
			// On create the description is stored as given, even when empty. Only the update path
			// falls back to an existing comment.
			createOrUpdateRelationship(associationKey, associationDescription,
					document, true);
		}
		return document;
	}


	/**
	 * This method creates a document and adds it to a specified document
	 * folder.
	 * 
	 * @param folder
	 *            The parent document folder for this document that is specified
	 *            by its URI.
	 * @param title
	 *            The title of this document
	 * @param description
	 *            A description of the document.
	 * @param versionComment
	 *            A comment describing this version of the document. For example
	 *            "Document finalized." This comment will be stored in the
	 *            version history.
	 * @param locale
	 *            Locale of the client that creates the document.
	 * @param mimeType
	 *            The mimetype of the document. For example "text/html"
	 * @param fileName
	 *            The file name of the document contents.
	 * @param fileKey
	 *            Used to retrieve file contents. fileKey is a reference which
	 *            points to the document contents.
	 * @param fileSize
	 *            The file size in bytes of the document.
	 * @param fileUrl
	 *            the url of the document.
	 * @param status
	 *            Document status (i.e. Final, Draft, etc.).
	 * @param createLocked
	 *            Whether to lock the document after creation or not.
	 * @param associationKey
	 *            Key of the tracker artifact to be associated with this
	 *            document.
	 * @param associationDescription
	 *            Description of the association (relationship) to be created.
	 * @param tagIds 
	 * 			  A set of tag name id's
	 * @return This method will return a DocumentDO object that represents the
	 *         document created by this method.
	 * @throws InvalidDocumentContentException
	 *             Thrown when the file specified is not a valid file.
	 * @throws InvalidDocumentAssociationException
	 *             Thrown if the document association is not valid.
	 * @throws InvalidTagException Thrown when the tag name id is not correct
	 * @throws PermissionDeniedException
	 *             Thrown if the document could not be created due to a
	 *             permissions error.
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDO createDocumentWithAssociation(FolderPath folder,
			String title, String description, String versionComment,
			Locale locale, String mimeType, String fileName, GuidKey fileKey,
			long fileSize, String fileUrl, String status,
			boolean createLocked, ObjectKey associationKey,
			String associationDescription, Set<String> tagIds, UserSessionKey... sessionKey)
			throws InvalidDocumentContentException,
			InvalidDocumentAssociationException,
			InvalidDocumentAssociationStatusException,
			PermissionDeniedException, InvalidTagException {

		// The document folder type is not supported for project groups.
		if (folder.getProjectPath().isProjectGroup()) {
			// This rejects project groups before any validation. The error is unchecked, not one
			// of the declared exceptions.
			throw new SfSystemException(
					"Document folder creation not supported for project group"
							+ folder);
		}
		DocumentDO document = null;
		validateDocumentAssociation(associationKey, associationDescription);
		// This overload cannot set download restriction or force unlock; the document is always
		// created with both false.
		document = getDocumentHelper().createDocument(folder, title,
				description, versionComment, locale, mimeType, fileName,
				fileKey, fileSize, fileUrl, status, createLocked, false, false, tagIds);
		if (associationKey != null) {
			createOrUpdateRelationship(associationKey, associationDescription,
					document, true);
		}
		return document;
	}

	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDO createDocumentWithAssociation(FolderPath folder,
			String title, String description, String versionComment,
			Locale locale, String mimeType, String fileName, GuidKey fileKey,
			long fileSize, String fileUrl, String status,
			boolean createLocked, boolean isDownloadRestricted,
			boolean allowForceUnlock, ObjectKey associationKey,
			String associationDescription, Set<String> tagIds, UserSessionKey... sessionKey)
			throws InvalidDocumentContentException,
			InvalidDocumentAssociationException,
			InvalidDocumentAssociationStatusException,
			PermissionDeniedException, InvalidTagException {

		// The document folder type is not supported for project groups.
		if (folder.getProjectPath().isProjectGroup()) {
			// The same project group rule and ordering apply as in the other association
			// overloads.
			throw new SfSystemException(
					"Document folder creation not supported for project group"
							+ folder);
		}
		DocumentDO document = null;
		validateDocumentAssociation(associationKey, associationDescription);
		document = getDocumentHelper().createDocument(folder, title,
				description, versionComment, locale, mimeType, fileName,
				fileKey, fileSize, fileUrl, status, createLocked,
				isDownloadRestricted, allowForceUnlock, tagIds);
		if (associationKey != null) {
			createOrUpdateRelationship(associationKey, associationDescription,
					document, true);
		}
		return document;
	}
	
	/**
	 * Returns a DocumentDO object which contains the most up to date information
	 * about the document specified by documentPath.
	 * 
	 * @param documentPath
	 *           Is the full path of the document including full path of the
	 *           project and the full path of the folder and name of the document
	 *           such as: /scheduler.alm/Documents/plan.doc
	 * @return A DocumentDO object which contains the information for the
	 *         document specified by documentPath.
	 * @throws PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDO getDocumentData(ItemPath documentPath,
	        UserSessionKey... sessionKey) throws PermissionDeniedException {
		return getDocumentHelper().getDocumentData(documentPath);
	}
	
	
	/**
	 * Fetches the data about a document.
	 * 
	 * @param documentPath The path to the document.
	 * @param version The version of the document to be retrieved.
	 * @param sessionKey the current session key.
	 * @return Data about the document.
	 * @throws NoSuchVersionedObjectException thrown if the requested version does not exist.
	 * @throws PermissionDeniedException
	 */
	@Override
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDO getDocumentData(ItemPath documentPath, int version, UserSessionKey... sessionKey) throws NoSuchVersionedObjectException, PermissionDeniedException{
		return getDocumentHelper().getDocumentData(documentPath, version);
	}

	@Override
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDO getDocumentData(DocumentVersionKey versionKey, boolean checkForALM, UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException {
		// checkForALM controls only the helper's license check. The method still carries the
		// @RequiredLicenseTypes annotation.
		return getDocumentHelper(checkForALM).getDocumentData(versionKey);
	}
	
	
	/**
	 * Fetches data about a document using a DocumentVersionKey value object.
	 * 
	 * @param versionKey the key referencing the version to fetch.
	 * @param sessionKey the current session key.
	 * @return Data about the document version.
	 * @throws NoSuchObjectException thrown if the document does not exist.
	 * @throws PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDO getDocumentData(DocumentVersionKey versionKey, UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException{
		// This overload defaults to checking the user license.
		return getDocumentData(versionKey, true);
	}

	
	/**
	 * This method updates the document with changes from the
	 * DocumentDO sent from the client.
	 * 
	 * @param documentData
	 *           document data
	 * @throws VersionMismatchException
	 *            thrown if the document data is older than the current document
	 *            data
	 * @throws NoSuchObjectException
	 * @throws InvalidUsernameException
	 *            Thrown when user name 's wrong
	 * @throws FieldValueLengthException
	 * @throws InvalidDocumentContentException
	 * @throws TransitionViolationException
	 * @throws PermissionDeniedException
	 * @throws DocumentFieldRequiredException
	 * @throws InvalidTagException
	 */

	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void setDocumentData(DocumentDO documentData,
			UserSessionKey... sessionKey) throws VersionMismatchException,
			NoSuchObjectException, InvalidUsernameException,
			FieldValueLengthException,
			InvalidDocumentContentException,
			InvalidDocumentAssociationException,
			InvalidDocumentAssociationStatusException, PermissionDeniedException, FieldException, InvalidFieldValueException, TransitionViolationException, DocumentFieldRequiredException, InvalidTagException {
		setDocumentDataWithAssociation(documentData, null, null);
	}
	
	/**
	 * This method updates the document with changes from the
	 * DocumentDO sent from the client.
	 * 
	 * @param documentData documentDO from the client.
	 * @param associationKey Key of the tracker artifact to be associated with
	 *            this document.
	 * @param associationDescriptionPrefix
	 *            Description of the association (relationship) to be created.
	 *            If empty, the existing description is kept.
	 * @param sessionKey the current session key. 
	 * @throws InvalidTagException 
	 */

	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void setDocumentDataWithAssociation(DocumentDO documentData,
			ObjectKey associationKey, String associationDescriptionPrefix,
			UserSessionKey... sessionKey) throws VersionMismatchException,
			NoSuchObjectException, InvalidUsernameException,
			FieldValueLengthException,
			InvalidDocumentContentException,
			InvalidDocumentAssociationException,
			InvalidDocumentAssociationStatusException, PermissionDeniedException, FieldException, InvalidFieldValueException, TransitionViolationException, DocumentFieldRequiredException, InvalidTagException {
		
		// On update the association rules are checked only when a key is given. The configuration
		// flag that demands an association is therefore not enforced here when associationKey is
		// null.
		if (associationKey != null) {
			validateDocumentAssociation(associationKey,
					associationDescriptionPrefix);
		}
		getDocumentHelper().setDocumentData(documentData);
		// The document is reloaded by path after the update so the relationship is written against
		// the stored document. This goes through getDocumentData, which checks the user license
		// again.
		DocumentDO updatedDocument = getDocumentData(documentData.getPath());
		if (associationKey != null) {
			createOrUpdateRelationship(associationKey,
					associationDescriptionPrefix, updatedDocument, false);
		}
	}
	
	
	/**
	 * This method updates the document folder with changes from the
	 * DocumentFolderDO object sent from the client.
	 * 
	 * @param documentFolderData
	 *           document folder data
	 * @throws VersionMismatchException
	 *            thrown if the document folder data is older than the current
	 *           document folder data
	 * @throws NoSuchObjectException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void setDocumentFolderData(
			DocumentFolderDO documentFolderData,
			UserSessionKey... sessionKey) throws VersionMismatchException,
			NoSuchObjectException, PermissionDeniedException {
		getDocumentFolderHelper().setDocumentFolderData(documentFolderData);
	}


	/**
	 * Returns a list of documents within a given folder.
	 * 
	 * @param folderPath
	 *           The full path to the folder that contains the documents.
	 * @param filter
	 *           Use this filter to choose which documents should be returned.
	 * @return A list of documents.
	 * @throws RBACPermissionDeniedException
	 * @throws SearchQuerySyntaxException
	 * @throws PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentList listDocuments(FolderPath folderPath, Filter filter, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		// This lists the given folder only, with current versions only, matching the positional
		// meaning shown in the ProjectPath overload.
		return DocumentListQuery.executeQuery(folderPath, false, true, filter);
	}

	/**
	 * List documents that are contained in the given projectPath. The list can be filtered
	 * and recursive. It can also only list current versions, or all versions.
	 * 
	 * @param projectPath The path to the project.
	 * @param filter Used to filter the returned list.
	 * @param recursive true if all subfolders should also be searched.
	 * @param currentVersionsOnly true if only current versions of documents
	 *        should be returned.
	 * @param sessionKey
	 * @return A list of documents.
	 * @throws RBACPermissionDeniedException
	 * @throws SearchQuerySyntaxException
	 * @throws PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentList listDocuments(ProjectPath projectPath, Filter filter, boolean recursive, boolean currentVersionsOnly,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		// The positional order is recursive, then currentVersionsOnly.
		return DocumentListQuery.executeQuery(projectPath, recursive, currentVersionsOnly, filter);
	}


	/**
	 * List all of the versions of a document.
	 * 
	 * @param itemPath Full path the document (including project and folders) 
	 * @param filter Used to filter the returned list.
	 * @return the list.
	 * @throws RBACPermissionDeniedException
	 * @throws SearchQuerySyntaxException
	 * @throws PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentList listDocumentVersions(ItemPath itemPath, Filter filter,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException, PermissionDeniedException {
		// This passes true where the other overload passes includeDeletedVersions, so this form
		// always includes deleted versions.
		return DocumentListQuery.executeQuery(itemPath, filter, false, true);
	}
	
	/**
	 * List all of the versions of a document.
	 * 
	 * @param itemPath Full path the document (including project and folders) 
	 * @param filter Used to filter the returned list.
	 * @param includeDeletedVersions Flag indicating whether deleted versions will
	 * be included in the list or not.
	 * @return the list.
	 * @throws RBACPermissionDeniedException
	 * @throws SearchQuerySyntaxException
	 * @throws PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentList listDocumentVersions(ItemPath itemPath, Filter filter, boolean includeDeletedVersions,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException, PermissionDeniedException {
		// Only the last flag differs from the two-argument form.
		return DocumentListQuery.executeQuery(itemPath, filter, false, includeDeletedVersions);
	}

	/**
	 * Searches for documents within a given document folder.
	 * 
	 * @param folderPath is the path to the document folder to search
	 *           with the format /&lt;_projectId&gt;/&lt;_folderPath&gt;.
	 * @param currentVersionsOnly if true, only the most recent version
	 *           of a document will be returned.
	 * @param filterSet is a filter or combination of filters used to pare down
	 *           the number of documents returned.
	 * @throws RBACPermissionDeniedException
	 * @throws SearchQuerySyntaxException
	 * @throws PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentList searchDocuments(FolderPath folderPath,
			boolean currentVersionsOnly, Filter filterSet, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {

		// All of this involves RBAC, so first set the RBAC parameters on
		// the filter
		if (filterSet instanceof FilterCombiner) {
			// This builds the root folder of this project's document application and is used only
			// for the comparison below.
			FolderPath documentRootFolderPath = new FolderPath(
					DocManApplication.getApplicationFolder(folderPath
							.getProjectPath()), "root");
			((FilterCombiner) filterSet).setRBACParameters(folderPath,
					folderPath.getProjectPath(), DocumentType.CATEGORY_VIEW.VIEW,
					DocumentListFilter.FOLDER_PATH_STRING,
					DocumentListFilter.PROJECT_PATH_STRING, folderPath
							.equals(documentRootFolderPath), true);
		}

		return getDocumentFolderHelper().searchDocuments(folderPath,
				currentVersionsOnly, filterSet);
	}

	/**
	 * Searches for documents within a given document folder. This method is
	 * different than the regular search method because it returns a more
	 * detailed document list than just the document IDs.
	 * 
	 * @param folderPath is the path to the document folder to search
	 *           with the format /&lt;_projectId&gt;/&lt;_folderPath&gt;.
	 * @param currentVersionsOnly if true, only the most recent version
	 *           of a document will be returned.
	 * @param filterSet is a filter or combination of filters used to pare down
	 *           the number of documents returned.
	 * @param selectedColumns list of columns to be selected.
	 * @throws RBACPermissionDeniedException
	 * @throws SearchQuerySyntaxException
	 * @throws PermissionDeniedException

	 * @return A DocumentList object encapsulating the documents that were
	 *         returned by this search.
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentList searchDocumentsDetailed(FolderPath folderPath, 
			boolean currentVersionsOnly, Filter filterSet, Collection selectedColumns, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {

		// All of this involves RBAC, so first set the RBAC parameters on
		// the filter
		if (filterSet instanceof FilterCombiner) {
			// The RBAC parameters are set the same way as in searchDocuments, for the same reason.
			FolderPath documentRootFolderPath = new FolderPath(
					DocManApplication.getApplicationFolder(folderPath
							.getProjectPath()), "root");
			((FilterCombiner) filterSet).setRBACParameters(folderPath,
					folderPath.getProjectPath(), DocumentType.CATEGORY_VIEW.VIEW,
					DocumentListFilter.FOLDER_PATH_STRING,
					DocumentListFilter.PROJECT_PATH_STRING, folderPath
							.equals(documentRootFolderPath), true);
		}
		return getDocumentFolderHelper().searchDocumentsDetailed(
				folderPath, currentVersionsOnly, filterSet, selectedColumns);
	}
	

    @RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
    public DocumentList searchDocumentsDetailed(FolderPath folderPath, boolean currentVersionsOnly, Filter filterSet, Collection selectedColumns, boolean includeTags, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
    	
        // Tags are added after the search, to the same list object that is returned.
        DocumentList docList = searchDocumentsDetailed(folderPath, currentVersionsOnly, filterSet,selectedColumns);
        if (includeTags) {
        	getDocumentHelper().addTagDetails(folderPath.getProjectPath(), docList, sessionKey);
        }
        return docList;
   }

	
	
	/**
	 * Deletes a document, closing its open reviews first.
	 * 
	 * @param documentPath full path to the document.
	 * @throws PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void deleteDocument(ItemPath documentPath, UserSessionKey... sessionKey) throws PermissionDeniedException {
        // The key is resolved first and used for deleteItem only after every review has been
        // closed.
        ItemKey documentId = coreService.getItemKey(documentPath, new UserSessionKey[0]);
		try
		{
			// Reviews are closed before the item is deleted, and open ones are set to "Final".
			// Checked errors from closing are rethrown unchecked, so the document is never deleted
			// when any review fails to close.
			closeReviews(documentPath);
		}
		catch (RBACPermissionDeniedException e)
		{
			throw new SfSystemException(e);
		}
		catch (NoSuchObjectException e)
		{
			throw new SfSystemException(e);
		}
		catch (InvalidDocumentStatusException e)
		{
			throw new SfSystemException(e);
		}
		try
		{
		    coreService.deleteItem(documentId);
		}
		catch (NoSuchObjectException e)
		{
			throw new SfSystemException(e);
		}
	}

	/**
	 * Deletes versions of a given document
	 * 
	 * @param documentPath full path to the document.
	 * @param versionsToBeDeleted list of versions to be deleted
	 * @throws PermissionDeniedException
	 * @throws CannotDeleteDocumentVersionException 
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void deleteDocumentVersions(ItemPath documentPath, List<Integer> versionsToBeDeleted, UserSessionKey... sessionKey) throws CannotDeleteDocumentVersionException, PermissionDeniedException {
		 getDocumentHelper().deleteDocumentVersions(documentPath,versionsToBeDeleted);
	}

	private void closeReviews(ItemPath documentPath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException, InvalidDocumentStatusException, PermissionDeniedException{
		DocumentReviewList reviews;
		// This goes through listReviews and closeReview, so each of those calls checks the user
		// license again.
		reviews = listReviews(documentPath);
		for (Iterator iterator = reviews.iterator(); iterator.hasNext();) {
	        DocumentReviewRow row = (DocumentReviewRow) iterator.next();
	        // The status must match "open" exactly, case included. Reviews in any other status are
	        // left as they are.
	        if (row.getStatus().equals("open"))
	        	closeReview(row.getId(), "Final");
        }
	}
	
	/**
	 * Moves a document to a new folder.
	 * 
	 * @param documentPath is the full path to the document.
	 * @param destinationPath is the path to the document folder to which the document should
	 *           be moved
	 * @throws InvalidDocumentStatusException 
	 * @throws RBACPermissionDeniedException
	 * @throws PermissionDeniedException
	 */
	@Override
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void moveDocument(ItemPath documentPath, FolderPath destinationPath, UserSessionKey... sessionKey) throws InvalidDocumentStatusException, RBACPermissionDeniedException, PermissionDeniedException {
		getDocumentHelper().moveDocument(documentPath, destinationPath);
	}

	/**
	 * Creates a new document folder using the specified location and name.
	 * 
	 * @param parentFolderPath The full path of the parent folder of this document folder
	 * @param name The folder name.
	 * @param title The folder title.
	 * @param description The folder description.
	 * @return the newly created DocumentFolderDO
	 * @throws ObjectAlreadyExistsException
	 * @throws NoSuchObjectException
	 * @throws InvalidNameException
	 * @throws PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentFolderDO createDocumentFolder(FolderPath parentFolderPath, String name, String title, String description, UserSessionKey... sessionKey)
			throws ObjectAlreadyExistsException, NoSuchObjectException,
			InvalidNameException, PermissionDeniedException {
		//Document folders in project group not allowed
		if (parentFolderPath.getProjectPath().isProjectGroup())
		{
			// The parent folder helper is never reached for project groups.
			throw new NoSuchObjectException(parentFolderPath.getProjectPath().getProjectPathString());
		}
		return getDocumentFolderHelper().createDocumentFolder(parentFolderPath, name, title,
				description);
	}
	
	
	/**
	 * This method returns a DocumentFolderList containing all of
	 * the document folders that match the filters applied to this query.
	 * 
	 * @param folderPath
	 *           The full path of the folder to search. For example
	 *           /scheduler.alm/documents
	 * @param filters
	 *           Filter used to control which document folders
	 *           are returned.
	 * @param recursive
	 *           If this value is true, then all subfolders will be searched for
	 *           matching document folders, otherwise false.
	 * @throws SearchQuerySyntaxException
	 * @throws RBACPermissionDeniedException
	 * @throws PermissionDeniedException
	 * @return A list of DocumentFolderDO objects.
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentFolderList listDocumentFolders(FolderPath folderPath,
			Filter filters, boolean recursive,
			UserSessionKey... sessionKey) throws SearchQuerySyntaxException,
			RBACPermissionDeniedException, PermissionDeniedException {
		return getDocumentFolderHelper().listDocumentFolders(
				folderPath, filters, recursive);
	}

	/**
	 * This method returns a DocumentFolderList containing all of
	 * the document folders that match the filters applied to this query.
	 * 
	 * @param folderPath
	 *            The full path of the folder to search. For example
	 *            /scheduler.alm/documents
	 * @param filters
	 *            Filter used to control which document
	 *            folders are returned.
	 * @param recursive
	 *            If this value is true, then all subfolders will be searched for
	 *            matching document folders, otherwise false.
	 * @param excludeFolderPath
	 * @throws RBACPermissionDeniedException
	 * @throws SearchQuerySyntaxException
	 * @throws PermissionDeniedException
	 * @return A list of DocumentFolderDO objects.
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentFolderList listDocumentFolders(FolderPath folderPath,
			Filter filters, boolean recursive, boolean excludeFolderPath,
			UserSessionKey... sessionKey) throws SearchQuerySyntaxException,
			RBACPermissionDeniedException, PermissionDeniedException {
		return getDocumentFolderHelper().listDocumentFolders(folderPath,
				filters, recursive, excludeFolderPath);
	}

	public DocumentFolderList listDocumentFoldersBasic(ProjectPath projectPath,
			Filter filters, UserSessionKey... sessionKey)
			throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		// There is no license check here and no @RequiredLicenseTypes, unlike listDocumentFolders.
		return getDocumentFolderHelper(false).listDocumentFoldersBasic(
				projectPath, filters);
	}

	public DocumentFolderList listDocumentFoldersNoRbacCheck(
			ProjectPath projectPath, Filter filters, UserSessionKey... sessionKey)
			throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		// This has the same license exemptions as listDocumentFoldersBasic.
		return getDocumentFolderHelper(false).listDocumentFoldersNoRbacCheck(
				projectPath, filters);
	}

	/**
	 * This method returns a DocumentFolderDO representing the document folder
	 * specified by folderPath.
	 * 
	 * @param folderPath
	 *           The full folder path of the document folder. For example
	 *           /scheduler.alm/documents
	 * @return document folder description
	 * @exception PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentFolderDO getDocumentFolderData(FolderPath folderPath,
			UserSessionKey... sessionKey) throws PermissionDeniedException {
		return getDocumentFolderHelper().getDocumentFolderData(folderPath);
	}

	
	@Override
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public ObjectKey getVersionedObjectKey(VersionedObject versionedObject, UserSessionKey... sessionKey) throws NoSuchVersionedObjectException, PermissionDeniedException {
		return getDocumentHelper().getVersionedObjectKey(versionedObject);
	}

	/**
	 * For the given object key, returns a VersionedObject value that includes
	 * version information.
	 * 
	 * @param objectKey the key of the object.
	 * @param sessionKey the current session key.
	 */

	@Override
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public VersionedObject getVersionedObject(ObjectKey objectKey, UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException {
		// If the object is not a DocumentVersionKey, just return an unversioned VersionedObject
		ObjectType objectType = objectKey.getObjectType();
		// Any key other than a document version key gets version 0, and its type is not checked
		// any further.
		if (!objectType.equals(DocumentVersionType.getType())) {
			return new VersionedObject(objectKey, 0);
		}
		
		// The object is a DocumentVersionKey, so get the document version object
		DocumentVersionKey documentVersionKey = (DocumentVersionKey) objectKey;
		return getDocumentHelper().getVersionedObject(documentVersionKey);
	}
	
	
	
	/**
	 * Creates a DocumentReview for a specified document.
	 * 
	 * @param path The path of the document that is being reviewed
	 * @param currentVersion the version of the document that is reviewed
	 * @param title the title of the review
	 * @param description
	 * @param dueDate the date this review is due
	 * @param requiredReviewers the list of required reviewers (should be an array of usernames)
	 * @param optionalReviewers the list of optional reviewers (should be an array of usernames)
	 * @param attachDocument whether we should attach the document to the email or not
	 * @return The DocumentReviewDO representing the newly created review.
	 * @exception InvalidUsernameException
	 * @exception ReviewerRequiredException
	 * @exception ObjectAlreadyExistsException
	 * @exception InvalidOptionalReviewerException
	 * @exception InvalidDueDateException
	 * @exception PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentReviewDO createReview(ItemPath path, int currentVersion,
				String title, String description, Date dueDate,
				String[] requiredReviewers, String[] optionalReviewers,
				boolean attachDocument, UserSessionKey... sessionKey)
			throws ReviewerRequiredException,
			InvalidUsernameException, ObjectAlreadyExistsException,
			InvalidOptionalReviewerException, InvalidDueDateException,
			PermissionDeniedException {
		return getDocumentReviewHelper().createReview(path,
				currentVersion, title, description, dueDate, requiredReviewers,
				optionalReviewers, attachDocument);
	}

	/**
	 * Returns a DocumentReviewDO representing the document review specified by
	 * documentReviewID.
	 * 
	 * @param documentReviewId
	 *           document review ID
	 * @return document review description
	 * @exception NoSuchObjectException
	 *               thrown when the document review ID is wrong
	 * @exception InvalidPathException
	 * @exception PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentReviewDO getDocumentReviewData(
			DocumentReviewKey documentReviewId, UserSessionKey... sessionKey)
			throws NoSuchObjectException, InvalidPathException,
			PermissionDeniedException {
		// This overload defaults to checking the user license.
		return getDocumentReviewData(documentReviewId, true);
	}
	
	/**
	 * Returns a DocumentReviewDO representing the document review specified by
	 * documentReviewID.
	 * 
	 * @param documentReviewId
	 *           document review ID
	 * @param checkForALM
	 *           whether the user license should be verified
	 * @return document review description
	 * @exception NoSuchObjectException
	 *               thrown when the document review ID is wrong
	 * @exception InvalidPathException
	 * @exception PermissionDeniedException
	 */
	@Override
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentReviewDO getDocumentReviewData(
			DocumentReviewKey documentReviewId, boolean checkForALM, UserSessionKey... sessionKey)
	throws NoSuchObjectException, InvalidPathException, PermissionDeniedException {
		// With checkForALM false, the helper is fetched without verifying the license.
		return getDocumentReviewHelper(checkForALM).getDocumentReviewData(documentReviewId);
	}

	/**
	 * This method will return a list of users who have a status of
	 * required for the specified document review.
	 * 
	 * @param id
	 *           document review ID of the document review.
	 * @return List of UserDO objects.
	 * @throw PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public UserList getRequiredReviewers(DocumentReviewKey id, UserSessionKey... sessionKey)
			throws PermissionDeniedException {
		return getDocumentReviewHelper().getRequiredReviewers(id);
	}

	/**
	 * This method will return a list of users who have a status of optional for
	 * the specified document review.
	 * 
	 * @param id
	 *           document review ID of the document review.
	 * @return List of UserDO objects.
	 * @throw PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public UserList getOptionalReviewers(DocumentReviewKey id, UserSessionKey... sessionKey)
			throws PermissionDeniedException {
		return getDocumentReviewHelper().getOptionalReviewers(id);
	}

	/**
	 * This method will return a list of users who have a status of outstanding,
	 * required for the specified document review.
	 * 
	 * @param id
	 *           document review ID of the document review.
	 * @return List of UserDO objects.
	 * @throw PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public UserList getOutstandingRequiredReviewers(DocumentReviewKey id, UserSessionKey... sessionKey)
			 throws PermissionDeniedException {
		return getDocumentReviewHelper().getOutstandingRequiredReviewers(id);
	}

	/**
	 * This method will return a list of users who have a status of outstanding,
	 * optional for the specified document review.
	 * 
	 * @param id
	 *           document review ID of the document review.
	 * @return List of UserDO objects.
	 * @throw PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public UserList getOutstandingOptionalReviewers(DocumentReviewKey id, UserSessionKey... sessionKey)
			 throws PermissionDeniedException {
		return getDocumentReviewHelper().getOutstandingOptionalReviewers(id);
	}

	/**
	 * Checks if the document, specified by its path, has any active reviews.
	 * 
	 * @param path
	 *           Full path to the document.
	 * @return True if document has any active reviews, false otherwise.
	 * @throws RBACPermissionDeniedException
	 * @throws PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public boolean hasActiveReviews(ItemPath path, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, PermissionDeniedException {
		return getDocumentReviewHelper().hasActiveReviews(path);
	}

	/**
	 * Checks if the specified document version has any document reviews
	 * 
	 * @param documentVersionKey of the Document
	 * @return True if document version has any reviews, false otherwise.
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public boolean hasReviews(String documentVersionKey, UserSessionKey... sessionKey) {
		return getDocumentReviewHelper().hasReviews(documentVersionKey);
	}

	/**
	 * This method will return a list of document reviews for the document
	 * specified by path.
	 * 
	 * @param path
	 *           path to the document from which to get the list of reviews.
	 * @return List of document reviews.
	 * @throw PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentReviewList listReviews(ItemPath path, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, PermissionDeniedException {
		return getDocumentReviewHelper().listReviews(path);
	}

	/**
	 * Sends a reminder email for a specified review.
	 * 
	 * @param coreDocument path to the document corresponding to the review.
	 * @param reviewId
	 *           document review ID of the review.
	 * @param emailMessage
	 *           text that will be inserted in the email message.
	 * @param attachDocument
	 *           whether we should attach the document to the email or not.
	 * @throws NoSuchObjectException 
	 * @throws PermissionDeniedException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void sendReviewReminderEmail(ItemPath coreDocument,
			DocumentReviewKey reviewId, String emailMessage,
			boolean attachDocument, UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException {
		getDocumentReviewHelper().sendReviewReminderEmail(coreDocument, reviewId,
				emailMessage, attachDocument);
	}

	/**
	 * Validates the given document version.
	 * 
	 * @param versionKey
	 *           key of the document version
	 * @throws NoSuchObjectException
	 * @throws PermissionDeniedException
	 */
	@Override
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void validateDocumentVersion(DocumentVersionKey versionKey, UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException {
		getDocumentHelper().validateDocumentVersion(versionKey);
	}
	
	@Override
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void validateDocumentReview(DocumentReviewKey documentReviewKey, UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException {
		getDocumentReviewHelper().validateDocumentReview(documentReviewKey);
	}

	/**
	 * This method will close the specified review.
	 * @param documentReviewId
	 *           id of the review to be closed.
	 * @param newStatus
	 *           new status of the review.
	 * @throws InvalidDocumentStatusException 
	 * @throws PermissionDeniedException
	 * @nopublish
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void closeReview(DocumentReviewKey documentReviewId, String newStatus, UserSessionKey... sessionKey) throws NoSuchObjectException, InvalidDocumentStatusException, PermissionDeniedException {
		getDocumentReviewHelper().closeReview(documentReviewId, newStatus);
	}

	/**
	 * Checks if a given user is a reviewer for a given document review.
	 * 
	 * @param documentReviewId
	 *           document review ID
	 * @param username
	 *           username
	 * @param checkForALM
	 *           whether the user license should be verified
	 * @return True if the user is a reviewer for the given document review,
	 *         otherwise false.
	 * @exception NoSuchObjectException
	 *               thrown when the document review ID doesn' t exist
	 * @exception PermissionDeniedException 
	 */
	@Override
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public boolean isReviewer(DocumentReviewKey documentReviewId, String username, boolean checkForALM, UserSessionKey... sessionKey)
	  throws NoSuchObjectException, PermissionDeniedException {
		// With checkForALM false, the reviewer lookup skips the license check.
		return getDocumentReviewHelper(checkForALM).isReviewer(documentReviewId, username);
	}	

	/**
	 * Checks if a given user is a reviewer for a given document review.
	 * 
	 * @param documentReviewId
	 *           document review ID
	 * @param username
	 *           username
	 * @return True if the user is a reviewer for the given document review,
	 *         otherwise false.
	 * @throws PermissionDeniedException 
	 * @exception NoSuchObjectException
	 *               thrown when the document review ID doesn' t exist
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public boolean isReviewer(DocumentReviewKey documentReviewId, String username, UserSessionKey... sessionKey)
	  throws NoSuchObjectException, PermissionDeniedException {
		// This overload defaults to checking the user license.
		return isReviewer(documentReviewId, username, true);
	}	

	/**
	 * Submits a review response to an existing review.
	 * 
	 * @param documentReviewId
	 *           ID of the review that the response should be applied to
	 * @param storedFile
	 *           one optional attachment that a user can submit along with the
	 *           response.
	 * @param comment
	 *           comment included with the review response
	 * @throws PermissionDeniedException 
	 * @exception NoSuchObjectException
	 *               thrown when the review ID doesn' t exist
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void submitReviewResponse(DocumentReviewKey documentReviewId,
			String comment, StoredFileDO storedFile,
			UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException {
		// The cast selects the array overload, since a bare null would match both the single-file
		// and the array form and not compile. A missing file is passed on as a null array, not an
		// empty one.
		if (storedFile != null)
			submitReviewResponse(documentReviewId, comment, new StoredFileDO[] { storedFile });
		else
			submitReviewResponse(documentReviewId, comment, (StoredFileDO[]) null);
	}

	/**
	 * Submits a review response to an existing review.
	 * 
	 * @param documentReviewId
	 *           ID of the review that the response should be applied to.
	 * @param storedFiles
	 *           an optional list of attachments that a user can submit along
	 *           with the response.
	 * @param comment
	 *           comment included with the review response
	 * @throws PermissionDeniedException 
	 * @exception NoSuchObjectException
	 *               thrown when the review ID doesn' t exist
	 */
	@Override
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void submitReviewResponse(DocumentReviewKey documentReviewId,
			String comment, StoredFileDO[] storedFiles,
			UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException {
		getDocumentReviewHelper().submitReviewResponse(documentReviewId, comment,
				storedFiles);
	}


	/**
	 * Lists responses submitted to the review by review reviewers.
	 * 
	 * @param documentReviewId
	 *           document review ID
	 * @return A ReviewResponseList object containing the review responses for
	 *         the specified review.
	 * @exception PermissionDeniedException 
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public ReviewResponseList listReviewResponses(DocumentReviewKey documentReviewId, UserSessionKey... sessionKey) throws PermissionDeniedException {
		return getDocumentReviewHelper().listReviewResponses(documentReviewId);
	}

	/**
	 * Edits the review.
	 * 
	 * @param reviewKey review to be edited.
	 * @param title
	 *            The current document review title
	 * @param requiredReviewers
	 *            the current required reviewers
	 * @param optionalReviewers
	 *            the current optional reviewers
	 * @param dueDate
	 *            the current due date
	 * @param sessionKey
	 * @throws InvalidDueDateException 
	 * @throws InvalidUsernameException 
	 * @throws InvalidOptionalReviewerException 
	 * @throws NoSuchObjectException 
	 * @throws PermissionDeniedException 
	 * @throws VersionMismatchException
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void editReview(DocumentReviewKey reviewKey, String title, String[] requiredReviewers, String[] optionalReviewers,
			Date dueDate, UserSessionKey... sessionKey) throws NoSuchObjectException,
			InvalidOptionalReviewerException, InvalidUsernameException,
			InvalidDueDateException, VersionMismatchException, PermissionDeniedException {
		getDocumentReviewHelper().editReview(reviewKey, title, requiredReviewers,
				optionalReviewers, dueDate);
	}

	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public CreatedReviewList listCreatedReviews(ProjectPath projectPath, String username, Filter filters,
	        int numRows, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, PermissionDeniedException {
		return getDocumentReviewHelper().listCreatedReviews(projectPath, username, filters, numRows);
	}

	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public OutstandingReviewList listOutstandingReviews(ProjectPath projectPath, String username, Filter filter,
	        int numRows, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, InvalidUsernameException, PermissionDeniedException {
		return getDocumentReviewHelper().listOutstandingReviews(projectPath, username, filter, numRows);
	}


	@Override
	public void removeDocumentReviewer(UserDO userDO,
			UserSessionKey... sessionKey) {
		// There is no license check and no license annotation, so reviewers can be removed
		// whatever license the current user holds.
		getDocumentReviewHelper(false).removeDocumentReviewer(userDO);
	}

	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public void setDocumentFolderDisplayOrder(FolderPath parentFolderPath, DocumentFolderKey[] documentFolderKeys, UserSessionKey... sessionKey) throws PermissionDeniedException {
		try {
	        // A missing parent folder is treated as a system failure. The key order is passed to
	        // the core service as given.
	        coreService.updateFolderDisplayPosition(
			    coreService.getFolderKey(parentFolderPath, new UserSessionKey[0]), documentFolderKeys);
        } catch (NoSuchObjectException e) {
	        throw new SfSystemException(e);
        }
	}

	@Override
	public void initialize(ProjectKey projectId, FolderKey rootFolderId,
			UserSessionKey... sessionKey) {
		// Called with checkForALM false, so project initialization does not depend on the current
		// user's license.
		getDocumentHelper(false).initialize(projectId, rootFolderId);	
	}


	/**
	 * Gets the document helper, verifying the user license.
	 * 
	 * @return the document helper.
	 */
	private DocumentHelper getDocumentHelper() {
		return getDocumentHelper(true);
	}

	// The license is verified on every helper fetch with checkForALM true, in addition to the
	// @RequiredLicenseTypes annotation. Callers passing false skip this check: initialize,
	// setFieldData, getFieldDescendants, removeDocumentReviewer, the getDocumentData and review
	// overloads given false, and the two basic folder listings.
	private DocumentHelper getDocumentHelper(boolean checkForALM) {
		if(checkForALM)verifyUserLicense();
		return mDocumentHelper;
	}

	/**
	 * Gets the document folder helper.
	 * 
	 * @return the document folder helper.
	 */

	private DocumentFolderHelperBean getDocumentFolderHelper(boolean checkForALM) {
		// Same rule as getDocumentHelper: false skips the license check.
		if(checkForALM)verifyUserLicense();
		return mDocumentFolderHelper;
	}
	
	/**
	 * Gets the document folder helper, verifying the user license.
	 * 
	 * @return the document folder helper.
	 */
	private DocumentFolderHelperBean getDocumentFolderHelper() {
		return getDocumentFolderHelper(true);
	}
	
	private DocumentReviewHelperBean getDocumentReviewHelper(){
		return getDocumentReviewHelper(true);
	}

	/**
	 * Gets the document review helper.
	 * 
	 * @return the document review helper.
	 */
	private DocumentReviewHelperBean getDocumentReviewHelper(boolean checkForALM) {
		// Same rule as getDocumentHelper: false skips the license check.
		if(checkForALM)verifyUserLicense();
		return mDocumentReviewHelper;
	}
	
	
	/**
	 * @param associationKey
	 * @param associationDescription
	 * @throws InvalidDocumentAssociationException
	 * @throws InvalidDocumentAssociationStatusException
	 */
	private void validateDocumentAssociation(ObjectKey associationKey, String associationDescription) throws InvalidDocumentAssociationException, InvalidDocumentAssociationStatusException {
		ConfigurationDO configurationDO = configurationHelperBean
				.getConfiguration();
		boolean requireAssociationOnDocumentCreate = configurationDO
				.getRequireAssociationOnDocumentCreate();
		// With a required association and no key, the exception carries the description, which may
		// itself be null.
		if (requireAssociationOnDocumentCreate && associationKey == null) {
			throw new InvalidDocumentAssociationException(associationDescription);
		}
		if (associationKey != null) {
			String allowedAssociationType = configurationDO
					.getAllowedAssociationTypeOnDocumentCreate();
			// Artifact checks run only when the configured allowed type is exactly
			// "TrackerArtifact". Any other configured value accepts any non-null key without
			// inspecting it.
			if ("TrackerArtifact".equals(allowedAssociationType)) {
				// First validate whether the artifact is of the correct type
				try {
					// A key that is not an ArtifactKey fails this cast. The ClassCastException
					// handler below turns that into InvalidDocumentAssociationException, as the
					// NoSuchObjectException handler does for a missing artifact.
					ArtifactDO artifactDO = trackerService.getArtifactData((ArtifactKey) associationKey,
							new UserSessionKey[0]);
					// Now check if the artifact is in open state
					if (configurationDO
							.getRequireArtifactToBeOpenOnDocumentAssociation()) {
						// Only the status class "Close", matched exactly and case-sensitively,
						// counts as not open. The check is skipped unless the configuration
						// requires the artifact to be open.
						if ("Close".equals(artifactDO.getStatusClass())) {
							throw new InvalidDocumentAssociationStatusException(
									artifactDO.getId().getGuid());
						}
					}
				} catch (ClassCastException e) {
					throw new InvalidDocumentAssociationException(
							e.getMessage());
				} catch (NoSuchObjectException e) {
					throw new InvalidDocumentAssociationException(
							e.getMessage());
				}
			}
		}
	}
	
	
	/**
	 * Throws if the current user holds neither an ALM nor a collaboration license.
	 */
	private void verifyUserLicense() {
		Set<LicenseType> requiredLicenseSet = new HashSet<LicenseType>();
		requiredLicenseSet.add(LicenseType.ALM);
		requiredLicenseSet.add(LicenseType.COLLABORATION);
		// Failure is the unchecked SfSystemException, not PermissionDeniedException, so callers
		// that catch the declared exception do not see it. Whether one or both licenses in the set
		// suffice is decided by hasRequiredLicense.
		if(!accessControlService.hasRequiredLicense(requiredLicenseSet, new UserSessionKey[0])){
			throw new SfSystemException("User does not have permission to perform this action");
		}
	}

	/** 
	 * @param associationKey
	 * @param associationComment
	 * @param documentData 
	 * @param isCreate 
	 * @throws InvalidDocumentAssociationException 
	 */
	private void createOrUpdateRelationship(ObjectKey associationKey,
			String associationComment, DocumentDO documentData, boolean isCreate) throws InvalidDocumentAssociationException {
		try
		{
			if (isCreate) {
				// In both paths the document is the origin and the associated object the target.
				relationshipService.createRelationship(documentData.getId(), associationKey,GenericRelationship.getRelationship(),
						associationComment, new UserSessionKey[0]);
			}
			else {
				ObjectKey srcObject = documentData.getId();
				String comment = associationComment;
				// When the prefix is empty, the comment falls back to the description of an
				// existing relationship. If no matching relationship is found, the comment is
				// written as "" rather than the caller's value.
				String oldComment = "";
				// Do not update the comment if there was no association comment
				if (StringUtil.isEmpty(associationComment)) {
					GenericRelationshipList list = relationshipService
							.listGenericRelationships(srcObject,
									new UserSessionKey[0]);
					for (int i = 0; i < list.size(); i++) {
						GenericRelationshipRow row = (GenericRelationshipRow) list
								.get(i);
						// A relationship matches in either direction, document to object or object
						// to document. Only the first match is used, and its forward description
						// is kept even when the document is the target.
						if ((row.getOriginId().equals(srcObject) && row
								.getTargetId().equals(associationKey))
								|| (row.getOriginId().equals(associationKey) && row
										.getTargetId().equals(srcObject))) {
							oldComment = row.getForwardDescription();
							break;
						}
					}
					// This is outside the loop, so an empty prefix always replaces the comment
					// with either the found description or "".
					comment = oldComment;
				}
				// The update path writes through createRelationship, as the create path does. Only
				// the comment passed differs between the two paths.
				relationshipService.createRelationship(documentData.getId(), associationKey,GenericRelationship.getRelationship(),
						comment, new UserSessionKey[0]);
			}
		}
		catch (InvalidRelationshipException e) {
			throw new InvalidDocumentAssociationException(e.getMessage());
		} catch (NoSuchObjectException e) {
	        throw new InvalidDocumentAssociationException(e.getMessage());
        }
	}

	/**
	 * @param dfKey
	 * @param fieldName
	 * @param fieldDisplayType
	 * @param displaySize
	 * @param displayLines
	 * @param isRequired
	 * @param isDisabled
	 * @param isHiddenOnCreate
	 * @param values
	 * @param defaultValues
	 * @param helpText
	 * @param fvhh
	 * @param pattern
	 * @param sessionKey
	 * @return
	 * @throws FieldValueRequiredException
	 * @throws DisabledAndRequiredException
	 * @throws FieldValueLengthException
	 * @throws InvalidDefaultFieldValueException
	 * @throws InvalidFlagFieldHierarchyException
	 * @throws FieldValueAlreadyExistsException
	 * @throws InvalidFieldPatternException
	 * @throws NoSuchObjectException
	 * @throws InvalidFieldValueException
	 * @throws ObjectAlreadyExistsException
	 * @throws NoMoreFlexFieldsAvailableException
	 * @throws HiddenAndRequiredException 
	 */
	public FieldDO addField(FolderKey dfKey, String fieldName, FieldDisplayType fieldDisplayType, int displaySize, int displayLines, 
			boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String[] values, String[] defaultValues,
			String helpText, FieldValueHierarchyHelper fvhh, String pattern, UserSessionKey... sessionKey)
			throws NoMoreFlexFieldsAvailableException,
			FieldValueAlreadyExistsException, FieldValueRequiredException,
			ObjectAlreadyExistsException, InvalidFieldValueException,
			InvalidDefaultFieldValueException, DisabledAndRequiredException,
			FieldValueLengthException, NoSuchObjectException,
			InvalidFieldPatternException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
		return getDocumentHelper().addField(dfKey, fieldName, fieldDisplayType, displaySize, displayLines, isRequired, isDisabled, isHiddenOnCreate, values, defaultValues,
				helpText, fvhh, pattern);
	}

	/**
	 * @param dfKey
	 * @param fieldName
	 * @param isRequired
	 * @param isDisabled
	 * @param isHiddenOnCreate
	 * @param helpText
	 * @param sessionKey
	 * @return
	 * @throws FieldValueRequiredException
	 * @throws DisabledAndRequiredException
	 * @throws FieldValueLengthException
	 * @throws InvalidDefaultFieldValueException
	 * @throws InvalidFieldValueException
	 * @throws ObjectAlreadyExistsException
	 * @throws FieldValueAlreadyExistsException
	 * @throws NoMoreFlexFieldsAvailableException
	 * @throws NoSuchObjectException
	 * @throws HiddenAndRequiredException 
	 */
	public FieldDO addDateField(FolderKey dfKey, String fieldName,
			boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String helpText,
			UserSessionKey... sessionKey) throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException, FieldValueRequiredException, ObjectAlreadyExistsException,
			InvalidFieldValueException, InvalidDefaultFieldValueException, DisabledAndRequiredException, FieldValueLengthException, NoSuchObjectException, HiddenAndRequiredException {
		return getDocumentHelper().addDateField(dfKey, fieldName,
		isRequired, isDisabled, isHiddenOnCreate, helpText);
	}
	
	/**
	 * @param dfKey
	 * @param fieldName
	 * @param displaySize
	 * @param isRequired
	 * @param isDisabled
	 * @param isHiddenOnCreate
	 * @param defaultUsers
	 * @param userFilter
	 * @param helpText
	 * @param sessionKey
	 * @return
	 * @throws FieldValueRequiredException
	 * @throws DisabledAndRequiredException
	 * @throws FieldValueLengthException
	 * @throws InvalidFieldUserFilterException
	 * @throws InvalidDefaultFieldValueException
	 * @throws InvalidFieldValueException
	 * @throws ObjectAlreadyExistsException
	 * @throws FieldValueAlreadyExistsException
	 * @throws NoMoreFlexFieldsAvailableException
	 * @throws NoSuchObjectException
	 * @throws HiddenAndRequiredException 
	 */
	public FieldDO addUserField(FolderKey dfKey, String fieldName, int displaySize,
			boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, UserKey[] defaultUsers, String userFilter, String helpText,
			UserSessionKey... sessionKey) throws NoMoreFlexFieldsAvailableException,
			FieldValueAlreadyExistsException, FieldValueRequiredException,
			ObjectAlreadyExistsException, InvalidFieldValueException,
			InvalidDefaultFieldValueException, DisabledAndRequiredException,
			FieldValueLengthException, NoSuchObjectException,
			InvalidFieldUserFilterException, HiddenAndRequiredException {
			return getDocumentHelper().addUserField(dfKey, fieldName, displaySize,
					isRequired, isDisabled, isHiddenOnCreate, defaultUsers, userFilter, helpText);
	}

	/**
	 * @param fieldKey
	 * @param sessionKey
	 * @throws NoSuchObjectException
	 * @throws CannotDeleteFieldException
	 */
	public void deleteField(FieldKey fieldKey, UserSessionKey... sessionKey)
		throws NoSuchObjectException, CannotDeleteFieldException {
		getDocumentHelper().deleteField(fieldKey);
	}

	/**
	 * @param fieldDO
	 * @param sessionKey
	 * @throws NoSuchObjectException
	 * @throws FieldValueRequiredException
	 * @throws DisabledAndRequiredException
	 * @throws ObjectAlreadyExistsException
	 * @throws FieldValueAlreadyExistsException
	 * @throws CannotDisableFieldException
	 * @throws FieldException
	 * @throws VersionMismatchException
	 * @throws InvalidParentFieldException
	 * @throws InvalidFlagFieldHierarchyException
	 * @throws FieldValueInUseException
	 * @throws InvalidDefaultFieldValueException
	 * @throws InvalidFieldValueException
	 * @throws InvalidFieldPatternException
	 * @throws FieldValueLengthException
	 * @throws DependencyViolationException
	 * @throws InvalidFieldUserFilterException
	 * @throws HiddenAndRequiredException
	 */
	public void setFieldData(FieldDO fieldDO, UserSessionKey... sessionKey)
	throws VersionMismatchException, FieldException,
		FieldValueAlreadyExistsException, ObjectAlreadyExistsException,
		FieldValueRequiredException, NoSuchObjectException,
		InvalidFieldValueException, InvalidDefaultFieldValueException,
		DisabledAndRequiredException, CannotDisableFieldException,
		FieldValueInUseException, FieldValueLengthException,
		InvalidFieldUserFilterException, DependencyViolationException, InvalidFieldPatternException,
		InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
		// Unlike addField and deleteField, field updates skip the license check.
		getDocumentHelper(false).setFieldData(fieldDO);
	}

	/**
	 * @param fieldDO
	 * @param fvhh
	 * @param sessionKey
	 * @throws NoSuchObjectException
	 * @throws FieldValueRequiredException
	 * @throws DisabledAndRequiredException
	 * @throws FieldValueAlreadyExistsException
	 * @throws ObjectAlreadyExistsException
	 * @throws CannotDisableFieldException
	 * @throws FieldException
	 * @throws VersionMismatchException
	 * @throws InvalidParentFieldException
	 * @throws InvalidFlagFieldHierarchyException
	 * @throws FieldValueInUseException
	 * @throws InvalidDefaultFieldValueException
	 * @throws InvalidFieldValueException
	 * @throws InvalidFieldPatternException
	 * @throws FieldValueLengthException
	 * @throws DependencyViolationException
	 * @throws InvalidFieldUserFilterException
	 * @throws HiddenAndRequiredException
	 */
	public void setFieldData(FieldDO fieldDO, FieldValueHierarchyHelper fvhh,
			UserSessionKey... sessionKey) throws VersionMismatchException,
		FieldException, FieldValueAlreadyExistsException,
		ObjectAlreadyExistsException, FieldValueRequiredException,
		NoSuchObjectException, InvalidFieldValueException,
		InvalidDefaultFieldValueException, DisabledAndRequiredException,
		CannotDisableFieldException, FieldValueInUseException,
		FieldValueLengthException, InvalidFieldUserFilterException,
		DependencyViolationException, InvalidFieldPatternException,
		InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
		// This has the same license exemption as the other setFieldData.
		getDocumentHelper(false).setFieldData(fieldDO, fvhh);
	}


	public LockInfo getDocumentFolderLockInfo(DocumentFolderKey dfKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		return getDocumentHelper().getDocumentFolderLockInfo(dfKey);
	}

	/**
	 * @param dfKey
	 * @param flexFieldName
	 * @param fieldValueId
	 * @param sessionKey
	 * @return
	 * @throws RBACPermissionDeniedException
	 * @throws NoSuchObjectException
	 */
	public boolean isFieldValueInUse(DocumentFolderKey dfKey,
            String flexFieldName, String fieldValueId, UserSessionKey... sessionKey)
    throws RBACPermissionDeniedException, NoSuchObjectException {
		return getDocumentHelper().isFieldValueInUse(dfKey, flexFieldName, fieldValueId);
	}

	/**
	 * @param dfKey
	 * @param flexFieldName
	 * @param fieldValueId
	 * @param sessionKey
	 * @throws FieldException
	 * @throws NoSuchObjectException
	 */
	public void resetDeletedDocumentsField(DocumentFolderKey dfKey, String flexFieldName,
			String fieldValueId, UserSessionKey... sessionKey) throws FieldException, NoSuchObjectException {
		getDocumentHelper().resetDeletedDocumentsField(dfKey, flexFieldName, fieldValueId);
	}

	/**
	 * @param field
	 * @param sessionKey
	 * @return
	 */
	public List<String> getFieldDescendants(FieldDO field, UserSessionKey... sessionKey) {
		// The field descendants are read without a license check.
		return getDocumentHelper(false).getFieldDescendants(field);
	}

	/**
	 * @param validationPattern
	 * @param text
	 * @param sessionKey
	 */
	public boolean isValidText(String validationPattern, String text,
			UserSessionKey... sessionKey) {
		return getDocumentHelper().isValidText(validationPattern, text);
	}
	
	
	// This method is excluded from the class interceptors, so no session or license check runs.
	// The session keys are passed to the core service unchanged, unlike the empty arrays used
	// elsewhere in this class.
	@Override
	@ExcludeClassInterceptors
	public FolderKey getDocumentFolderKey(String projectPath, String folderPath,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		//No RBAC check for this method.
		FolderPath folderPathObj = new FolderPath(projectPath, folderPath);
		return coreService.getExistingFolderKey(folderPathObj, sessionKey);
	}

	
	

	
	/**
	 * Returns the current versions of the documents that are contained in the given
	 * folderPath, including values for the given columns.
	 * 
	 * @param folderPath The path to the folder that contains the documents.
	 * @param filter Used to filter the returned list of documents.
	 * @param columns A list of column names for which to include values.
	 * @param includeTags true if tag details should be added.
	 * @param sessionKey
	 * @return A list of document detail rows.
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDetailList<DocumentDetailRow> listDocumentDetails(FolderPath folderPath, Filter filter,
			List<String> columns, boolean includeTags, UserSessionKey... sessionKey)
	    throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
    	// This lists the given folder only, with current versions only. When includeTags is set,
    	// tag details are added to the returned list in place.
    	DocumentDetailList<DocumentDetailRow> docList = DocumentDetailListQuery.executeQuery(folderPath, false, true, filter, columns);
    	if (includeTags) {
    	  getDocumentHelper().addTagDetails(folderPath.getProjectPath(), docList, sessionKey);
    	}
        return docList;	
    }


    /**
     * Returns the current versions of the documents that are contained in the
     * given folderPath, including values for the given columns.
     * 
     * @param folderPath The path to the folder that contains the documents.
     * @param filter Used to filter the returned list of documents.
     * @param externalFilter
     * @param columns A list of column names for which to include values.
     * @param includeTags true if tag details should be added and filtered.
     * @param sessionKey
     * @return A list of document detail rows.
     */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDetailList<DocumentDetailRow> listDocumentDetails(FolderPath folderPath, Filter filter,
			Map<String, String> externalFilter, List<String> columns, boolean includeTags,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
    	// externalFilter is applied only through tag filtering, so it has no effect when
    	// includeTags is false.
    	DocumentDetailList<DocumentDetailRow> docList = DocumentDetailListQuery.executeQuery(folderPath, false, true, filter, columns);
    	if (includeTags) {
            getDocumentHelper().addTagDetailsAndFilterByTag(folderPath.getProjectPath(), docList, externalFilter, sessionKey);
    	}
        return docList;	
	}
	
	
	public Filter getDocumentsListFilter(Map<String, Object> properties, FolderPath folderPath, UserSessionKey... sessionKey) throws NoSuchFilterException, NoSuchObjectException, SearchQuerySyntaxException {
		return getDocumentHelper().getDocumentsListFilter(properties, folderPath, sessionKey);
	}
	
	public List<String> getPreferedColumns(FolderPath folderPath, UserSessionKey... sessionKey) throws NoSuchObjectException {
		return getDocumentHelper().getPreferedColumns(folderPath, sessionKey);
	}

	
	/**
	 * Returns an arranged list of the current versions of the documents that are
	 * contained in the given folderPath, including values for the given columns.
	 * 
	 * @param folderPath The path to the folder that contains the documents.
	 * @param filter Used to filter the returned list of documents.
	 * @param columns A List of column names for which to include values.
	 * @param includeTags true if tag details should be added.
	 * @param sessionKey
	 * @return
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDetailArrangedList<DocumentDetailArrangedRow> listDocumentDetailsArranged(FolderPath folderPath, Filter filter,
			List<String> columns, boolean includeTags, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
    	// The flags are the same as in listDocumentDetails: this folder only, current versions
    	// only.
    	DocumentDetailArrangedList<DocumentDetailArrangedRow> docList = 
    		DocumentDetailListArrangedQuery.executeQuery(folderPath, false, true, filter, columns);
    	if (includeTags) {
            getDocumentHelper().addTagDetails(folderPath.getProjectPath(), docList, sessionKey);
            
    	}
        return docList;	
		
	}
	
	/**
	 * Returns an arranged list of the current versions of the documents that are
	 * contained in the given folderPath, including values for the given columns.
	 * 
	 * @param folderPath The path to the folder that contains the documents.
	 * @param filter Used to filter the returned list of documents.
	 * @param externalFilter
	 * @param columns A List of column names for which to include values.
	 * @param includeTags true if tag details should be added and filtered.
	 * @param sessionKey
	 * @return
	 */
	@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION})
	public DocumentDetailArrangedList<DocumentDetailArrangedRow> listDocumentDetailsArranged(FolderPath folderPath,
			Filter filter, Map<String, String> externalFilter, List<String> columns, boolean includeTags,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
			PermissionDeniedException {

		// As in the unarranged form, externalFilter is used only when includeTags is true.
		DocumentDetailArrangedList<DocumentDetailArrangedRow> docList = DocumentDetailListArrangedQuery.executeQuery(folderPath, false, true, filter, columns);
		if (includeTags) {
			getDocumentHelper().addTagDetailsAndFilterByTag(folderPath.getProjectPath(), docList, externalFilter, sessionKey);
		}
		return docList;
	}

	@Override
	public Map getFlexFieldMap(FolderKey folderKey, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		return getDocumentHelper().getFlexFieldMap(folderKey);
	}

	public void copyApplicationItems(ProjectKey sourceProjectKey,
			ProjectKey targetProjectKey)
			throws NoSuchObjectException, RBACPermissionDeniedException {
		getDocumentHelper().copyApplicationItems(sourceProjectKey, targetProjectKey);
	}

	@Override
	public void prepareForDeleteDocumentFolder(IFolder documentFolder, boolean projectDeleteContext) {
		getDocumentFolderHelper().prepareForDeleteDocumentFolder(documentFolder, projectDeleteContext);
	}
	
	@Override
	public void prepareForDeleteDocument(IItem documentItem, boolean projectDeleteContext) {
		getDocumentHelper().prepareForDeleteDocument(documentItem, projectDeleteContext);
	}

	public void copyApplicationSettings(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws NoSuchObjectException,
			RBACPermissionDeniedException, FieldValueAlreadyExistsException, InvalidFieldValueException, FieldValueRequiredException,
			DisabledAndRequiredException, InvalidDefaultFieldValueException, ObjectAlreadyExistsException, FieldValueLengthException,
			CannotDisableFieldException, InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException,
			HiddenAndRequiredException {
		getDocumentHelper().copyApplicationSettings(sourceProjectKey, targetProjectKey);
	}
	
	public void reconcileApplicationData(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws NoSuchObjectException, RBACPermissionDeniedException {
		getDocumentFolderHelper().reconcileApplicationData(sourceProjectKey, targetProjectKey);
	}

	public void copyApplicationFolders(ProjectKey sourceProjectKey,
			ProjectKey targetProjectKey) throws RBACPermissionDeniedException, NoSuchObjectException {
		getDocumentFolderHelper().copyApplicationFolders(sourceProjectKey, targetProjectKey);
		
	}



	@Override
	public List<FieldValueData> getFieldValueDataByDocumentIdAndValueType(DocumentKey documentId, String flexFieldName) throws NoSuchObjectException {
		return getDocumentHelper().getByDocumentIdAndValueType(documentId, flexFieldName);
	}
}
