/*
 * Handles the popup that attaches uploaded files to a wiki page. The target page comes from the
 * popup's own path unless an objid parameter names another object. On submit the code checks, in
 * order, for an oversized upload, then for uploads whose names are already attached, then for an
 * empty upload, and only then stores the files and adds them to the page through the wiki service.
 * Errors are saved on the request, and every path, submitted or not, returns the input forward
 * with objid put back so the form keeps its target.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddAttachmentAction extends AbstractPopupAction {
    /**
     * Handle the popup of the page. When the user submits the form, the uploaded files are attached to the wiki page.
     *
     * @param actionMapping an action mapping
     * @param actionForm    an action form
     * @param request       an http servlet request
     * @param response      an http servlet response
     * @return the input forward
     * @see com.jalvinex.sf.client.struts.AbstractPopupAction
     */
    @Override
    public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) {
        // The page path and key start from the popup's own item and are replaced below only when
        // objid is given.
        ItemPath wikiPagePath = getItemPath();
        WikiPageKey wikiPageKey = (WikiPageKey) getItemKey();
        String objectId = request.getParameter("objid");
        if (!StringUtil.isEmpty(objectId)) {
            try {
                // The key is resolved first because the path is then looked up from that key, so
                // both refer to the same object.
                wikiPageKey = (WikiPageKey) getCoreService().getObjectKey(objectId, new UserSessionKey[] { getSessionKey() });
                wikiPagePath = getCoreService().getItemPath(wikiPageKey, new UserSessionKey[] { getSessionKey() });
            }
            catch (NoSuchObjectException e) {
                // An objid that names no object is reported as a bad path; there is no fallback to
                // the default page.
                throw new InvalidPathException(getPath(), e);
            }
        }
        // Without a submit the popup only shows the form; all validation and the upload happen in
        // this branch.
        if (isSubmitted()) {
            AddAttachmentForm form = (AddAttachmentForm) actionForm;
            ActionErrors errors = new ActionErrors();
            List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> uploadFileList = form.getFormFiles();
            Locale userLocale = RequestUtil.getUserLocale(request);
            // This catches the case when the global maximum upload file
            // size is exceeded
            if (RequestProcessor.isFileMaxSizeExceeded(request)) {
                // When the oversize check trips, the file list is not examined, so no duplicate or
                // required-field error is added alongside this one.
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.max_file_size"));
            } else if (uploadFileList != null && !uploadFileList.isEmpty()) {
                // Make sure a file with this name isn't already attached to the
                // wiki page
                AttachmentService attachmentService = ServiceUtil.getAttachmentService();
                List<AttachmentData> attachmentList = attachmentService.listAttachments(wikiPageKey, false,
                        new UserSessionKey[] { getSessionKey() });
                // Every existing attachment is compared with every uploaded file by exact,
                // case-sensitive name, and each matching pair adds its own error.
                for (Iterator iterator = attachmentList.iterator(); iterator.hasNext();) {
                    AttachmentData attachmentRow = (AttachmentData) iterator.next();
                    for (CtfCommonsMultipartRequestHandler.CtfCommonsFormFile uploadFile : uploadFileList) {
                        if (uploadFile.getFileName().equals(attachmentRow.getFileName())) {
                            errors.add("attachment", new ActionError("addAttachment.attachmentAlreadyExists", uploadFile.getFileName()));
                        }
                    }
                }
                // Storing runs only when no name clashed, so one clash blocks the whole upload,
                // not just that file.
                if (errors.size() == 0) {
                    try {
                        StoredFileDO[] storedFiles = null;
                        List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> attachments = form.getFormFiles();
                        // Uploaded files are turned into stored-file records under the user's
                        // session before the wiki service links them to the page as that same
                        // session.
                        storedFiles = ObjectUtil.getStoredFileList(getSessionKey(), attachments);
                        ServiceUtil.getWikiService().addAttachment(wikiPageKey, storedFiles,
                                new UserSessionKey[] { getSessionKey() });
                        // The attributes set below tell the view that the upload finished and
                        // which page to return to. The message key is passed as a query fragment:
                        // for example, key abc gives "_message=abc".
                        SessionMessages.addSessionMessage(request, "addAttachment.success");
                        request.setAttribute("pagePath", wikiPagePath);
                        request.setAttribute("messageKeyString", "_message=" + SessionMessages.getMessageKey(request));
                        request.setAttribute("isComplete", Boolean.TRUE);
                    }
                    catch (InvalidFileUploadException e) {
                        // A restricted upload becomes a form error naming the file, and the popup
                        // stays open. A missing object or a denied permission instead fails as an
                        // unchecked system error.
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.file.upload.restricted", e.getFileName()));
                    }
                    catch (NoSuchObjectException e) {
                        throw new SfSystemException(e);
                    }
                    catch (PermissionDeniedException e) {
                        throw new SfSystemException(e);
                    }
                }
            } else {
                // With no files uploaded, the required-field error names the localized label of
                // the attachment field from the wiki bundle for the user's locale.
                String field = Localizer.getLocalizedApplicationString("addAttachment.attachment", "wiki", userLocale);
                errors.add("attachment", new ActionError("errors.required", field));
            }
            // This is reached from every submitted branch, so the collected errors reach the view,
            // including an empty set after a successful upload.
            saveErrors(request, errors);
        }
        // objid is put back on the request so a redisplayed form still targets the same page; it
        // is null when none was sent.
        request.setAttribute("objid", objectId);
        return findInputForward(actionMapping);
    }
}
