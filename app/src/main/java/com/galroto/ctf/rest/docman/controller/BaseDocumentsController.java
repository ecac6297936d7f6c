/*
 * Implements the shared work behind the document REST endpoints: listing, filtering and sorting a
 * folder's documents, moving, copying, creating and deleting documents, converting request flex
 * fields, and reading or storing a project's default reviewers. Subclass controllers call these
 * protected methods. Each method resolves ids to paths, checks permissions through the inherited
 * checkPermission, calls the document, field, core and attachment services, and wraps the result
 * in a response entity. Move, copy and delete all go through isLockedDocument after a permission
 * check. The batch variants collect expected per-document failures in a map instead of stopping.
 * No state is kept between calls apart from two constants.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.rest.docman.entities.FilterDocumentsRequestEntity;
import com.galroto.ctf.rest.docman.entities.FlexFieldEntity;
import com.galroto.ctf.rest.docman.entities.GetDetailedDocumentEntity;
import com.galroto.ctf.rest.docman.entities.GetDetailedDocumentsEntity;
import com.galroto.ctf.rest.docman.entities.GetDocumentEntity;
import com.galroto.ctf.rest.docman.entities.GetDocumentsEntity;
import com.galroto.ctf.rest.docman.entities.GetReviewersEntity;
import com.galroto.ctf.rest.docman.entities.MoveDocumentsEntity;
import com.galroto.ctf.rest.docman.entities.PatchReviewersEntity;
import com.galroto.ctf.rest.docman.entities.PostDocumentEntity;
import com.galroto.ctf.rest.docman.entities.PostDocumentsResponseEntity;
import com.galroto.ctf.rest.docman.entities.PutDocumentsResponseEntity;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.tag.service.TagService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentDetailList;
import com.jalvinex.sf.server.services.docman.DocumentDetailRow;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.docman.DocumentListFilter;
import com.jalvinex.sf.server.services.docman.InvalidDocumentStatusException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;
import com.jalvinex.sf.server.types.ValueMap;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Holds no per-request state. The services it uses (docService, fieldService, coreService,
 * attachmentService, tagService) and helpers like checkPermission, getItemPath and
 * getDataListSorter come from the superclass chain.
 */
public class BaseDocumentsController extends DocManController {
	
	 /**
	  * Used only to log a rejected username during the date-pattern preference lookup in
	  * getFlexFieldsMap.
	  */
	 private static final Logger smLogger = Logger.getLogger(BaseDocumentsController.class);

	    /** The default datePattern for User Preference */
	    private static final String defaultDatePattern = "MM/dd/yyyy";
		
