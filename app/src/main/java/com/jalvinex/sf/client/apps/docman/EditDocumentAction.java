/*
 * Handles the Struts request for editing one document, both the first display of the edit form and
 * its submission. protectedExecute does the shared setup: it puts configuration flags into request
 * scope, loads the document, sets up the status field value and required fields, looks up whether
 * the document has reviews, and fetches the root folder's fields, then branches on isSubmitted. On
 * first display it fills the form from the loaded DocumentDO and picks one of three content modes:
 * URL, inline text or uploaded file. On submission it writes the form values onto that same
 * DocumentDO, validates them, lets one of three store helpers replace the content, and saves
 * through the document service. Each store helper reports whether it produced new content, and a
 * new version is refused while a review is active.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.FieldLayout;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;
import com.jalvinex.sf.client.util.DocumentUtil;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.TagUtil;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.FilenameUtil;
import com.jalvinex.sf.common.wiki.WikiTranslator;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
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
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

/**
 * Holds no instance fields of its own, so all per-request state travels through method parameters,
 * the form and request attributes.
 */
public class EditDocumentAction
        extends AbstractAction {

    // 
    // CONSTANTS
    // 
    /**
     * Ignores validation errors
     */
    public static final String FORM_IGNORE_ERRORS = "SaveIgnoreErrors";

    /**
     * Used only to log the name and size of an uploaded file at debug level.
     */
    private static Logger smLogger = Logger.getLogger(EditDocumentAction.class);

    // 
    // PUBLIC METHODS
    // 
    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, VersionMismatchException,
            NoSuchObjectException, PermissionDeniedException,
            RBACPermissionDeniedException {

        FieldService fieldService = ServiceUtil.getFieldService();
        ActionErrors errors = new ActionErrors();
        // set configuration values
        Map configValues = setConfigurationValues(request);
        // These unbox values that setConfigurationValues always puts under both keys, so they are
        // never null here.
        boolean requireAssociation = (Boolean) configValues.get("requireAssociation");
        boolean disableDocumentStatusButton = (Boolean) configValues.get("disableDocumentStatusButton");
        // create the document form
        EditDocumentForm documentForm = (EditDocumentForm) form;
        // load the document data
        DocumentService documentService = ServiceUtil.getDocumentService();
        ItemPath path = getItemPath();
        UserSessionKey usk = getSessionKey();
        // This same DocumentDO is later mutated and saved on submit, so the form values are
        // written over the server copy rather than a new object.
        DocumentDO documentDO = documentService.getDocumentData(path, usk);
        request.setAttribute("document", documentDO);
        request.setAttribute("urlContent", documentDO.getFileUrl());
        // The warning is suppressed on first display and shown on a submitted post.
        request.setAttribute("suppressWarning", !isSubmitted());
        // test if the document is locked for this user
        String errorParam = null;
        // A document locked for editing against this user goes straight back to the view page with
        // a session message, before any field or status setup runs.
        if (DocumentUtil.isDocumentLockedForUser(documentDO, DocumentUtil.DOCUMENT_EDIT, getUserName())) {
            SessionMessages.addSessionMessage(request, "edit_document.document_locked.error");
            return findForward(mapping, "view");
        }

        // Holds the project path string here only to find the document root folder; further down
        // it is reassigned to the project key's guid, which the tag and submit calls use.
        String projectId = path.getProjectPath().toString();
        FolderKey documentRootKey = getDocumentRootFolderKey(projectId);

        try {
            // Turns the document's current status name into a value key on the root folder's
            // status field; an unknown status is rethrown as NoSuchObjectException rather than as
            // a field error.
            FieldValueKey valueKey = fieldService.getFieldValueKey(documentRootKey, "status",
                    documentDO.getStatus(), usk);
            FieldUtil.setupStatusFieldValueAndRequiredFields(request, documentRootKey, valueKey,
                    true);
        } catch (InvalidFieldValueException e) {
            throw new NoSuchObjectException(e.getMessage(), e);
        }
        // check if active reviews exist for the document
        boolean hasActiveReviews = documentService.hasActiveReviews(path, usk);
        // hasActiveReviews is looked up by item path and decides whether new versions and status
        // changes are blocked on submit; hasReviews uses the guid of the current version and
        // decides whether a transition that requires a review can be accepted.
        boolean hasReviews = documentService.hasReviews(documentDO.getVersionId().getGuid(), usk);
        request.setAttribute("hasActiveReviews", hasActiveReviews);
        // Fetched once and passed to both branches for flex-field name mapping, required-field
        // checks and field layout.
        FieldDO[] fields = fieldService.getAllFieldsWithNulls(documentRootKey, usk);
        projectId = getProjectKey().getGuid();
        if (isSubmitted()) {
            return submitEditDocumentForm(mapping, fields, documentForm, documentDO, documentRootKey,
                    requireAssociation, disableDocumentStatusButton, request, hasActiveReviews,
                    hasReviews, projectId, usk);
        } else {
            // Stays true for URL documents as well as inline text; only the download-only case
            // clears it.
            boolean textDocument = true;
            // get configurable size of documents that can be edited online
            ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
            // The limit is inclusive: with a limit of 1000, a 1000-byte text/plain file is edited
            // online and a 1001-byte one falls to the download branch.
            int onlineEditableMaxFileSize = sfConfig.getDocumentOnlineEditableMaxFilesize();
            // if no file attached, the document is a URL
            if (documentDO.getMimeType() == null) {
                request.setAttribute("urlContent", documentDO.getFileUrl());
                documentForm.setUrlContent(documentDO.getFileUrl());
                documentForm.setCreateOption("fromUrl");
                // if the file is text/plain, default to editing online
            } else if (("text/plain".equals(documentDO.getMimeType()))
                    && (documentDO.getFileSize() <= onlineEditableMaxFileSize)) {
                GuidKey fileKey = documentDO.getFileKey();
                RawFileStorage rfs = ClientSideFileStorageFactory.getFileStorage(usk);
                // The detected encoding is kept on the form so that the submit path can store
                // edited text back in the same encoding.
                String fileEncoding = rfs.detectFileEncoding(fileKey);
                String fileText = rfs.getFileText(fileKey, fileEncoding);
                documentForm.setEncoding(fileEncoding);
                request.setAttribute("documentContent", fileText);
                documentForm.setTextContent(fileText);
                documentForm.setCreateOption("fromText");
                // if the file is something else just show a link to download
            } else {
                // Any other file type, or text/plain over the size limit, gets no inline content
                // and is offered for replacement by upload.
                textDocument = false;
                request.setAttribute("documentContent", "");
                documentForm.setCreateOption("fromFile");
            }
            // Prefills the association fields only when association is required, and it relies on
            // the isTracker and isArtifactOpen attributes already set by setConfigurationValues.
            if (requireAssociation) {
                setAssociationDetailsToForm(documentDO, documentForm, request);
            }
            // The checkbox shows on whenever anyone holds the lock, not only the current user.
            documentForm.setLocked(documentDO.getLockedBy() != null);
            documentForm.setTitle(documentDO.getTitle());
            documentForm.setDescription(documentDO.getDescription());
            documentForm.setStatus(documentDO.getStatus());
            documentForm.setVersion(documentDO.getVersion());
            documentForm.setDownloadRestricted(documentDO.getDownloadRestricted());
            documentForm.setAllowForceUnlock(documentDO.getAllowForceUnlock());
            documentForm.setFlexFieldsMap(documentDO.getFlexFields());
            request.setAttribute("textDocument", textDocument);
            // filter invalid tags and set the tag details to request scope
            TagUtil.filterValidTagIdsAndSetTagDetails(request, projectId, documentDO.getTagIds(),
                    usk);
            // Builds the flex-field display data and the layout from the fields and the document's
            // current values.
            processFieldsMap(request, errors, usk, fields, documentDO);
        }
        // Only the first-display path reaches this point, because the submitted branch returns its
        // own forward.
        return findForward(mapping, "edit");
    }

    // 
    // PROTECTED METHODS
    // 
    /**
     * Handles form submission and performs the desired action based on form input
     * @param mapping the action mapping for this action class
     * @param fields a list of fields for the documents root folder
     * @param documentForm the document form
     * @param documentDO the document original to modify
     * @param documentRootKey the root folder of the documents
     * @param requireAssociation if set to true, there should be a association
     * @param disableDocumentStatusButton if set to true Status can no longer be changed
     * @param request The servlet request context
     * @param hasActiveReviews if set to true there are still open reviews associated with the
     * document
     * @param hasReviews if set to true there are still reviews attached with the document.
     * @return the forward to take after the user submits this edit document form
     * @throws IOException if there was a problem while uploading a new document version
     * @throws NoSuchObjectException if an operation was failed due to a non-existing object
     * @throws PermissionDeniedException if a permission error occured
     * @throws SfSystemException if an internal error occured
     */
    protected ActionForward submitEditDocumentForm(ActionMapping mapping, FieldDO[] fields,
            EditDocumentForm documentForm, DocumentDO documentDO, FolderKey documentRootKey,
            boolean requireAssociation, boolean disableDocumentStatusButton,
            HttpServletRequest request, boolean hasActiveReviews, boolean hasReviews,
            String projectId, UserSessionKey usk)
            throws IOException, SfSystemException,
            NoSuchObjectException, PermissionDeniedException {

        ActionErrors errors = new ActionErrors();
        String errorParam = null;
        DocumentService documentService = ServiceUtil.getDocumentService();
        DocumentDO orgDocData = documentDO;
        // Writes the form values onto the loaded document in place; since that object is also in
        // the document request attribute, any redisplay of the input page shows the edited values.
        documentDO.setTitle(documentForm.getTitle());
        documentDO.setDescription(documentForm.getDescription());
        documentDO.setVersionComment(documentForm.getVersionComment());
        documentDO.setVersion(documentForm.getVersion());
        documentDO.setDownloadRestricted(documentForm.getDownloadRestricted());
        documentDO.setAllowForceUnlock(documentForm.getAllowForceUnlock());
        // Converts the form's id-keyed flex values into a name-keyed map for the document;
        // conversion problems are added to errors and are reported together with the validation
        // below.
        documentDO.setFlexFields(DocumentUtil.getNameMapFromIdMap(usk, errors, documentForm
                .getFlexFieldsMap(), fields,
                request));
        // set tag details
        Set<String> tagIds = new LinkedHashSet<String>();
        // selectedTagIds is a comma-separated list of ids, so "a,b,a" yields {a, b} in first-seen
        // order through the LinkedHashSet; ids are not trimmed, and a missing or blank parameter
        // leaves the set empty.
        String tagListStr = request.getParameter("selectedTagIds");

        if (tagListStr != null && tagListStr.trim().length() > 0) {
            String[] tagIdArr = tagListStr.split(",");
            if (tagIdArr != null && tagIdArr.length > 0) {
                for (String tagId : tagIdArr) {
                    tagIds.add(tagId);
                }
            }
        }
        //filter the tag list and set tag names
        TagUtil.filterValidTagIdsAndSetTagDetails(request, projectId, tagIds, usk);
        documentDO.setTagIds(tagIds);
        // test if required fields have been entered
        checkRequiredFlexFields(fields, hasReviews, documentForm, errors, request);
        validate(request, documentForm, errors);
        if (!errors.isEmpty()) {
            saveErrors(request, errors);
            processFieldsMap(request, errors, usk, fields, documentDO);
            return findInputForward(mapping);
        }
        // The lock holder is kept when the document is already locked, so if user A holds the lock
        // and user B saves with the box ticked, A still holds it; unticking clears the lock
        // whoever held it.
        if (documentForm.isLocked()) {
            // If the document is already locked, leave the lockedBy value in.
            // Otherwise set the lockedBy field to the current user
            if (documentDO.getLockedBy() == null) {
                documentDO.setLockedBy(getUserName());
            }
            // if the locked-checkbox is off, unset the lockedBy value
        } else {
            documentDO.setLockedBy(null);
        }
        // Runs again after validation passes so that any later return to the input page still has
        // field data and layout.
        processFieldsMap(request, errors, usk, fields, documentDO);
        // Get the textContent from the text box
        if ("fromText".equals(documentForm.getCreateOption())) {
            request.setAttribute("documentContent", documentForm.getTextContent());
        }
        // if not association entered and we HAVE to have it, just show the edit
        // again.
        if (requireAssociation && StringUtil.isEmpty(request.getParameter("association"))) {
            SessionMessages.addSessionMessage(request, "error.missing-association");
            return findInputForward(mapping);
        }
        // Set by whichever store helper runs, and true only when that helper replaced the
        // document's content.
        boolean newVersionUploaded = false;

        if ("fromFile".equals(documentForm.getCreateOption())) {

            // If user has selected existing document file
            // we make sure we haven't exceeded the maximum upload size
            if ((documentForm.getFile() != null) && isDocumentSizeExceeded(documentForm)) {

                errorParam = "docMaxSize";
                saveActionError(request, "file", errors, "error.attach.file.excess", errorParam);
                return findInputForward(mapping);
            }

            // if there was an uploaded file and new version is uploaded then
            // newVersionUploaded is true
            try {
                // Returns false when no file or an empty file name was sent, which keeps the
                // existing content.
                newVersionUploaded = storeUploadedDocumentFile(documentForm.getFile(), documentDO);

            } catch (DocumentUploadException ex) {
                // Reached for a zero-byte upload.
                saveActionError(request, "file", errors, "errors.invalid-file", errorParam);
                return findInputForward(mapping);
            } catch (InvalidFileUploadException e) {

                // The file is from a restricted file type
                saveActionError(request, "file", errors, "error.file.upload.restricted", e
                        .getFileName());
                return findInputForward(mapping);
            }
        } else if ("fromText".equals(documentForm.getCreateOption())) {
            // Compares the edited text with the stored content and reports a new version only when
            // it changed.
            newVersionUploaded = storeUploadedDocumentText(documentForm.getTextContent(), documentDO,
                    documentForm.getEncoding());

            // otherwise store the external URL
        } else {
            // Kept in a local because after a failed check the form's getter returns the saved
            // value, not the typed one.
            final String urlContent = documentForm.getUrlContent();
            // An external-link check failure is reported unless the user submitted with the
            // ignore-errors value, and showSaveWithErrors lets the page offer that choice; the
            // parameter map is passed back so the inputs are repopulated.
            if (!WikiTranslator.isSafeExternalLink(urlContent)
                    && !FORM_IGNORE_ERRORS.equals(this.getSubmittedValue())) {
                errors.add("urlContent", new ActionError("errors.invalid-url"));
                saveErrors(request, errors);
                request.setAttribute("showSaveWithErrors", Boolean.TRUE);
                // set the attribute because documentForm.getUrlContent() will return the
                // existing saved value
                request.setAttribute("urlContent", urlContent);
                return findInputForward(mapping, request.getParameterMap());
            }
            // A blank URL returns false and leaves the document's content as it was.
            newVersionUploaded = storeUploadedDocumentFileUrl(urlContent, documentDO);
        }
        //check if document is being reviewed and we attempted to upload new version
        if (hasActiveReviews && newVersionUploaded) {
            SessionMessages.addSessionMessage(request, "error.open-document-review-exists");
            return findInputForward(mapping);
        }
        // During an active review a status change is not applied: the old status is kept, the save
        // still goes ahead, and a separate message is added after the success message.
        boolean disallowChangeFromReview = false;
        // set the status field if not disabled
        if (!disableDocumentStatusButton) {
            // if we're trying to change the status and we're in review, force
            // it back to the old status
            if (hasActiveReviews && (!documentDO.getStatus().equals(documentForm.getStatus()))) {
                disallowChangeFromReview = true;
            } else {
                documentDO.setStatus(documentForm.getStatus());
            }
        }
        try {
            // test if we need to associate this document with an object
            if (requireAssociation) {
                String dstId = documentForm.getAssociation();
                ObjectKey dstObject = getSpecifiedObjectKey(usk, dstId);
                ObjectType objectType = dstObject.getObjectType();
                Operation operation = objectType.findOperationByName("view.view");

                boolean checkView = AccessControl.hasPermission(request, operation, dstObject);

                if (!checkView) {
                    // If the user trying to associate the document with an object that does no have view
                    // permission, we must throw NoSuchObjectException to show the proper message
                    throw new NoSuchObjectException("Associated Object does not have view Permission");
                }
                String initialComment = documentForm.getAssociationComment();
                // associate the uploaded document to the given object
                documentService.setDocumentDataWithAssociation(
                        documentDO, dstObject, initialComment, usk);
            } else {
                // no association needs to take place, just set the data
                documentService.setDocumentData(documentDO, usk);
            }
            // Added only when the save returned without an exception.
            SessionMessages.addSessionMessage(request, "message.document.updated.success");

            if (disallowChangeFromReview) {
                SessionMessages.addSessionMessage(request,
                        "message.document.updated.disallowChangeFromReview.error");
            }
        } catch (NoSuchObjectException e) {
            // Covers both a missing association target and the view-permission failure thrown
            // above.
            SessionMessages.addSessionMessage(request, "error.invalid-association");
            return findInputForward(mapping);
        } catch (VersionMismatchException e) {
            // Unlike the other failures, this falls through to the view forward with no success
            // message.
            SessionMessages.addSessionMessage(request, "error.version_mismatch");
        } catch (InvalidUsernameException e) {
            // An invalid user name is treated as a system fault rather than as a form error.
            throw new SfSystemException(e);
        } catch (FieldValueLengthException e) {
            SessionMessages.addSessionMessage(request, "tracker",
                    "error.invalid_field_length",
                    new Object[] { e.getErrorMessage() });
            return findInputForward(mapping, request.getParameterMap());
        } catch (FieldException e) {
            SessionMessages.addSessionMessage(request, "tracker",
                    "error.invalid_artifact_field",
                    new Object[] { e.getErrorMessage() });
            return findInputForward(mapping, request.getParameterMap());
        } catch (InvalidFieldValueException e) {
            // Message handling is shared with the create-document action.
            CreateDocumentAction.handleInvalidFieldValue(request, e);
            return findInputForward(mapping, request.getParameterMap());
        } catch (DocumentFieldRequiredException e) {
            SessionMessages.addSessionMessage(request, "tracker",
                    "edit.artifact.field.required.error",
                    new Object[] { e.getFieldName() });
            return findInputForward(mapping, request.getParameterMap());
        } catch (TransitionViolationException e) {
            // A transition blocked for lack of a review gets its own message; other transitions
            // get the tracker message together with any form errors gathered so far.
            if ("review".equals(e.getFieldName())) {
                SessionMessages.addSessionMessage(request, "error.transition_violation.review");
            } else {
                SessionMessages.addSessionMessage(request, "tracker", "error.transition_violation");
                saveErrors(request, errors);
            }
            return findInputForward(mapping, request.getParameterMap());
        } catch (InvalidDocumentContentException e) {
            SessionMessages.addSessionMessage(request, "error.invalid-document-content");
            return findInputForward(mapping);
        } catch (InvalidDocumentAssociationException e) {
            SessionMessages.addSessionMessage(request, "error.association-not-tracker");
            return findInputForward(mapping, request.getParameterMap());

        } catch (InvalidDocumentAssociationStatusException e) {
            SessionMessages.addSessionMessage(request, "error.association-artifact-notopen");
            return findInputForward(mapping, request.getParameterMap());
        } catch (InvalidTagException e) {
            // The exception's localized message is used directly as the session message.
            SessionMessages.addSessionMessage(request, e.getLocalizedMessage());
            return findInputForward(mapping,request.getParameterMap());
        }
        // refresh the screen
        return findForward(mapping, getItemPath().getPathString(), "view");
    }

    /**
     * Prepares the flex-field display data, puts the document under documentData, and sets
     * fieldLayout only when the folder has a layout list, so the page must also cope with no
     * layout.
     */
    private void processFieldsMap(HttpServletRequest request, ActionErrors errors,
            UserSessionKey usk, FieldDO[] fields, DocumentDO documentDO)
            throws NoSuchObjectException {
        // get the flex fields
        DocumentUtil.processFieldsMap(request, errors, usk, fields, null, documentDO
                .getFlexFields(),
                true, true, false);
        List folderLayoutList = DocumentUtil.getDocFolderLayoutList(request, usk);
        request.setAttribute("documentData", documentDO);
        if (!folderLayoutList.isEmpty()) {
            request.setAttribute("fieldLayout", new FieldLayout(folderLayoutList));
        }
    }

    private void saveActionError(HttpServletRequest request, String fieldName, ActionErrors errors, String errorKey,
            String errorParam) {
        ConfigurationDO configDO = SfConfiguration.getConfiguration();

        // The docMaxSize marker replaces the passed parameter with the configured maximum upload
        // size as a Double; the restricted-type key passes the file name; any other key takes no
        // argument.
        if ("docMaxSize".equals(errorParam)) {
            errors.add(fieldName, new ActionError(errorKey,
                    Double.valueOf(configDO.getDocumentMaxFileUploadSize())));
        } else if ("error.file.upload.restricted".equals(errorKey)) {
            errors.add(fieldName, new ActionError(errorKey, errorParam));
        } else {
            errors.add(fieldName, new ActionError(errorKey));
        }
        // Saves the whole errors collection each time, including errors added earlier in the
        // request.
        saveErrors(request, errors);
    }

    private boolean storeUploadedDocumentFile(FormFile uploadedFile, DocumentDO documentDO)
            throws DocumentUploadException, IOException {

        // No file, or a file with an empty name, means the user did not replace the content, and
        // that is not an error.
        if ((uploadedFile == null) || "".equals(uploadedFile.getFileName())) {
            return false;
        }

        long fileSize;
        // The long size from this form-file class avoids the int size of FormFile, which cannot
        // hold sizes past 2147483647 bytes, such as a 3 GB upload.
        if (uploadedFile instanceof CtfCommonsMultipartRequestHandler.CtfCommonsFormFile) {
            fileSize = ((CtfCommonsMultipartRequestHandler.CtfCommonsFormFile) uploadedFile).getFileSizeInLong();
        } else {
            fileSize = (long) uploadedFile.getFileSize();
        }
        // A zero-byte upload is rejected, while a restricted file name is rejected by
        // checkValidFiletoUpload.
        if (fileSize == 0) {
            throw new DocumentUploadException();
        } else {
            FilenameUtil.checkValidFiletoUpload(uploadedFile.getFileName());

            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Upload File: (" + uploadedFile.getFileName()
                        + ") Size: (" + uploadedFile.getFileSize() + ")");
            }
            // save the new data
            documentDO.setFileName(uploadedFile.getFileName());

            RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(getSessionKey());

            // The stream is closed in the finally block even when storing fails, and the key is
            // set on the document only after a successful store.
            InputStream in = uploadedFile.getInputStream();

            GuidKey contentKey;
            try {
                contentKey = fileStorage.storeInputStream(
                        in);
            } finally {
                in.close();
            }

            documentDO.setFileKey(contentKey);
            documentDO.setMimeType(uploadedFile.getContentType());
            // The size is read back from storage rather than taken from the upload.
            documentDO.setFileSize(fileStorage.getFileSize(contentKey));
            // Clearing the URL and resetting the current version, as every store helper does when
            // it changes content, switches the document to a stored file.
            documentDO.setFileUrl(null);
            documentDO.setCurrentVersion(0);
            return true;
        }
    }

    /**
     * Returns false when there is no stored file and no text, or when the text equals the stored
     * content; otherwise it stores the text as a new plain-text file.
     */
    private boolean storeUploadedDocumentText(String textContent, DocumentDO documentDO,
            String encoding) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(getSessionKey());
        if (documentDO.getFileKey() == null) {
            // No previous file or content
            if (StringUtil.isEmpty(textContent)) {
                return false;
            }
        } else {
            // Reads the whole stored file into memory; plain text is decoded with its detected
            // encoding, and other types use the platform default charset, so they will rarely
            // match the edited text.
            fileStorage.outputFile(documentDO.getFileKey(), stream);
            String fileText;
            if ("text/plain".equals(documentDO.getMimeType())) {
                fileText = stream.toString(fileStorage.detectFileEncoding(documentDO.getFileKey()));
            } else {
                fileText = stream.toString();
            }
            if (fileText == null || fileText.equals(textContent)) {
                // Text hasn't changed.  Not considered a new version
                return false;
            }
        }

        // A blank or unsupported encoding falls back to UTF-8, so a form carrying no encoding
        // stores its text in UTF-8.
        if (StringUtil.isEmpty(encoding) || !Charset.isSupported(encoding)) {
            encoding = "UTF-8";
        }
        GuidKey contentKey = fileStorage.storeTextFile(textContent, encoding);

        documentDO.setFileKey(contentKey);
        documentDO.setMimeType("text/plain");
        documentDO.setFileSize(fileStorage.getFileSize(contentKey));
        // The file name is built from the title, so a document titled Notes gets Notes.txt.
        documentDO.setFileName(documentDO.getTitle() + ".txt");
        documentDO.setFileUrl(null);
        documentDO.setCurrentVersion(0);

        return true;
    }

    private boolean storeUploadedDocumentFileUrl(String fileUrl, DocumentDO documentDO) {

        // A blank URL keeps the current content and reports no new version.
        if (StringUtil.isEmpty(fileUrl)) {
            return false;
        }
        // Clears every stored-file property so the document becomes a URL document, which is the
        // null mime type that the first-display code checks for.
        documentDO.setFileKey(null);
        documentDO.setMimeType(null);
        documentDO.setFileSize(0);
        documentDO.setFileName(null);
        documentDO.setFileUrl(fileUrl);
        documentDO.setCurrentVersion(0);

        return true;
    }

    /**
     * Reads the document configuration once and publishes each flag both in the returned map, for
     * protectedExecute, and as request attributes, which the page and setAssociationDetailsToForm
     * read.
     */
    private Map setConfigurationValues(HttpServletRequest request) {
        Map configValues = new HashMap();
        ConfigurationDO config;
        boolean requireAssociation;
        boolean disableDocumentStatusButton;
        boolean isTracker = false;
        boolean isArtifactOpen = false;
        String allowedAssociationType;
        getSessionKey();
        config = SfConfiguration.getConfiguration();
        disableDocumentStatusButton = config.getDisableDocumentStatusButton();
        requireAssociation = config.getRequireAssociationOnDocumentCreate();
        isArtifactOpen = config.getRequireArtifactToBeOpenOnDocumentAssociation();
        allowedAssociationType = config.getAllowedAssociationTypeOnDocumentCreate();
        // Only the exact value "TrackerArtifact" turns on the tracker-only association mode; any
        // other or empty value leaves it off.
        if (!StringUtil.isEmpty(allowedAssociationType)) {
            if (allowedAssociationType.equals("TrackerArtifact")) {
                isTracker = true;
            }
        }
        configValues.put("requireAssociation", requireAssociation);
        configValues.put("isTracker", isTracker);
        configValues.put("isArtifactOpen", isArtifactOpen);
        configValues.put("disableDocumentStatusButton", disableDocumentStatusButton);
        // set the values in request scope
        request.setAttribute("requireAssociation", requireAssociation);
        request.setAttribute("isTracker", isTracker);
        request.setAttribute("isArtifactOpen", isArtifactOpen);
        request.setAttribute("disableDocumentStatusButton", disableDocumentStatusButton);
        return configValues;
    }

    private void setAssociationDetailsToForm(DocumentDO documentDO, EditDocumentForm documentForm,
            HttpServletRequest request) throws NoSuchObjectException {
        boolean isTracker = false;
        boolean isArtifactOpen = false;
        // These casts unbox attributes set by setConfigurationValues, so that method must run
        // first in the same request.
        isTracker = (Boolean) request.getAttribute("isTracker");
        isArtifactOpen = (Boolean) request.getAttribute("isArtifactOpen");
        GenericRelationshipList associationList = ServiceUtil.getRelationshipService()
                .listGenericRelationships(documentDO.getId(), getSessionKey());
        // Sorts the associations oldest first by last-modified date, so the newest one is at the
        // end of the list.
        Collections.sort(associationList, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                Date date1 = ((GenericRelationshipRow) o1).getDateLastModified();
                Date date2 = ((GenericRelationshipRow) o2).getDateLastModified();
                return date1.compareTo(date2);
            }
        });

        // With no associations the form's association fields are left as they were.
        if (!associationList.isEmpty()) {
            // When associations are not limited to tracker artifacts, the newest association of
            // any type is used.
            if (!isTracker) {
                GenericRelationshipRow row = (GenericRelationshipRow) associationList
                        .get(associationList.size() - 1);
                documentForm.setAssociation(row.getTargetId().getGuid());
                documentForm.setAssociationComment(row.getForwardDescription());
            } else {
                // need to get the latest tracker artifact.
                if (isTracker) {
                    TrackerService tracker = ServiceUtil.getTrackerService();

                    // Walks from newest to oldest and takes the first artifact that fits; for
                    // example, if the list is open artifact, other object, closed artifact, and
                    // open artifacts are required, the closed one is skipped and the open one is
                    // chosen.
                    for (int i = associationList.size(); i > 0; i--) {
                        GenericRelationshipRow row = (GenericRelationshipRow) associationList.get(i - 1);

                        if (ArtifactType.getType().equals(row.getTargetId().getObjectType())) {
                            ArtifactDO artifactDO = null;

                            // Artifact data is fetched for every artifact row visited, even when
                            // openness is not required.
                            artifactDO = tracker.getArtifactData((ArtifactKey) row.getTargetId(),
                                    getSessionKey());
                            if (!isArtifactOpen) {
                                documentForm.setAssociation(row.getTargetId().getGuid());
                                documentForm.setAssociationComment(row.getForwardDescription());
                                break;
                            } else {
                                // When openness is required, only an artifact whose status class
                                // is "Open" is taken; if none fits, the form keeps no association.
                                if ((isArtifactOpen) && ("Open".equals(artifactDO.getStatusClass()))) {
                                    documentForm.setAssociation(row.getTargetId().getGuid());
                                    documentForm.setAssociationComment(row.getForwardDescription());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the whole upload into memory to measure it, then asks the attachment service to check
     * one file against the size rule for the document application; the caller treats true as too
     * large.
     */
    private boolean isDocumentSizeExceeded(EditDocumentForm docForm)
            throws IOException {
        StoredFileDO fileData = new StoredFileDO();
        FormFile uploadedFile = docForm.getFile();
        fileData.setFileName(uploadedFile.getFileName());
        fileData.setMimeType(uploadedFile.getContentType());
        fileData.setFileSize(uploadedFile.getFileData().length);
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        return attachmentService.checkAttachSizeRule(new StoredFileDO[] { fileData },
                DocManApplication.getName(), getSessionKey());
    }

    /**
     * Copies a document's flex values onto the form, choosing the form value by each field's
     * display type.
     */
    private void setFormFlexFields(HttpServletRequest request, EditDocumentForm form,
            DocumentDO documentDO, HashMap fieldsMap) {
        // Convert the flex fields into the form
        Iterator iterator = fieldsMap.values().iterator();
        while (iterator.hasNext()) {
            FieldDO fieldDO = (FieldDO) iterator.next();
            Object[] values = documentDO.getFlexFields().get(fieldDO.getName());
            String guid = fieldDO.getId().getGuid();
            if (fieldDO.getFieldDisplayType().equals(FieldDisplayType.USER)) {
                if ((values != null) && (values.length > 0)) {
                    // User fields become a comma-joined guid list, so two users with guids g1 and
                    // g2 give "g1,g2", and no users gives null.
                    StringBuffer userGuids = new StringBuffer();
                    for (int i = 0; i < values.length; i++) {
                        if (i != 0) {
                            userGuids.append(",");
                        }
                        userGuids.append(((UserKey) values[i]).getGuid());
                    }
                    form.setFlexFieldValue(guid, userGuids.toString());
                } else {
                    form.setFlexFieldValue(guid, null);
                }
            } else if (fieldDO.getFieldDisplayType().equals(FieldDisplayType.DATE)) {
                // Only the first date is shown, formatted for the request; with no dates the form
                // value is left unchanged.
                Date[] dateValues = (Date[]) values;
                if ((dateValues != null) && (dateValues.length > 0)) {
                    form.setFlexFieldValue(guid, DateUtil.formatDisplayDate(dateValues[0],
                            request));
                }
            } else if (fieldDO.getFieldDisplayType().equals(FieldDisplayType.MULTISELECT)) {
                form.setFlexFields(guid, (String[]) values);
            } else if ((values != null) && (values.length > 0)) {
                // On a submit where a dropdown was cleared, the form value is blanked and the
                // document's entries for that field and its parent are reset to empty.
                if (fieldDO.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN)
                        && isSubmitted() && (form.getFlexFields(guid) != null)
                        && (form.getFlexFields(guid).length > 0) && form.getFlexFields(guid)[0].isEmpty()) {
                    form.setFlexFieldValue(guid, null);
                    // in case of parent child, we need to update document's field map with this
                    documentDO.setFlexFields(updateFlexFields(documentDO.getFlexFields(), fieldDO));
                } else if (form.getFlexFields(guid) == null) {
                    form.setFlexFieldValue(guid, (String) values[0]);
                }
            } else {
                // A dependent dropdown with no stored value has its document entries reset to
                // empty; any other field without values has its form value cleared.
                if ((values == null) && (fieldDO.getParentField() != null)
                        && fieldDO.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN)) {
                    documentDO.setFlexFields(updateFlexFields(documentDO.getFlexFields(), fieldDO));
                } else {
                    form.setFlexFieldValue(guid, null);
                }
            }
        }
    }

    /**
     * Writes empty strings for the field and, when it has one, its parent, changing the map passed
     * in and returning that same map.
     */
    private ValueMap updateFlexFields(ValueMap currentDocumentFlexFieldsMap, FieldDO fieldDO) {
        if (fieldDO.getParentField() != null) {
            currentDocumentFlexFieldsMap.put(fieldDO.getParentField().getName(), "");
        }
        currentDocumentFlexFieldsMap.put(fieldDO.getName(), "");
        return currentDocumentFlexFieldsMap;
    }

    private void checkRequiredFlexFields(FieldDO[] fields, boolean hasReviews, EditDocumentForm form,
            ActionErrors errors, HttpServletRequest request)
            throws NoSuchObjectException {
        String fieldName;
        String fieldId;
        FieldDO field;
        String[] fieldValues;
        // reqFieldsMap must already be in request scope; it maps a status to the set of field ids,
        // and possibly "review", that a transition into that status requires.
        Map reqFieldsMap = (Map) request.getAttribute("reqFieldsMap");
        Set transitionRequiredFieldIds = (Set) reqFieldsMap.get(form.getStatus());
        ValueMap flexFields = form.getFlexFieldsMap();
        for (int i = 0; i < fields.length; i++) {
            field = fields[i];
            fieldName = field.getName();
            fieldId = field.getId().getGuid();
            // Only top-level fields other than status are checked, and a field counts as required
            // if it is always required or if the chosen status requires it.
            if ((field.getParentField() == null) && !"status".equals(field.getName())
                    && (field.getIsRequired()
                            || ((transitionRequiredFieldIds != null) && transitionRequiredFieldIds
                                    .contains(fieldId)))) {
                // Form flex values are keyed by field guid, and only the first value is checked,
                // so a multi-value field passes when its first entry is filled.
                fieldValues = (String[]) flexFields.get(fieldId);
                String fieldValue = null;
                if ((fieldValues != null) && (fieldValues.length > 0)) {
                    fieldValue = fieldValues[0];
                }
                // checking if the field is empty
                checkIfEmpty(fieldName, fieldValue, errors);
            }
        }
        // A status that requires a review cannot be chosen while the document has no review, which
        // gives both a session message and a form error.
        if (!hasReviews && (transitionRequiredFieldIds != null)
                && transitionRequiredFieldIds
                        .contains("review")) {
            SessionMessages.addSessionMessage(request, "error.transition_violation.review");
            errors.add("document_review", new ActionError("error.field.required"));
        }
    }

    //Check if required fields are left empty
    private void checkIfEmpty(String fieldName, String value, ActionErrors errors) {
        // A null value, as for a field with no form entry, counts as empty and adds a required
        // error under the field's name.
        if (StringUtil.isEmpty(value)) {
            errors.add(fieldName, new ActionError("error.field.required"));
        }
    }

    private void validate(HttpServletRequest request, EditDocumentForm documentForm, ActionErrors errors) {
        // check for blank name & description
        if (StringUtil.isEmpty(documentForm.getTitle())) {
            // Title and description are both required, and the title may be at most 255
            // characters, so a 256-character title fails.
            errors.add("title",
                    new ActionMessage("documentform.errors.required.name"));
        } else if (documentForm.getTitle().length() > 255) {
            errors.add("title",
                    new ActionMessage("documentform.title.length.error"));
        }
        if (StringUtil.isEmpty(documentForm.getDescription())) {
            errors.add("description", new ActionMessage(
                    "documentform.errors.required.description"));
        }
        // Text content is required only in inline-text mode, so a file or URL document may leave
        // it empty.
        if ("fromText".equals(documentForm.getCreateOption())) {
            if (StringUtil.isEmpty(documentForm.getTextContent())) {
                errors.add("textContent", new ActionMessage(
                        "documentform.errors.required.textContent"));
            }
        }
    }
}
