/*
 * Drives the create-document page. On first display it seeds flex-field defaults, tag details and
 * workflow data for the input page. On submit it validates the form and stores the content as an
 * uploaded file, as UTF-8 text, or as a URL. It then checks required flex fields and calls the
 * document service, with or without an association. Configuration read at the start decides
 * whether an association is required and whether status is forced to Draft. Request and session
 * attributes such as flexfieldsMap and fieldNameList are shared with the input page, and every
 * failure returns to the input forward with errors or session messages.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.apps.page.PceActionUtil;
import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;
import com.jalvinex.sf.client.util.DocumentUtil;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.TagUtil;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.TeamForgeCookie;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.FilenameUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.wiki.WikiTranslator;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentFieldRequiredException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentAssociationException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentAssociationStatusException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentContentException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

public class CreateDocumentAction extends AbstractAction {
	
	private static Logger smLogger = Logger.getLogger(CreateDocumentAction.class);
	
	/**
	 * Name of the cookie that successForward adds when the user submits with the Save button.
	 */
	public static final String DOCUMENT_COOKIE_NAME_PREFIX = "IsDocumentCreated";
	
	/**
	 * Submitted button value that lets an external link failing the safety check still be saved.
	 */
	public static final String FORM_IGNORE_ERRORS = "SaveIgnoreErrors";
	
	/**
	 * Submitted button value that selects the Save branch in successForward, where it is compared
	 * ignoring case.
	 */
	public static final String FORM_SAVE = "Save";
	
	public static final String SOURCE_ID_BOX = "idBox";
	
	
    /**
     * Setup runs on every request, submitted or not: it reads configuration flags, loads the
     * folder fields, sets up workflow transitions and resolves tags. A submitted form then goes
     * through validation, content storage and flex-field checks before createDocument. A first
     * display instead goes through goToInputForward to seed defaults.
     */
    @Override
    public ActionForward protectedExecute(
        ActionMapping actionMapping,
        ActionForm actionForm,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException, NoSuchObjectException, PermissionDeniedException {

    	ActionErrors errors = new ActionErrors();
    	
        ServiceUtil.getDocumentService();
        FolderPath folderPath = getFolderPath();
        AccessControl.populatePermissionMapGeneral(request, DocumentType.CATEGORY_EDIT.EDIT);

        UserSessionKey sessionKey = getSessionKey();
    	ConfigurationDO configuration = SfConfiguration.getConfiguration();
    	boolean requireAssociation = configuration.getRequireAssociationOnDocumentCreate();
    	boolean isArtifactOpen = configuration.getRequireArtifactToBeOpenOnDocumentAssociation();
    	String allowedAssociationType = configuration.getAllowedAssociationTypeOnDocumentCreate();
    	// True only for an exact, case-sensitive match, so an empty or null setting gives false.
    	boolean isTracker = !StringUtil.isEmpty(allowedAssociationType) &&
    						allowedAssociationType.equals("TrackerArtifact");
    	request.setAttribute("requireAssociation", requireAssociation);
    	request.setAttribute("isTracker", isTracker);
    	request.setAttribute("isArtifactOpen", isArtifactOpen);
    	// Warnings are suppressed only on first display, when nothing has been submitted yet.
    	request.setAttribute("suppressWarning", ! isSubmitted());
    	boolean disableDocumentStatusButton = configuration.getDisableDocumentStatusButton();
    	String projectId = getProjectKey().getGuid();
    	CreateDocumentForm documentForm = (CreateDocumentForm) actionForm;
    	
    	// Fields are loaded before workflow transitions are set up, and the same array is reused
    	// later for required checks, name mapping and the input page.
    	FolderKey documentRootKey = getDocumentRootFolderKey(folderPath.getProjectPath().toString());
    	FieldDO[] fields = updateFieldsMap(documentRootKey, request, errors, sessionKey);
    	setWorkflowTransitions(request, documentRootKey);
    	
    	// A LinkedHashSet keeps first-seen order and drops repeats: "a,b,a" becomes [a, b].
    	// Entries are not trimmed, so " b" and "b" stay distinct.
    	Set<String> tagIds = new LinkedHashSet<String>();
    	String tagListStr = request.getParameter("selectedTagIds");    	
    	// An absent or blank parameter leaves the set empty, and the empty set is still passed on
    	// for filtering.
    	if(tagListStr != null && tagListStr.trim().length() > 0){
    		String[] tagIdArr = tagListStr.split(",");
    		if(tagIdArr != null && tagIdArr.length > 0){
    			for(String tagId : tagIdArr){
    				tagIds.add(tagId);			
    			}
    		}    		
    	}
    	
    	TagUtil.filterValidTagIdsAndSetTagDetails(request, projectId, tagIds, sessionKey);    	
    	
    	if (isSubmitted()) { 	
    		// Basic form checks run first, so a missing title or content returns before any
    		// storage work.
    		validate(request, documentForm, errors, disableDocumentStatusButton);
    		if (!errors.isEmpty()) {
    			// The entered flex values are put in both request and session so the input page
    			// can show them again.
    			request.setAttribute("flexfieldsMap", documentForm.getFlexFieldsMap());
    			request.getSession().setAttribute("flexfieldsMap", documentForm.getFlexFieldsMap());
    			saveErrors(request, errors);
    			return findInputForward(actionMapping, request.getParameterMap());
    		}
    		// The association check runs only after basic validation passes, and it reports
    		// through a session message, not through the errors collection.
    		if (requireAssociation && StringUtil.isEmpty(documentForm.getAssociation())) {
    			SessionMessages.addSessionMessage(request, "error.missing-association");
    			return findInputForward(actionMapping, request.getParameterMap());
    		}
    		String status;
    		// With the status button disabled, the submitted status is ignored and every new
    		// document starts as Draft.
    		if (disableDocumentStatusButton) {
    			status = "Draft";
    		}
    		else {
    			status = documentForm.getStatus();
    		}
    		
    		RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
    		// These stay null or zero for the URL option, which stores no content and passes only
    		// fileUrl.
    		GuidKey contentKey = null;
    		String mimetype = null;
    		String filename = null;
    		String fileUrl = null;
    		long fileSize = 0;

    		if ("fromFile".equals(documentForm.getCreateOption())) {
    			FormFile uploadedFile = documentForm.getFile();
    			
    			// This form-file type supplies the size as a long. Other FormFile implementations
    			// report it through getFileSize, which returns an int.
    			if (uploadedFile instanceof CtfCommonsMultipartRequestHandler.CtfCommonsFormFile) {
    				fileSize = ((CtfCommonsMultipartRequestHandler.CtfCommonsFormFile)uploadedFile).getFileSizeInLong();
    			} else {
    				fileSize = uploadedFile.getFileSize();
    			}
    			// A zero size is recorded but does not return yet, so the filename check can add
    			// its error in the same round.
    			if (fileSize == 0) {
    				errors.add("file", new ActionError("errors.invalid-file"));
    			}
    			
    			try {
    				FilenameUtil.checkValidFiletoUpload(uploadedFile.getFileName());
    			} catch (InvalidFileUploadException e) {
    				errors.add("file", new ActionError("error.file.upload.restricted", e.getFileName()));
    			}
    			
    			if (!errors.isEmpty()) {
    				saveErrors(request, errors);
    				request.setAttribute("flexfieldsMap", documentForm.getFlexFieldsMap());
        			request.getSession().setAttribute("flexfieldsMap", documentForm.getFlexFieldsMap());
    				return findInputForward(actionMapping, request.getParameterMap());
    			}
    			
    			StoredFileDO fileData = new StoredFileDO();
    			fileData.setFileName(uploadedFile.getFileName());
    			fileData.setMimeType(uploadedFile.getContentType());
    			fileData.setFileSize(fileSize);
    			AttachmentService attachmentService = ServiceUtil.getAttachmentService();
    			// A true result is treated as the document size rule being exceeded, and the error
    			// message quotes the configured maximum upload size.
    			if (attachmentService.checkAttachSizeRule(new StoredFileDO[]{fileData}, DocManApplication.getName(), new UserSessionKey[]{sessionKey})) {
    				ConfigurationDO configDO = SfConfiguration.getConfiguration ();
    				errors.add("file", new ActionError("error.attach.file.excess", configDO.getDocumentMaxFileUploadSize()));
    				saveErrors(request, errors);
    				request.setAttribute("flexfieldsMap", documentForm.getFlexFieldsMap());
        			request.getSession().setAttribute("flexfieldsMap", documentForm.getFlexFieldsMap());
    				return findInputForward(actionMapping);
    			}
    			
    			// The stream is closed in finally even if storing it throws.
    			InputStream in = uploadedFile.getInputStream();
    			try {
    				contentKey = fileStorage.storeInputStream(in);
    			} finally {
    				in.close();
    			}
    			mimetype = uploadedFile.getContentType();
    			filename = uploadedFile.getFileName();
    			// The size is read back from storage and replaces the size the upload reported.
    			fileSize = fileStorage.getFileSize(contentKey);
    			if (smLogger.isDebugEnabled()) {
    				// The debug line logs the size the upload reported, not the stored size read
    				// just above.
    				smLogger.debug("Upload File: (" + filename + ") Size: (" + uploadedFile.getFileSize() + ")");
    			}
    		}
    		else if ("fromText".equals(documentForm.getCreateOption())) {
    			String textContent = documentForm.getTextContent();
    			// Text content is stored as UTF-8 and given a name built from the title, so a
    			// title of "Notes" becomes "Notes.txt".
    			contentKey = fileStorage.storeTextFile(textContent, "utf-8");     
    			mimetype = "text/plain";
    			filename = documentForm.getTitle() + ".txt";
    			fileSize = fileStorage.getFileSize(contentKey);            		
    		}
    		else {
    			// Any other create option, null included, is treated as a URL document.
    			fileUrl = documentForm.getUrlContent();
    			// Reject unsafe external links unless the user chose to save ignoring errors
    			if (!WikiTranslator.isSafeExternalLink(fileUrl) && ! FORM_IGNORE_ERRORS.equals(getSubmittedValue())) {
    				errors.add("urlContent", new ActionError("errors.invalid-url"));
    				saveErrors(request, errors);
   					// This flag tells the input page to offer the button whose value is
   					// FORM_IGNORE_ERRORS, so a resubmit can bypass this check.
   					request.setAttribute("showSaveWithErrors", Boolean.TRUE);
   					request.setAttribute("flexfieldsMap", documentForm.getFlexFieldsMap());
   					request.getSession().setAttribute("flexfieldsMap", documentForm.getFlexFieldsMap());
    				return findInputForward(actionMapping, request.getParameterMap());
    			}
    		}
    		// Errors from the required-field check, the id-to-name mapping and setFieldsMap (with
    		// addFVErrors true) build up in one collection before a single isEmpty check.
    		checkRequiredFlexFields(fields, documentForm, errors, request);
    		ValueMap flexFields = DocumentUtil.getNameMapFromIdMap(getSessionKey(), errors, documentForm.getFlexFieldsMap(), fields, request);
    		setFieldsMap(request, errors, true, fields, flexFields);
    		if (!errors.isEmpty()) {
    			saveErrors(request, errors);
    			return goToInputForward(actionMapping, request, documentForm, fields);
            }
    	
    		// Everything is now validated and stored, so the document service call and its
    		// exception handling are left to createDocument.
    		return createDocument(actionMapping, request, response, folderPath, documentForm, requireAssociation,
    					configuration, mimetype, filename, contentKey, fileSize, fileUrl, status, flexFields, fields,
    					tagIds, sessionKey);
        }
    	else{
    		// A smart-return page id is kept on the form so that successForward can send the user
    		// back to that page after a Save.
    		String returnVal = PceActionUtil.processSmartReturn(request, getSessionKey());
    		if (returnVal != null){
        		documentForm.setPageId(returnVal);
        	}
    		// Localized "none" label kept in the session for rendering empty field choices.
    		String noneValue = MessageUtil.renderString(request, SfMainApplication.getName(), "value.none");
    		request.getSession().setAttribute("noneDisplayValue", noneValue);
    		return goToInputForward(actionMapping, request, documentForm, fields);
    	}
    	
    }

	/**
	 * Creates the document through one of two service calls, which differ only in the association
	 * arguments. Each checked exception becomes a session message and a return to the input
	 * forward, and a successful call goes on to successForward.
	 */
	private ActionForward createDocument(ActionMapping actionMapping, HttpServletRequest request,
			HttpServletResponse response, FolderPath folderPath, CreateDocumentForm documentForm, boolean requireAssociation,
			ConfigurationDO configuration, String mimetype, String filename, GuidKey contentKey, long fileSize,
			String fileUrl, String status, ValueMap flexFields, FieldDO[] fields, Set<String> tagIds, UserSessionKey sessionKey)
			throws IOException {
		DocumentService docMan = ServiceUtil.getDocumentService();
		DocumentDO documentData;
		try {
			if (requireAssociation) {
				// The association id is trimmed before it is resolved to an object key.
				String dstId = documentForm.getAssociation().trim();
				String comment = documentForm.getAssociationComment();
				ObjectKey dstObject = ReservedParams.getSpecifiedObjectKey(sessionKey, dstId);
				// Without view permission on the target, a NoSuchObjectException is thrown, so the
				// catch below reports it the same way as a missing object, as an invalid
				// association.
				Operation operation = dstObject.getObjectType().findOperationByName("view.view");
				if (!AccessControl.hasPermission(request, operation, dstObject)) {
					throw new NoSuchObjectException("Associated Object does not have view Permission");
				}
				documentData = docMan.createDocumentWithAssociation(folderPath,
						documentForm.getTitle(),
						documentForm.getDescription(),
						documentForm.getVersionComment(),
						configuration.getSystemDefaultLocale(),
						mimetype,
						filename,
						contentKey,
						fileSize,
						fileUrl,
						status,
						documentForm.getCreateLocked(),
						documentForm.getDownloadRestricted(),
						documentForm.getAllowForceUnlock(),
						flexFields,
						fields,
						dstObject,
						comment,
						null, 
						tagIds,
						new UserSessionKey[] {sessionKey});

			}
			else {
				// Without a required association, the document is created with no linked object or
				// comment.
				documentData = docMan.createDocument(folderPath,
						documentForm.getTitle(),
						documentForm.getDescription(),
						documentForm.getVersionComment(),
						configuration.getSystemDefaultLocale(),
						mimetype,
						filename,
						contentKey,
						fileSize,
						fileUrl,
						status,
						documentForm.getCreateLocked(),
						documentForm.getDownloadRestricted(),
						documentForm.getAllowForceUnlock(),
						flexFields,
						fields, 
						tagIds,
						new UserSessionKey[] {sessionKey});
			}
		} catch (NoSuchObjectException e) {
        	SessionMessages.addSessionMessage(request, "error.invalid-association");
            return findInputForward(actionMapping, request.getParameterMap());
        } catch (InvalidDocumentContentException e) {
        	SessionMessages.addSessionMessage(request, "error.invalid-document-content");
            return findInputForward(actionMapping, request.getParameterMap());
        } catch (InvalidDocumentAssociationException e) {
        	SessionMessages.addSessionMessage(request, "error.association-not-tracker");
            return findInputForward(actionMapping, request.getParameterMap());
        } catch (InvalidDocumentAssociationStatusException e) {
        	SessionMessages.addSessionMessage(request, "error.association-artifact-notopen");
            return findInputForward(actionMapping, request.getParameterMap());
        } catch(FieldException ex) {
        	SessionMessages.addSessionMessage(request, "tracker", "error.invalid_artifact_field", new Object[] {ex.getErrorMessage()});
            return findInputForward(actionMapping, request.getParameterMap());
    	} catch (FieldValueLengthException e) {
    		SessionMessages.addSessionMessage(request, "tracker", "error.invalid_field_length", new Object[] {e.getErrorMessage()});
    		return findInputForward(actionMapping, request.getParameterMap());
        } catch (DocumentFieldRequiredException e) {
        	// A missing required field and a transition violation both give the same
        	// required-field message.
        	SessionMessages.addSessionMessage(request, "tracker", "create.artifact.requiredField.message.error");
            return findInputForward(actionMapping, request.getParameterMap());
        } catch (InvalidFieldValueException e) {
        	handleInvalidFieldValue(request, e);
            return findInputForward(actionMapping, request.getParameterMap());
        } catch (TransitionViolationException e) {
        	SessionMessages.addSessionMessage(request, "tracker", "create.artifact.requiredField.message.error");
            return findInputForward(actionMapping, request.getParameterMap());
        } catch (PermissionDeniedException e) {
        	// The exception's localized message is passed as the session message for both
        	// permission and tag failures.
        	SessionMessages.addSessionMessage(request, e.getLocalizedMessage());
        	return findInputForward(actionMapping, request.getParameterMap());
        } catch (InvalidTagException e) {
        	SessionMessages.addSessionMessage(request, e.getLocalizedMessage());
			return findInputForward(actionMapping, request.getParameterMap());
		}
		return successForward(actionMapping, documentData, documentForm, folderPath, request, response);
	}
	
	/**
	 * Sets up the status field value and required fields for the wildcard "new" transition. A
	 * NoSuchObjectException is replaced by an SfSystemException that does not keep the original
	 * exception as its cause.
	 */
	protected void setWorkflowTransitions(HttpServletRequest request, FolderKey documentRootKey) throws SfSystemException {
		try {
			FieldUtil.setupStatusFieldValueAndRequiredFields(request, documentRootKey, TransitionConstants.WILDCARD_VALUE_NEW, true);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException ();
		}
	}

	
    /**
     * Fetches every field of the document root folder, null entries included, and publishes the
     * layout lists with field-value errors turned off and no new values. The returned array is the
     * one used for the rest of the request.
     */
    private FieldDO[] updateFieldsMap(FolderKey documentRootKey, HttpServletRequest request, ActionErrors errors, UserSessionKey sessionKey) throws SfSystemException  {
        try {        
        	FieldDO[] fields = ServiceUtil.getFieldService().getAllFieldsWithNulls(documentRootKey, new UserSessionKey[] {sessionKey});
        	setFieldsMap(request, errors, false, fields, null);
        	return fields;
        } catch (NoSuchObjectException ex) {
        	throw new SfSystemException (ex); 
        }
    }


	/**
	 * With Save, the action adds the success cookie and either forwards to the smart-return path
	 * or redirects to the folder's document list. Otherwise it records a success message and the
	 * new id, clears the page's session attributes and forwards to the new document.
	 * removeSessionAttributes runs only on that second path.
	 */
	protected ActionForward successForward(ActionMapping actionMapping, DocumentDO documentData, CreateDocumentForm
		documentForm, FolderPath folderPath, HttpServletRequest request, HttpServletResponse response) throws IOException{
		ItemPath docPath = documentData.getPath();
		// The match ignores case, so "save" also takes this branch, and any other value, such as
		// SaveIgnoreErrors, takes the branch below.
		if (getSubmittedValue().equalsIgnoreCase(FORM_SAVE)) {
			addSuccessCookie(response);
			Path path = PceActionUtil.returnPath(documentForm.getPageId(), getSessionKey());
			if (path != null) {
				return findForward(actionMapping, path, "success-pce");
			}
			response.sendRedirect("/ctf/documents/list/" + folderPath.toStringFolderPath());
			// Null tells Struts that the response is already handled by the redirect.
			return null;
		}
		SessionMessages.addSessionMessage(request, "message.document.created.success");	    
		SessionMessages.addSessionResult(request, documentData.getId());
		removeSessionAttributes(request);
		return findForward(actionMapping, docPath, "success");
	}
	
	/**
	 * Builds the layout list of [field name, label] pairs. If it is non-empty, it flags a leading
	 * section separator, runs processFieldsMap with the given values and error flag, and publishes
	 * the separator names. The list is published to request and session even when empty.
	 */
	protected void setFieldsMap (HttpServletRequest request, ActionErrors errors, boolean addFVErrors, FieldDO[] fields, ValueMap newFlexFieldValues) throws NoSuchObjectException{
		UserSessionKey sessionKey = getSessionKey();

		// Update the Field Name List used for display per the field name list.
		ArrayList fieldNameList = getFieldNameList(DocumentUtil.getDocFolderLayoutList(request, sessionKey));
		// If at least one field exists process the separators and fields list.
		if (!fieldNameList.isEmpty()) {
			String firstFieldName = ((String[])fieldNameList.get(0))[0];
	        // The flag is only ever set to true here, so an earlier true value stays in the
	        // session until removeSessionAttributes clears it.
	        if ("sectionSeparator".equals(firstFieldName)) {
	        	request.getSession().setAttribute("hasSectionFirst", true);
	        }
			DocumentUtil.processFieldsMap(request, errors, sessionKey, fields, null, newFlexFieldValues, false, true, addFVErrors);
			request.getSession().setAttribute("rowSeparatorFieldName", "rowSeparator");
			request.getSession().setAttribute("columnSeparatorFieldName", "columnSeparator");
			request.getSession().setAttribute("sectionSeparatorFieldName", "sectionSeparator");
			request.setAttribute("rowSeparatorFieldName", "rowSeparator");
			request.setAttribute("columnSeparatorFieldName", "columnSeparator");
			request.setAttribute("sectionSeparatorFieldName", "sectionSeparator");
		}
	
		request.setAttribute("fieldNameList", fieldNameList);
		request.getSession().setAttribute("fieldNameList", fieldNameList);
	}
	
	/**
	 * Turns each folder layout entry into a two-element array {field name, label}, with a null
	 * label becoming "", and keeps the layout order.
	 */
	private ArrayList getFieldNameList(List folderLayoutDOList) {
		ArrayList fieldNameList = new ArrayList();
		FolderLayoutDO folderLayoutDO;
		Iterator iter = folderLayoutDOList.iterator();
		while (iter.hasNext()) {
			folderLayoutDO = (FolderLayoutDO) iter.next();
			String fieldLabel = (folderLayoutDO.getFieldLabel()==null) ? "" : folderLayoutDO.getFieldLabel();
			fieldNameList.add(new String[] {folderLayoutDO.getFieldName(), fieldLabel});
		}
		return fieldNameList;
	}
	
	/**
	 * Collects the fields that are neither hidden on create nor disabled. On first display it
	 * seeds the form with each field's default by display type. It then publishes the flex values,
	 * resolves user-field ids to full names, and sorts the visible fields for the given locale
	 * before forwarding to the input page.
	 */
	protected ActionForward goToInputForward(ActionMapping actionMapping, HttpServletRequest request, CreateDocumentForm form, FieldDO[] fields) throws SfSystemException{
		ServiceUtil.getFrsService();
		request.setAttribute("formAction", getFormAction());
		ArrayList userFieldsList = new ArrayList();
		ArrayList editedFieldList = new ArrayList();
		getLocale(request);
		for(int i=0; i<fields.length; i++) {
			FieldDO field = fields[i];
			field.getName();
			if (!field.getIsHiddenOnCreate() && !field.getIsDisabled()) {
				editedFieldList.add(field);
				if (FieldDisplayType.USER.equals(field.getFieldDisplayType())) {
					userFieldsList.add(field.getId().getGuid());
				}
				// Defaults are applied only on first display, so values from a failed submit are
				// not overwritten.
				if (!isSubmitted()) {
					if (FieldDisplayType.MULTISELECT.equals(field.getFieldDisplayType())) {
						form.setFlexFields(field.getId().getGuid(), DocumentUtil.getDefaultMultiselectFieldValue(field));
					} else if (FieldDisplayType.USER.equals(field.getFieldDisplayType())) {
						form.setFlexFieldValue(field.getId().getGuid(), DocumentUtil.getDefaultUserselectFieldValue(field));
					} else if (FieldDisplayType.TEXT.equals(field.getFieldDisplayType())) {
						String defaultVal = field.getDefaultTextValue();
						// An empty default leaves the field unset rather than storing "".
						if (!"".equals(defaultVal)) {
							form.setFlexFieldValue(field.getId().getGuid(), defaultVal);
						}
					} else {
						String defaultVal = DocumentUtil.getDefaultFieldValue(field);
						if (!"".equals(defaultVal)) {
							// The status default goes to the form's status property, not to the
							// flex-field map.
							if ("status".equals(field.getName())) {
								form.setStatus(defaultVal);
							} else {
								form.setFlexFieldValue(field.getId().getGuid(), defaultVal);
							}
						}
					}
				}
			}
		}
    	request.setAttribute("flexfieldsMap", form.getFlexFieldsMap());
    	request.getSession().setAttribute("flexfieldsMap", form.getFlexFieldsMap());	
		
		// Only user-type fields that are visible on create contribute ids to the name lookup.
		String[] userids = getUserFieldValues(userFieldsList, form.getFlexFieldsMap());
		Map userIdToFullNameMap = getUserService().getUserIdToFullnameMap(userids, new UserSessionKey[] {getSessionKey()});
		request.setAttribute("userIdToFullNameMap", userIdToFullNameMap);
		
        Collections.sort(editedFieldList, new FieldDOComparator(getLocale(request)));
		request.setAttribute("userDefinedFields", editedFieldList);
		return findInputForward(actionMapping);
	}
	
	/**
	 * Clears the session keys set for rendering the form by this action and the field helpers, so
	 * a later form does not pick up stale values.
	 */
	private void removeSessionAttributes (HttpServletRequest request) {
		request.getSession().removeAttribute("hasSectionFirst");
		request.getSession().removeAttribute("fieldNameList");
		request.getSession().removeAttribute("fieldsMap");
		request.getSession().removeAttribute("noneDisplayValue");
		request.getSession().removeAttribute("rowSeparatorFieldName");
		request.getSession().removeAttribute("columnSeparatorFieldName");
		request.getSession().removeAttribute("sectionSeparatorFieldName");
		request.getSession().removeAttribute("displayField");
		request.getSession().removeAttribute("displayLabel");
		request.getSession().removeAttribute("fieldDO");
		request.getSession().removeAttribute("helpText");
		request.getSession().removeAttribute("isDropdown");
		request.getSession().removeAttribute("isMultiselect");
		request.getSession().removeAttribute("isUserField");
		request.getSession().removeAttribute("isDateField");
		request.getSession().removeAttribute("required");
		request.getSession().removeAttribute("fieldValues");
		request.getSession().removeAttribute("counter");
		request.getSession().removeAttribute("fieldName");
		request.getSession().removeAttribute("propertyName");
		request.getSession().removeAttribute("propertyNameText");
		request.getSession().removeAttribute("propertyValue");
		request.getSession().removeAttribute("flexfieldsMap");
	}
	
	/**
	 * Name published as formAction for the input page. It is protected, so a subclass can return a
	 * different action.
	 */
	protected String getFormAction() {
		return "createDocument";
	}
	
	/**
	 * Only a value array with exactly one element is split on commas, so ["u1,u2"] gives u1 and
	 * u2, while null or multi-element arrays add nothing. Ids repeated across fields collapse in
	 * the HashSet, and the returned order is unspecified.
	 */
	protected String[] getUserFieldValues(ArrayList userFieldsList, ValueMap flexFieldsMap) {
		Set userIdSet = new HashSet();
		for (int i=0; i<userFieldsList.size(); i++) {
			String fieldId = (String)userFieldsList.get(i);
			String[] userValues = (String[])flexFieldsMap.get(fieldId);
			if (userValues != null && userValues.length == 1) {
				userValues = userValues[0].split(",");
				for (int j=0; j<userValues.length; j++) {
					userIdSet.add(userValues[j]);
				}
			}
		}
		return (String[])userIdSet.toArray(new String[0]);
	}	

	/**
	 * A top-level, non-status field must have a value if it is marked required, or if its id
	 * appears in the required set that reqFieldsMap maps to the chosen status. Only the first
	 * submitted value is checked.
	 */
	private void checkRequiredFlexFields(FieldDO[] fields, CreateDocumentForm form, ActionErrors errors, HttpServletRequest request) throws NoSuchObjectException {
		Map reqFieldsMap = (Map) request.getAttribute("reqFieldsMap");
		// The request attribute is keyed by status value, and a status with no entry gives null,
		// so only fields marked required are then enforced.
		Set transitionRequiredFieldIds = (Set)reqFieldsMap.get(form.getStatus());
		ValueMap flexFields = form.getFlexFieldsMap();
		for (int i=0; i<fields.length; i++) {
			FieldDO field = fields[i];
			String fieldName = field.getName();
			String fieldId = field.getId().getGuid();
			if (field.getParentField() == null && !"status".equals(field.getName()) && (field.getIsRequired() || (transitionRequiredFieldIds != null && transitionRequiredFieldIds.contains(fieldId)))) {
				String[] fieldValues = (String[])flexFields.get(fieldId);
				String fieldValue = null;
				if (fieldValues != null && fieldValues.length > 0) {
					fieldValue = fieldValues[0];
				}
				checkIfEmpty(fieldName, fieldValue, errors);
			}
		}
	}
	
	/**
	 * Adds a required-field error under the field's name when the value is empty as
	 * StringUtil.isEmpty defines it, which includes null.
	 */
	private void checkIfEmpty(String fieldName, String value, ActionErrors errors) {
		if(StringUtil.isEmpty(value)) {
			errors.add(fieldName, new ActionError("error.field.required", new Object[] {}));	
		}
	}
	
	/**
	 * Marks a completed Save for later pages, with the cookie path limited to the application
	 * prefix.
	 */
	private void addSuccessCookie(HttpServletResponse response) {
		Cookie cookie = new TeamForgeCookie(DOCUMENT_COOKIE_NAME_PREFIX, "true");
		cookie.setPath("/ctf");
		response.addCookie(cookie);
	}
	
	
	/**
	 * Checks that the title is present and at most 255 characters (256 fails) and that the
	 * description is present. Status is required unless the status button is disabled. File or
	 * text content is required for the matching create option, while the URL option is not checked
	 * here.
	 */
	private void validate(HttpServletRequest request, CreateDocumentForm documentForm, ActionErrors errors,
			boolean disableDocumentStatusButton) {
		if (StringUtil.isEmpty(documentForm.getTitle())) {
    		errors.add("title", new ActionMessage("documentform.errors.required.name"));
    	} else if (documentForm.getTitle().length() > 255) {
    		errors.add("title", new ActionMessage("documentform.title.length.error"));
    	}
		if (StringUtil.isEmpty(documentForm.getDescription())) {
			errors.add("description", new ActionMessage("documentform.errors.required.description"));
		}
		if (StringUtil.isEmpty(documentForm.getStatus()) && !disableDocumentStatusButton) {
			errors.add("status", new ActionError("error.field.required"));  
		}
		// A missing file object and a file with an empty name both count as no file.
		if ("fromFile".equals(documentForm.getCreateOption()) && (documentForm.getFile() == null || StringUtil.isEmpty(documentForm.getFile().getFileName()))) {
			errors.add("file", new ActionMessage("documentform.errors.required.file"));
		} else if ("fromText".equals(documentForm.getCreateOption()) && StringUtil.isEmpty(documentForm.getTextContent())) {
			errors.add("textContent", new ActionMessage("documentform.errors.required.textContent"));
		}
	}
	
	/**
	 * Package-private and static, so other actions in this package can call it. Hierarchy-type
	 * failures get a fixed message, and other failures get a message built from the bad value and
	 * the field name.
	 */
	static void handleInvalidFieldValue(HttpServletRequest request, InvalidFieldValueException e) {
    	if (e.isIsFieldHierarchyType()) {
        	SessionMessages.addSessionMessage(request, "tracker", "view.artifact.field-hierarchy.error");
    	}
    	else {
    		SessionMessages.addSessionMessage(request, "tracker", "error.invalid-field-value", new Object[]{e.getFieldValue(), e.getFieldName()});
    	}
	}
}