	/**
	 * Lists the folder without a filter and leaves paging to the entity. Offset and count pick the
	 * slice, and the resource space version number selects the entity format.
	 */
	protected GetDocumentsEntity getFolderDocuments(UriBuilder uriBuilder, FolderPath folderPath, String pathParamId,
			int offset, int count, UserSessionKey sessionKey, ResourceSpace resourceSpace)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		DocumentList documentList = docService.listDocuments(folderPath, null,
				new UserSessionKey[] { sessionKey });
		return GetDocumentsEntity.fromDocumentList(uriBuilder, documentList, offset,
				count, resourceSpace.getVersionNumber());
	}
	
	/**
	 * Detail-row version of getFolderDocuments. It passes an empty column list and false to
	 * listDocumentDetails, and also hands docService and the session key to the entity builder.
	 */
	protected GetDetailedDocumentsEntity getFolderDetailedDocuments(UriBuilder uriBuilder, FolderPath folderPath, String pathParamId,
			int offset, int count, UserSessionKey sessionKey, ResourceSpace resourceSpace)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
	    DocumentDetailList documentList
	            = docService.listDocumentDetails(folderPath, null , new ArrayList<String>(), false,
	                                             new UserSessionKey[]{sessionKey});


	    return GetDetailedDocumentsEntity.fromDocumentList(uriBuilder, documentList, offset,
	            count, resourceSpace.getVersionNumber(),docService,sessionKey);
	}
	
	/**
	 * Lists the folder through a filter built from the request, sorts the whole list in memory,
	 * and only then lets the entity apply offset and count, so paging runs over the sorted order.
	 * When no request entry is recognized the filter is null, the same value the plain listing
	 * passes.
	 */
	protected GetDocumentsEntity filterFolderDocuments(UriBuilder uriBuilder, FolderPath folderPath, String pathParamId,
			FilterDocumentsRequestEntity filterInfo, UserSessionKey sessionKey, ResourceSpace resourceSpace)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
		Filter filter = getDocumentsDataListFilter(filterInfo.getFilter());
		// Only fields in DOCUMENTS_SORTING_ALLOWED_FIELDS are allowed. The null check below covers
		// a request that yields no sorter.
		DataListSorter sorter = getDataListSorter(filterInfo.getSort(),
				GetDocumentsEntity.DOCUMENTS_SORTING_ALLOWED_FIELDS);

		DocumentList documentList = docService.listDocuments(folderPath, filter,
				new UserSessionKey[] { sessionKey });
		if (sorter != null) {
			sorter.sort(documentList);
		}

		return GetDocumentsEntity.fromDocumentList(uriBuilder, documentList, filterInfo.getOffset(),
				filterInfo.getCount(), resourceSpace.getVersionNumber());
	}
	
    /**
     * @param filterMap the generic filter map from the request
     * @return the data list filter.
     */
    private Filter getDocumentsDataListFilter(Map<String, Object> filterMap) {

    	// Stays null unless at least one entry produces a filter, so a null or empty map yields no
    	// filter at all.
    	FilterAndCombiner combiner = null;
        if (filterMap != null && filterMap.size() > 0) {
            // This list will hold all filter. At the end split this array to required array
            List<Filter> filterList = new ArrayList<Filter>();

            for (Map.Entry<String, Object> fieldFilter : filterMap.entrySet()) {
                String fieldName = fieldFilter.getKey();

                // Each entry maps a field name to a map holding a type and a value, for example
                // title mapped to type string with value abc.
                @SuppressWarnings("unchecked")
                Map<String, Object> filterInfo = (Map<String, Object>) fieldFilter.getValue();

                String filterType = (String) filterInfo.get("type");
                // String entries become contains-matches on id, title or lastModifiedByFullName.
                if ("string".equals(filterType)) {
                    Object o = null;
                    String match = (String) filterInfo.get("value");
                    if (fieldName.equals("id")) {
                        o = DocumentListFilter.ID;
                    } else if (fieldName.equals("title")) {
                        o = DocumentListFilter.TITLE;
                    } else if (fieldName.equals("lastModifiedByFullName")) {
                        o = DocumentListFilter.LAST_MODIFIED_BY_FULL_NAME;
                    }
                    filterList.add(StringFilter.newContainsFilter((StringFilterable) o, match));
                } else if ("date".equals(filterType)
                        && fieldName.equals("dateLastModified")) {
                    // For dateLastModified the value is epoch milliseconds, read through toString
                    // so either a number or numeric text works.
                    Object obj = filterInfo.get("value");
                    String match = obj.toString();
                    long dateVal = Long.parseLong(match);
                    Date matchDate = new Date(dateVal);
                    // The instant is widened to its whole local day. Example: a timestamp at 14:30
                    // becomes 00:00:00.000 of that day; adding one day and subtracting one second
                    // gives 23:59:59 of the same day as the upper bound.
                    Calendar cal = getCalendarWithoutTime(matchDate);
                    Date fromDate = cal.getTime();
                    cal.add(Calendar.DATE, 1);
                    cal.add(Calendar.SECOND, -1);
                    Date toDate = cal.getTime();
                    filterList.add(DateFilter.newBetweenFilter(DocumentListFilter.DATE_LAST_MODIFIED, fromDate, toDate));
                }
            }

            // Entries of any other type, or a date entry on another field, add nothing to the
            // list.
            if (filterList.size() > 0) {// In case of the filter fields doesn't match with keys.
                // All collected filters are ANDed, so a document must match every recognized
                // entry.
                Filter[] filterArray = filterList.toArray(new Filter[filterList.size()]);
                combiner = new FilterAndCombiner(filterArray);
            }

        }

        return combiner;
    }
    
    /**
     * Returns a Calendar in the JVM default time zone, set to midnight of the given date's day.
     * Callers then add to it, so a fresh instance is created on each call.
     */
    private Calendar getCalendarWithoutTime(final Date matchDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(matchDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

	/**
	 * Moves each id on its own and reports which moved and which failed, grouped under
	 * deleteFailure, unlockFailure, inReviewFailure or otherFailure. Create permission on the
	 * destination is checked once before the loop, so lacking it fails the whole request before
	 * anything moves.
	 */
	protected Response getMoveDocumentsResponse(MoveDocumentsEntity entity, UserSessionKey sessionKey, UserDO userDO,
			FolderPath folderPath) throws SfApplicationException {

		Set<String> successIds = new HashSet<String>();
		Map<String, Set<String>> failureMap = new HashMap<String, Set<String>>();

		checkPermission(userDO.getUsername(), DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT, folderPath, sessionKey);

		for (String documentId : entity.getDocumentIds()) {
			try {
				moveDocument(documentId, folderPath, sessionKey, userDO);
				successIds.add(documentId);
			} catch (RBACPermissionDeniedException e) {
				// Classified by message text, with delete tested first. moveDocument's own lock
				// refusal contains "unlock". A denial whose message holds neither word is recorded
				// in neither the success set nor any failure set.
				if (e.getMessage().contains("delete")) {
					failureMap.computeIfAbsent("deleteFailure", k -> new HashSet<String>()).add(documentId);// You do not have delete permission(s) only.
				} else if (e.getMessage().contains("unlock")) {// You do not have access to unlock document(s) only.
					failureMap.computeIfAbsent("unlockFailure", k -> new HashSet<String>()).add(documentId);
				}
			} catch (InvalidDocumentStatusException e) {
				failureMap.computeIfAbsent("inReviewFailure", k -> new HashSet<String>()).add(documentId);// Cannot move document Review Status only.
			} catch (NoSuchObjectException | PermissionDeniedException e) {// Document locked by or You do not have
											// view permission(s) only
				failureMap.computeIfAbsent("otherFailure", k -> new HashSet<String>()).add(documentId);
			} catch (SfSystemException e) {
				// Only a name clash in the destination counts as a per-document failure. Any other
				// system error is rethrown: the batch ends there, documents already moved stay
				// moved, and no partial result is returned.
				if(e.getCause() instanceof ObjectAlreadyExistsException) {//Conflict : a document with the same name already exists in the destination folder.
					failureMap.computeIfAbsent("otherFailure", k -> new HashSet<String>()).add(documentId);
				}else {
					throw e;
				}
			}
		}
		// Always a 200 response, even when every document failed. Callers read the failure map to
		// learn the outcome.
		return Response.ok().entity(new PutDocumentsResponseEntity(successIds, failureMap)).build();
	}

	/**
	 * Single-document move: unlike the batch form, every failure propagates as an exception. The
	 * response carries the moved document and a strong ETag built from its version id.
	 */
	protected Response getMoveDocumentResponse(String documentId,
			UserSessionKey sessionKey, 
			UserDO userDO, 
			ResourceSpace resourceSpace,
			FolderPath folderPath) throws SfApplicationException {

		checkPermission(userDO.getUsername(), DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT, folderPath, sessionKey);
		DocumentDO documentDO = moveDocument(documentId, folderPath, sessionKey,userDO);

		GetDocumentEntity responseEntity = GetDocumentEntity.fromDocumentDO(documentDO, resourceSpace.getVersionNumber());
		return Response.ok().entity(responseEntity).tag(new EntityTag(String.valueOf(responseEntity.getVersionId()), false)).build();
	}
	
	/**
	 * Order of steps: resolve the id to a path, require delete permission on the source, refuse if
	 * another user holds a lock, confirm the document can be read, move it, then read it back at
	 * its new path.
	 */
	protected DocumentDO moveDocument(String documentId, FolderPath folderPath, UserSessionKey sessionKey, UserDO userDO)
			throws SfApplicationException {
		ItemPath documentPath = getItemPath(documentId, sessionKey);

		checkPermission(userDO.getUsername(), DocumentType.CATEGORY_DELETE.DELETE, documentPath, sessionKey);

		if (isLockedDocument(documentPath, sessionKey, userDO)) {
			throw new RBACPermissionDeniedException(
					"You do not have access to unlock document(s) " + documentId);
		}

		/**
		 * Only check if document exists, but don't return this DO, because it will be
		 * out-dated later because of move
		 */
		docService.getDocumentData(documentPath, new UserSessionKey[] { sessionKey });
		docService.moveDocument(documentPath, folderPath, new UserSessionKey[] { sessionKey });
		/**
		 * Use the new itemPath, item name doesn't change in move operation
		 */
		DocumentDO documentDO = docService.getDocumentData(new ItemPath(folderPath, documentPath.getItemName()),
				new UserSessionKey[] { sessionKey });
		return documentDO;
	}
	
	/**
	 * Batch copy that mirrors getMoveDocumentsResponse. Source ids that copied go to successIds
	 * and the guids of the new documents go to newDocIds. Any RBAC denial, including
	 * copyDocument's lock refusal, is filed as unlockFailure; missing objects and other permission
	 * errors go to otherFailure. All other exceptions propagate and end the batch.
	 */
	protected Response getCopyDocumentsResponse(Set<String> copyFromIds, FolderPath folderPath,UserSessionKey sessionKey, UserDO userDO) throws SfApplicationException {
		Set<String> successIds = new HashSet<String>();
		Map<String, Set<String>> failureMap = new HashMap<String, Set<String>>();
		Set<String> newDocIds = new HashSet<String>();

		checkPermission(userDO.getUsername(), DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT, folderPath, sessionKey);

		for (String documentId : copyFromIds) {
			try {
				DocumentDO documentDO = copyDocument(documentId, folderPath, sessionKey, userDO);
				successIds.add(documentId);
				newDocIds.add(documentDO.getId().getGuid());
			}
			catch (RBACPermissionDeniedException e) {
				failureMap.computeIfAbsent("unlockFailure", k -> new HashSet<String>()).add(documentId);
			}
			catch (NoSuchObjectException | PermissionDeniedException e) {
				failureMap.computeIfAbsent("otherFailure", k -> new HashSet<String>()).add(documentId);
			}
		}
		return Response.ok().entity(new PostDocumentsResponseEntity(successIds, failureMap, newDocIds)).build();
	}
	
	/**
	 * Single-document copy. Like getMoveDocumentResponse, it returns the new document with a
	 * strong ETag from its version id.
	 */
	protected Response getCopyDocumentResponse(String documentId, UserSessionKey sessionKey, UserDO userDO,  ResourceSpace resourceSpace, FolderPath folderPath)
			throws SfApplicationException {
		checkPermission(userDO.getUsername(), DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT, folderPath, sessionKey);
		DocumentDO documentDO = copyDocument(documentId, folderPath, sessionKey, userDO);
		GetDocumentEntity responseEntity = GetDocumentEntity.fromDocumentDO(documentDO, resourceSpace.getVersionNumber());
		return Response.ok().entity(responseEntity).tag(new EntityTag(String.valueOf(responseEntity.getVersionId()), false)).build();
	}
	
    /**
     * Creates a new document in folderPath from the source's metadata, stored file and flex
     * fields, plus its tags when the copy stays in one project. The copy is titled "Copy of " plus
     * the source title and linked back to the source through an association. On the source only
     * view permission is checked here; create permission on the destination is checked by the
     * callers.
     */
    protected DocumentDO copyDocument(String documentId, FolderPath folderPath, UserSessionKey sessionKey, UserDO userDO)
            throws SfApplicationException {
    	//1.resolve the path of the source document
    	ItemPath documentPath = getItemPath(documentId, sessionKey);                                                      
    	
    	//2.check that the login user has permission to view this document
    	checkPermission(userDO.getUsername(), DocumentType.CATEGORY_VIEW.VIEW, documentPath, sessionKey);
    	
    	//3.check whether it is a locked document
    	if (isLockedDocument(documentPath, sessionKey, userDO)) {
    		throw new RBACPermissionDeniedException("You do not have access to unlock document(s) "+ documentId);
    	}

    	//4.get the source document DO to get the information for copying the file from source document
    	DocumentDO documentDO = docService.getDocumentData(documentPath,new UserSessionKey[] {sessionKey});
    	// Flex field values come from the source, but the field definitions come from the
    	// destination project's docman.root folder, and both are passed to
    	// createDocumentWithAssociation.
    	ValueMap orgDocumentFlexFields = documentDO.getFlexFields();
    	FolderKey desDocRootKey =docService.getDocumentFolderKey(folderPath.getProjectPath().toString(), "docman.root",new UserSessionKey[] {sessionKey});
		FieldDO[] fields =fieldService.getAllFields(desDocRootKey, true,new UserSessionKey[] {sessionKey});

    	// Stays null for a copy into another project, so no tags are passed there.
    	Set<String> tagIds = null;
    	//5.get the tag ids only when coping in the same project.
    	if(folderPath.getProjectPathString().equals(documentPath.getProjectPathString())) {
    		tagIds = documentDO.getTagIds();
    	}
    	
       	String newTitle = "Copy of "+documentDO.getTitle();//generate new title

 
    	// Without a source file key these stay null and 0, and only the file URL from the source
    	// is carried over below.
    	GuidKey fileKey = null;
    	long fileSize = 0;
		try {
			RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
			//copy the file of the source document for the new document
			GuidKey origFileKey = documentDO.getFileKey();
			if(origFileKey !=null) {
				// A new stored file is made from the source's stored file; its size is read from
				// the original key.
				fileKey = fileStorage.copyStoredFile(origFileKey);
				fileSize = fileStorage.getFileSize(origFileKey);
			}
		} catch (IOException ex) {
			 // Any storage I/O failure is reported as invalid input, and the copy ends before any
			 // document is created.
			 throw new InvalidInputException("Invalid document format");
		}
		
		
		//When copying to another project the status must exist in the destination status field, otherwise the default status is used.
		String documentStatus = documentDO.getStatus();
		FieldDO statusField =fieldService.getFieldData(desDocRootKey,"status", new UserSessionKey[] {sessionKey});
		// Status rule: a null or Review status becomes the destination's default. In another
		// project, a status is kept only if the destination status field lists it. Within one
		// project, any other status is kept. Example: Approved copied into a project whose status
		// values lack it gets that project's default.
		if (null == documentStatus||"Review".equals(documentStatus)) {
			documentStatus = getDefaultFieldValue(statusField);
		} else if (!documentPath.getProjectPath().equals(folderPath.getProjectPath())) {
			documentStatus = getStatusFieldValue(documentDO.getStatus(), statusField);
		}
		//6.copy document and create association between source document and designed new document
		String associationMessage = String.format("Document %s was created as a copy of document %s", new String[] {newTitle,documentDO.getTitle()});
		// The three false flags sit where createDocument passes createLocked,
		// createDownloadRestricted and allowForceUnlock. The source key and path are passed as the
		// association target.
		documentDO =docService.createDocumentWithAssociation(folderPath, newTitle, 
				documentDO.getDescription(), documentDO.getVersionComment(), documentDO.getLocale(), 
				documentDO.getMimeType(), documentDO.getFileName(), fileKey, fileSize, 
				documentDO.getFileUrl(), documentStatus, false, false, false,orgDocumentFlexFields,
				fields,documentDO.key(), associationMessage, documentPath, tagIds, new UserSessionKey[] {sessionKey});

		return documentDO;
    }
    /**
     * Returns the value of the first entry flagged as default, or the literal Draft when no entry
     * is flagged, including when the field has no values.
     */
    private String getDefaultFieldValue(FieldDO field) {
    	String defaultValue = "Draft";
    	FieldValueDO[] fieldValues =field.getFieldValues();
    	for(FieldValueDO fieldValue: fieldValues) {
    		if(fieldValue.getIsDefault()) {
    			defaultValue = fieldValue.getValue();
    			break;
    		}
    	}
    	return defaultValue;
    }
    
    /**
     * Exact, case-sensitive match against the destination's values. For example, a source status
     * Open is kept only if the destination lists Open; otherwise the destination default is used.
     */
    private String getStatusFieldValue(String statusValue,FieldDO destStatusField) {
    	for(FieldValueDO fieldValue : destStatusField.getFieldValues()) {
    		if (fieldValue.getValue().equals(statusValue)) return statusValue;
    	}
    	return getDefaultFieldValue(destStatusField);
    }

	/**
	 * Creates a document from an uploaded file in this order: validate the entity, resolve the
	 * folder, check create permission, store the upload, enforce the attachment size rule, resolve
	 * an optional association, then build flex fields and call the service. The upload is stored
	 * before the size rule runs, so the rule sees the stored file's size.
	 */
	protected GetDetailedDocumentEntity createDocument(String docfolderid, PostDocumentEntity entity,
			UserSessionKey sessionKey, UserDO userDO, int entityVersion) throws SfApplicationException {
		entity.validate();
		FolderPath folderPath = getFolderPath(docfolderid, sessionKey);		
		
		checkPermission(userDO.getUsername(), DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT, folderPath, sessionKey);
		
		GuidKey fileKey = getFileStorageUtil().storeFile(entity.getFileId(), userDO, sessionKey);
		
		StoredFileDO storedFile = new StoredFileDO();
		storedFile.setRawFileId(fileKey);//ses_file guid
		storedFile.setFileName(entity.getFileName());
		storedFile.setMimeType(entity.getMimeType());
		storedFile.setFileSize(getFileStorageUtil().getStoredFileSize(fileKey,sessionKey)); //the function to get the file size
		
		StoredFileDO[] storedFileArr = { storedFile };
		// A true result means the file breaks the rule. The message quotes the configured document
		// upload limit in MB.
		if (attachmentService.checkAttachSizeRule(storedFileArr, DocManApplication.getName(), new UserSessionKey[] { sessionKey })) 
		{
            double defaultFileSize = configurationHelperBean.getConfiguration().getDocumentMaxFileUploadSize();
            throw new IllegalArgumentException("The uploaded file size exceeded the maximum allowed limit which is "+defaultFileSize+"MB");
		}
		ObjectKey associationKey =null;
		// The association is optional. When one is given, the caller must be able to view its
		// target, or the request fails as if that object did not exist.
		if(entity.getAssociationId()!=null && !entity.getAssociationId().isEmpty()) {
			associationKey = coreService.getObjectKey(entity.getAssociationId(), new UserSessionKey[] {sessionKey});
			boolean checkView =checkPermissionForView(sessionKey,userDO.getUsername(),associationKey);
			if (!checkView) {
				throw new NoSuchObjectException("Associated Object does not have view Permission");
			}
		}
		
		FolderKey desDocRootKey =docService.getDocumentFolderKey(folderPath.getProjectPath().toString(), "docman.root",new UserSessionKey[] {sessionKey});
		// Fetches the destination project's field definitions from its docman.root folder; they
		// are passed alongside the flex values.
		FieldDO[] fields =fieldService.getAllFields(desDocRootKey,new UserSessionKey[] {sessionKey});

		FlexFieldEntity[] flexFields =entity.getFlexfields();
		ValueMap flexFieldMap = getFlexFieldsMap(flexFields,userDO.getUsername(),sessionKey);
		// The locale is fixed to US, and no file URL or source path is given. The file size is
		// asked of storage again rather than reused from storedFile.
		DocumentDO documentData = docService.createDocumentWithAssociation(folderPath, entity.getTitle(), entity.getDescription(), entity.getVersionComment(), Locale.US,
				entity.getMimeType(), entity.getFileName(), fileKey, getFileStorageUtil().getStoredFileSize(fileKey,sessionKey), null, entity.getStatus(),
				entity.isCreateLocked(), entity.isCreateDownloadRestricted(), entity.isAllowForceUnlock(),flexFieldMap, fields,		associationKey, entity.getAssociationDescription(), null,
				entity.getTagIds(), new UserSessionKey[] { sessionKey });
		
		return GetDetailedDocumentEntity.fromDocumentDO(documentData,entityVersion);
	}
	
	/**
	 * Uses the same guard order as moveDocument: delete permission, then the lock check, then the
	 * delete.
	 */
	protected void deleteDocument(String documentId, UserDO userDO, UserSessionKey sessionKey) throws SfApplicationException {
		ItemPath documentPath = getItemPath(documentId, sessionKey);

		checkPermission(userDO.getUsername(), DocumentType.CATEGORY_DELETE.DELETE, documentPath, sessionKey);

		if (isLockedDocument(documentPath, sessionKey, userDO)) {
			throw new RBACPermissionDeniedException("You do not have access to unlock document(s) " + documentId);
		}

		docService.deleteDocument(documentPath, new UserSessionKey[] { sessionKey });
	}
	
	/**
	 * Returns true if the document is locked by another user and the lock cannot be forced.
	 */
	protected boolean isLockedDocument(ItemPath documentPath, UserSessionKey sessionkey, UserDO userDO) throws SfApplicationException {
		try {
			DocumentDO documentDo = docService.getDocumentData(documentPath, new UserSessionKey[] { sessionkey });
			// Never blocked when the document is unlocked, locked by this same user, or the caller
			// is a super user.
			if (documentDo.getLockedBy() == null || userDO.getUsername().equals(documentDo.getLockedBy()) || userDO.getIsSuperUser()) {
				return false;
			}
			// A lock that allows force unlock does not block a caller who holds FORCE_UNLOCK.
			// false is returned only if checkPermission returns normally; otherwise its exception
			// propagates.
			if (documentDo.getAllowForceUnlock()) {
				checkPermission(userDO.getUsername(), DocumentType.CATEGORY_ADMIN.FORCE_UNLOCK, documentPath,sessionkey);
				return false;
			}
			return true;
		} catch (PermissionDeniedException e) {
			throw e;
		}
	}
	/**
	 * Converts request flex fields into a ValueMap keyed by field name. Type names are compared
	 * exactly, so only the DATE and USER display type values and the literal String are accepted;
	 * anything else fails the whole request. A null or empty array yields an empty map without a
	 * preference lookup.
	 */
	protected ValueMap getFlexFieldsMap(FlexFieldEntity[] flexfields, String userName, UserSessionKey sessionKey) {
		ValueMap valueMap = new ValueMap();
		if (flexfields== null || flexfields.length == 0) {
			return valueMap;
		}
		// The user's DatePattern preference replaces the MM/dd/yyyy default unless it is empty or
		// the username lookup is rejected.
		String datePattern = defaultDatePattern;
		try {
            // Preference datePattern
        	datePattern = (String) coreService.getPreferenceValue(UserType.getType(), userName, null, "DatePattern", new UserSessionKey[] { sessionKey });
			if (StringUtil.isEmpty(datePattern)) {
			    datePattern = defaultDatePattern;
            }
		} catch (InvalidUsernameException e) {
            smLogger.error("InvalidUsernameException when try to get User DatePattern"+e);
		}

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);
		for (FlexFieldEntity entity : flexfields) {
			String fieldName = entity.getName();
			Set<String> values = entity.getValues();
			String fieldType = entity.getType();
			if (FieldDisplayType.DATE.getValue().equals(fieldType)) {
				// Only the first value of a date field is used, parsed with the pattern chosen
				// above.
				valueMap.putDate(fieldName, getDateFromValue(fieldName, values.iterator().next(), simpleDateFormat));
			} else if (FieldDisplayType.USER.getValue().equals(fieldType)) {
				valueMap.putUserValueDOs(fieldName,getUserValueDOs(values, sessionKey));
			} else if ("String".equals(fieldType)) {
				// A null value set is stored as a null array rather than being skipped.
				valueMap.putValues(fieldName,
						values == null ? null : values.toArray(new String[values.size()]));
			}else {
				throw new InvalidInputException("flexfields",fieldType + " Invalid display type. Allowed types are(String, USER, DATE).");
			}
		}
		return valueMap;
	}
	
	/**
	 * Parses one date value, rejecting text that does not parse or whose year is below 1000. With
	 * a yyyy pattern a short year is read literally, so a year written as 21 parses as year 21 and
	 * is rejected. A null value returns null.
	 */
	public static Date getDateFromValue(String fieldName, String value, SimpleDateFormat simpleDateFormat) {
		if (value == null) {
			return null;
		}
		Date date = null;
		try {
			date = simpleDateFormat.parse(value);
		} catch (ParseException e) {
			throw new InvalidInputException("flexfields", "Invalid value for field: " + fieldName
                    + " Date must be entered in " + simpleDateFormat.toLocalizedPattern() + " format.");
		}
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		if (cal.get(Calendar.YEAR) < 1000) // year value can't be less than 1000
		{
			throw new InvalidInputException("flexfields", "Invalid value for field: " + fieldName
                    + " Date must be entered in " + simpleDateFormat.toLocalizedPattern() + " format.");
		}
		return date;
	}
	
    /**
     * Get user value id from id string.
     * 
     * @param userIds User Ids
     * @param sessionKey User Session Key
     * @return User Value Data Object
     */
    public UserValueDO[] getUserValueDOs(Set<String> userIds, UserSessionKey sessionKey) {
        // Null or empty input gives an empty array, never null.
        if (userIds == null || userIds.size() == 0) {
            return new UserValueDO[] {};
        }
        int size = userIds.size();
        String[] userIdsArr = userIds.toArray(new String[size]);
        UserValueDO[] flexUserValueDOs = new UserValueDO[size];

        for (int i = 0; i < size; i++) {
            // Slots follow the set's iteration order. An id with no matching user leaves a null
            // slot.
            flexUserValueDOs[i] = getUserValueData(userIdsArr[i].toString());
        }
        return flexUserValueDOs;
    }

    /**
     * Get User Value DO from User Id.
     * 
     * @param userId User Id
     * @return User Value Data Object
     */
    private UserValueDO getUserValueData(String userId) {
        // Looks up the user by key, passing an empty session key array. An unknown id returns null
        // instead of throwing, and so does a null id.
        UserService userService = ServiceUtil.getUserService();
        UserValueDO userValueDO = null;
        try {
            if (userId != null) {
                UserDO userDO = userService.getUserDataByUserKey(new UserKey(userId), false, false, new UserSessionKey[] {});
                userValueDO = new UserValueDO();
                userValueDO.setUserKey(userDO.key());
                userValueDO.setUsername(userDO.getUsername());
                userValueDO.setFullName(userDO.getFullName());
            }
            return userValueDO;
        } catch (NoSuchObjectException e) {
            return null;
        }
    }

	/**
	 * Builds the filter through docService, which receives the raw request map. The tagNames entry
	 * is also copied into a separate string map passed as the external filter. Rows are sorted in
	 * memory before the entity applies offset and count. cols selects the detail columns, and true
	 * is passed where the plain detail listing passes false.
	 */
	protected GetDetailedDocumentsEntity filterFolderDocumentDetails(UriBuilder uriBuilder, FolderPath folderPath,
			String pathParamId, FilterDocumentsRequestEntity filterInfo, ResourceSpace resourceSpace,
			List<String> cols, UserSessionKey sessionKey)throws RBACPermissionDeniedException,
			SearchQuerySyntaxException, PermissionDeniedException, NoSuchFilterException, NoSuchObjectException {
		Filter filter = docService.getDocumentsListFilter(filterInfo.getFilter() , folderPath,
				new UserSessionKey[] { sessionKey });
		Map<String,String> externalFilter = new HashMap<String,String>();
		Map requestFilter = filterInfo.getFilter();
		TagService tagService = this.tagService;
		Map<String,Object> tagFilter = (Map<String,Object>)requestFilter.get("tagNames");
		if(tagFilter != null) {
			TagService fieldTagService = this.tagService;
			// Forwards only the value string of the tagNames entry, under the same key.
			externalFilter.put("tagNames",(String)tagFilter.get("value"));
		}
		DataListSorter sorter = getDataListSorter(filterInfo.getSort(),
				GetDocumentsEntity.DOCUMENTS_SORTING_ALLOWED_FIELDS);
		DocumentDetailList<DocumentDetailRow> documentDetailList = docService.listDocumentDetails(folderPath, filter,
				externalFilter,cols,true,new UserSessionKey[] { sessionKey });
		if (sorter != null) {
			sorter.sort(documentDetailList);
		}

		return GetDetailedDocumentsEntity.fromDocumentList(uriBuilder, documentDetailList, filterInfo.getOffset(),
				filterInfo.getCount(), resourceSpace.getVersionNumber(),docService,sessionKey);
	}

	/**
	 * Default reviewers are kept as one comma-separated preference on the project's docman.root
	 * folder. For example, u1,u2 gives [u1, u2]; a missing or empty value gives an empty list.
	 */
	protected GetReviewersEntity getReviewers(FolderPath folderPath, UserSessionKey sessionKey) throws SfApplicationException {
		FolderKey dfRootKey = docService.getDocumentFolderKey(folderPath.getProjectPath().toString(),
				"docman.root", new UserSessionKey[] { sessionKey });
		String reviewers = (String) coreService.getPreferenceValue(DocumentFolderType.getType(), null,
				dfRootKey, "Default_Document_Reviewers", new UserSessionKey[] { sessionKey });
		List<String> reviewersList = new ArrayList<String>();
		if (reviewers != null && reviewers.length() > 0) {
			reviewersList = new ArrayList<String>(Arrays.asList(reviewers.split(",")));
		}
		return new GetReviewersEntity(reviewersList);
	}
	
	/**
	 * Replaces the preference with the given names joined by commas. Returns the list re-split
	 * from the stored string, so an empty list is stored as an empty string and returned as an
	 * empty list.
	 */
	protected GetReviewersEntity setReviewers(FolderPath folderPath, PatchReviewersEntity entity, UserSessionKey sessionKey) throws SfApplicationException {
		FolderKey dfRootKey = docService.getDocumentFolderKey(folderPath.getProjectPath().toString(), "docman.root", new UserSessionKey[] {sessionKey});
		String reviewers = String.join(",", entity.getReviewers());
		coreService.setPreference(DocumentFolderType.getType(), null, dfRootKey, "Default_Document_Reviewers",
                reviewers, new UserSessionKey[] { sessionKey });
		List<String> reviewersList = new ArrayList<String>();
		if(reviewers != null && reviewers.length() > 0) {
			reviewersList = new ArrayList<String>(Arrays.asList(reviewers.split(",")));
		}
		return new GetReviewersEntity(reviewersList);
	}

}
