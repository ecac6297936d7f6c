/*
 * Handles the popup that attaches uploaded files and an optional comment to an artifact. The
 * target is the current item key, or the artifact named by the "objid" request parameter when one
 * is given. On submit, the form must carry at least one file. If it does, the files are converted
 * to stored-file objects and sent with the comment to the tracker service, and then a success
 * message is queued and "isComplete" is set. Errors are saved, "objid" is echoed back, and the
 * input forward is returned.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Adds attachments and a comment to an existing artifact.
 */
@SuppressWarnings("unchecked")
public class AddAttachmentAction extends AbstractPopupAction {

    @Override
    public ActionForward executePopup(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request,
                                             HttpServletResponse response)
            throws NoSuchObjectException, IOException {

        ArtifactKey artifactKey = (ArtifactKey) getItemKey();
        String objectId = request.getParameter("objid");
        if (!StringUtil.isEmpty(objectId)) {
            try {
                // The lookup goes through the core service with the caller's session key, so it
                // resolves only what this user may see.
                artifactKey = (ArtifactKey) getCoreService().getObjectKey(objectId, new UserSessionKey[] {getSessionKey()});
            } catch (NoSuchObjectException e) {
                // A bad or unknown objid is reported as an invalid path wrapping the current path,
                // not as the original lookup exception.
                throw new InvalidPathException(getPath(), e);
            }
        }

        if (isSubmitted()) {
            AddAttachmentForm mForm = (AddAttachmentForm) form;
            ActionErrors actionErrors = new ActionErrors();
            // Only the presence of files is validated here; the comment may be null or empty.
            checkAllRequiredFields(mForm, actionErrors, request);

            // The upload and service call run only when validation added nothing, so a submit with
            // no file never reaches the tracker service.
            if (actionErrors.size() == 0) {
                StoredFileDO[] mAttachments = null;
                try {
                    List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> formFiles = mForm.getFormFiles();
                    // Conversion can throw InvalidFileUploadException, which the catch below turns
                    // into a field error instead of failing the request.
                    mAttachments = ObjectUtil.getStoredFileList(getSessionKey(), formFiles);
                    String comment = mForm.getComment();
                    // A null comment is passed through as null; otherwise surrounding whitespace
                    // is removed before saving.
                    if (comment != null) {
                        comment = mForm.getComment().trim();
                    }
                    TrackerService trackerService = ServiceUtil.getTrackerService();
                    trackerService.setArtifactCommentAndAttachments(artifactKey, comment,
                            mAttachments, new UserSessionKey[] {getSessionKey()});
                    SessionMessages.addSessionMessage(request, "tracker", "view.artifact.save.message.success");
                    // This is set only after the service call returns, so a failed upload leaves
                    // the popup open with its errors.
                    request.setAttribute("isComplete", Boolean.TRUE);
                } catch (InvalidFileUploadException ex) {
                    // The error is bound to the "attachment" field and names the rejected file.
                    actionErrors.add("attachment", new ActionError("error.file.upload.restricted",
                            ex.getFileName()));
                } catch (NoSuchObjectException e) {
                    // The artifact was resolved earlier in this request, so its absence at save
                    // time is treated as a system error rather than a user error.
                    throw new SfSystemException(e);
                }
            }
            // This runs even with no errors; in Struts an empty set removes any stale errors
            // attribute.
            saveErrors(request, actionErrors);
        }
        // Echoing the id, which may be null, keeps the redisplayed popup aimed at the same
        // artifact.
        request.setAttribute("objid", objectId);
        return findInputForward(mapping);
    }

    /**
     * Adds a "errors.required" error for the "attachment" field when the list is null or empty,
     * with the field label localized for the user's locale.
     */
    private void checkAllRequiredFields(AddAttachmentForm form, ActionErrors errors, HttpServletRequest request) {
        Locale userLocale = RequestUtil.getUserLocale(request);
        ActionError error;

        List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> uploadFileList = form.getFormFiles();
        if (uploadFileList == null || uploadFileList.isEmpty()) {
            String field = Localizer.getLocalizedApplicationString("addAttachment.attachment", "common", userLocale);
            error = new ActionError("errors.required", field);
            errors.add("attachment", error);
        }
    }
}
