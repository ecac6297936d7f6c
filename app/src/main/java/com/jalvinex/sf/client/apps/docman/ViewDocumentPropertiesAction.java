/*
 * Prepares the document properties page and, on submission, handles two version operations:
 * deleting the selected versions or making one selected version the active one. Both operations
 * first reload the current document and stop if it is locked. They then check the delete or edit
 * permission and send the user back to the document view. Otherwise the method loads the requested
 * or current version and puts its creators, lock holder, tags, download and edit flags, custom
 * fields, folder layout and parent folder chain on the request before forwarding to "view".
 * setCheckboxesAttribute reads the "perm" request attribute, so it has to run once that map is on
 * the request.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.client.apps.tracker.FieldLayout;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.DocumentUtil;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.ListNavigation;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.TagUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.NoSuchVersionedObjectException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.CannotDeleteDocumentVersionException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentFieldRequiredException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentAssociationException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentAssociationStatusException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentContentException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action to deploy the document properties JSP page component.
 */
public class ViewDocumentPropertiesAction extends AbstractAction {
    /**
     * Request attribute name under which the loaded DocumentDO is handed to the view.
     */
    public static final String KEY_DOCUMENT_DATA = "documentData";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
        HttpServletRequest request, HttpServletResponse response)
        throws InvalidUrlException, NoSuchObjectException,
            RBACPermissionDeniedException, PermissionDeniedException {
        UserSessionKey sessionKey = getSessionKey();
        ActionErrors actionErrors = new ActionErrors();
        FieldService fieldService = ServiceUtil.getFieldService();
        ServiceUtil.getTagService();
        // When document review is turned off, asking for the review tab gives the 404 forward
        // before any data is loaded.
        if (isDisableDocumentReview() && "review".equals(getSelectedTab())) {
            return findForward(actionMapping, "404");
        }
        // A version of 0 stands for the current version; item data such as "3" selects version 3,
        // while empty or non-numeric data like "abc" leaves it at 0.
        int versionNum = 0;
        String versionString = getItemData();
        if (versionString != null && versionString.length() != 0) {
            try {
                versionNum = Integer.parseInt(versionString);
            } catch (NumberFormatException e) {
                // do nothing
            }
        }

        AccessControl.populatePermissionMap(request, DocumentType.CATEGORY_EDIT.EDIT);
        AccessControl.populatePermissionMap(request, DocumentType.CATEGORY_DELETE.DELETE);
        AccessControl.populatePermissionMapMonitoring(request);
        // Reads the "perm" map without a null check, so that map must already be on the request
        // when this runs.
        setCheckboxesAttribute(request);
        ItemPath documentPath = getItemPath();
        DocumentService docMan = ServiceUtil.getDocumentService();
        // Fetched once and used twice: it is exposed to the view, and below it blocks an
        // active-version change while reviews are open.
        boolean hasActiveReviews = docMan.hasActiveReviews(documentPath, new UserSessionKey[] { sessionKey });
        request.setAttribute("hasActiveReviews", hasActiveReviews);

        DocumentPropertiesVersionForm form = (DocumentPropertiesVersionForm) actionForm;
        if (isSubmitted()) {
            // Any non-empty lockedBy stops both operations, whoever holds the lock, and sends the
            // user back to the document with a collision message.
            DocumentDO oldData = docMan.getDocumentData(documentPath, new UserSessionKey[] { sessionKey });
            if (oldData.getLockedBy() != null && !"".equals(oldData.getLockedBy())) {
                SessionMessages.addSessionMessage(request, "error.document_lock_collision");
                return findForward(actionMapping, "viewDocument");
            }
            // Button values are matched ignoring case; a submission with any other value skips
            // both blocks and simply redisplays the page.
            if (getSubmittedValue().equalsIgnoreCase("Delete")) {
                AccessControl.checkPermission(request, DocumentType.CATEGORY_DELETE.DELETE, documentPath);
                // The int array is boxed into a list for the service; the success message reports
                // how many versions were selected, e.g. 3 for three ticked boxes.
                int versions[] = form.getSelectedVersions();
                List<Integer> versionsToBeDeleted = new ArrayList<Integer>(versions.length);
                for (int version : versions) {
                    versionsToBeDeleted.add(version);
                }
                try {
                    docMan.deleteDocumentVersions(documentPath, versionsToBeDeleted, new UserSessionKey[] { sessionKey });
                    SessionMessages.addSessionMessage(request,
                        "docman", "message.document.version.deleted.success", new Integer(versions.length));
                } catch (CannotDeleteDocumentVersionException e) {
                    // A refused deletion is shown as a message rather than thrown, and the user
                    // still lands on the document view.
                    SessionMessages.addSessionMessage(request, "error.cannot_delete_active_version");
                }
                return findForward(actionMapping, "viewDocument");
            }

            if (getSubmittedValue().equalsIgnoreCase("Active")) {
                // Setting the active version changes the document, so it needs the edit permission.
                AccessControl.checkPermission(request, DocumentType.CATEGORY_EDIT.EDIT, documentPath);
                int versions[] = form.getSelectedVersions();
                // validate versions
                if (versions.length != 1) {
                    // Exactly one version must be chosen; none, or two or more, get the same
                    // error.
                    SessionMessages.addSessionMessage(request, "error.invalid_versions_selection");
                    return findForward(actionMapping, "viewDocument");
                }
                // cannot change active version if there are active reviews
                if (hasActiveReviews && oldData.getCurrentVersion() != versions[0]) {
                    // With reviews open, reselecting the current version is still allowed: with
                    // current version 2, selecting 2 passes, while selecting 3 is refused.
                    SessionMessages.addSessionMessage(request, "error.cannot_change_active_version");
                    return findForward(actionMapping, "viewDocument");
                }
                // set documentVersion
                oldData.setCurrentVersion(versions[0]);

                try {
                    // Saving writes back the freshly loaded document with only its current version
                    // changed.
                    docMan.setDocumentData(oldData, new UserSessionKey[] { sessionKey });
                    // The document is reread after saving so the redirect uses the version number
                    // held by the service, giving a target such as the item path plus "/5".
                    DocumentDO updatedDocument = docMan.getDocumentData(oldData.getPath(),
                        new UserSessionKey[] { sessionKey });
                    String version = String.valueOf(updatedDocument.getDocumentVersion());
                    SessionMessages.addSessionMessage(request, "message.document.setVersion.success");
                    return findForward(actionMapping, updatedDocument.getPath().toStringItemPath() + "/" + version,
                        "viewDocument");
                } catch (VersionMismatchException e) {
                    throw new SfSystemException(e);
                } catch (NoSuchVersionedObjectException e) {
                    // An unknown version is the one failure reported in place: the error is saved
                    // and the method falls through to render the properties page instead of
                    // redirecting.
                    actionErrors.add("currentversion", new ActionMessage("errors.invalid_version_selection"));
                    saveErrors(request, actionErrors);
                } catch (InvalidUsernameException e) {
                    throw new SfSystemException(e);
                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                } catch (FieldValueLengthException e) {
                    throw new SfSystemException(e);
                } catch (InvalidDocumentContentException e) {
                    throw new SfSystemException(e);
                } catch (InvalidDocumentAssociationException e) {
                    throw new SfSystemException(e);
                } catch (InvalidDocumentAssociationStatusException | FieldException | InvalidFieldValueException | DocumentFieldRequiredException | TransitionViolationException | InvalidTagException e) {
                    throw new SfSystemException(e);
                }
            }

        }
        DocumentDO documentData = null;
        // Version 0 loads the current data; any other number loads that version, and a number the
        // document lacks becomes an InvalidUrlException carrying the request URI.
        if (versionNum == 0) {
            documentData = docMan.getDocumentData(documentPath, new UserSessionKey[] { sessionKey });
        } else {
            try {
                documentData = docMan.getDocumentData(documentPath, versionNum, new UserSessionKey[] { sessionKey });
            }  catch (NoSuchVersionedObjectException e) {
                throw new InvalidUrlException(request.getRequestURI());
            }
        }
        if (!isSubmitted()) {
            // On first display the current version is preselected; after a submission the user's
            // own selection stays on the form.
            form.setSelectedVersions(new int[] { documentData.getCurrentVersion() });
        }
        UserDO createdBy;
        try {
            // Both the document's creator and the creator of this version are resolved to user
            // records for display; an unknown username in either is wrapped as a system exception.
            createdBy = getUserService().getUserData(documentData.getCreatedBy(), new UserSessionKey[] { sessionKey });
            UserDO versionCreatedBy = getUserService().getUserData(documentData.getVersionCreatedBy(), new UserSessionKey[] { sessionKey });
            request.setAttribute("createdBy", createdBy);
            request.setAttribute("versionCreatedBy", versionCreatedBy);
            TagUtil.filterValidTagIdsAndSetTagDetails(request,
                getProjectData().getId().getGuid(), documentData.getTagIds(), sessionKey);
            // The lock holder's record is loaded only when lockedBy is non-empty, so "lockedBy" is
            // absent from the request for an unlocked document.
            if (documentData.getLockedBy() != null && !"".equals(documentData.getLockedBy())) {
                UserDO lockedBy = getUserService().getUserData(documentData.getLockedBy(), new UserSessionKey[] { sessionKey });
                request.setAttribute("lockedBy", lockedBy);
            }

            // Each flag is the negation of the lock test for the current user, computed once for
            // download and once for edit.
            boolean canDownload = !DocumentUtil.isDocumentLockedForUser(documentData,
                DocumentUtil.DOCUMENT_DOWNLOAD, getUserName());
            request.setAttribute("canDownload", canDownload);

            boolean canEditLockedDocument = !DocumentUtil.isDocumentLockedForUser(documentData,
                DocumentUtil.DOCUMENT_EDIT, getUserName());
            request.setAttribute("canEditLockedDocument", canEditLockedDocument);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        request.setAttribute(KEY_DOCUMENT_DATA, documentData);

        setActionPageTitle(request, documentData);
        // Field definitions come from the document root folder found through the document's
        // project path, and processFieldsMap pairs them with this document's flex field values.
        FieldDO[] fields = fieldService.getAllFieldsWithNulls(getDocumentRootFolderKey(
            documentData.getPath().getProjectPath().toString()), new UserSessionKey[] { sessionKey });
        DocumentUtil.processFieldsMap(request, actionErrors, sessionKey,
            fields, null, documentData.getFlexFields(), false, true, false);
        List folderLayoutList = DocumentUtil.getDocFolderLayoutList(request, sessionKey);
        // The layout attribute is set only when the layout list has entries.
        if (!folderLayoutList.isEmpty()) {
            request.setAttribute("fieldLayout", new FieldLayout(folderLayoutList));
        }

        ObjectUtil.setAssociationCount(request, documentData.getId());
        // Walks up from the document's folder and stops at the first folder without a parent,
        // which is left out; for a document in folder b, under folder a, under the root, the list
        // holds b then a.
        ArrayList folderPathList = new ArrayList();
        FolderPath folderPath = documentData.getPath().getFolderPath();
        while (folderPath.getParentFolderPath() != null) {
            folderPathList.add(folderPath);
            folderPath = folderPath.getParentFolderPath();
        }
        request.setAttribute("folderPathList", folderPathList);
        ListNavigation.prepareNavigationLinks(request);
        String sessionId = request.getSession().getId();
        request.setAttribute("sessionId", sessionId);
        return actionMapping.findForward("view");
    }

    @Override
    protected boolean isHistoryEnabledAction() {
        return true;
    }

    @Override
    protected boolean isTrackableAction() {
        return true;
    }

    /**
     * Builds each permission key from the object type, category and operation name joined by dots,
     * and shows the version checkboxes if either edit or delete is granted; a missing or false
     * entry counts as not granted.
     */
    private void setCheckboxesAttribute(HttpServletRequest request) {
        Operation editOp = DocumentType.CATEGORY_EDIT.EDIT;
        Operation delOp = DocumentType.CATEGORY_DELETE.DELETE;
        String editOpStr = editOp.getObjectType().getTypeString() + "." +
            editOp.getCategoryName() + "." + editOp.getName();
        String delOpStr = delOp.getObjectType().getTypeString() + "." +
            delOp.getCategoryName() + "." + delOp.getName();
        Map permissionMap = (Map) request.getAttribute("perm");
        // get the permissions
        Boolean hasEditPerm = (Boolean) permissionMap.get(editOpStr);
        Boolean hasDeletePerm = (Boolean) permissionMap.get(delOpStr);
        if ((hasEditPerm != null && hasEditPerm) || (hasDeletePerm != null && hasDeletePerm)) {
            request.setAttribute("showCheckboxes", Boolean.TRUE);
        } else {
            request.setAttribute("showCheckboxes", Boolean.FALSE);
        }
    }
}
