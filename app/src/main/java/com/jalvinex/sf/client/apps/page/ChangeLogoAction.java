/*
 * Lets a page admin replace or clear the project logo, which is stored as a project attachment
 * with the fixed file name "ProjectLogo". After the permission check, a submit whose value is
 * "clear" deletes the current logo. Any other submit validates the upload, processes it, checks
 * its stored MIME type and then swaps it in for the old logo. Outcomes are reported as session
 * messages rather than form errors, and control returns to the "view" forward.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.jalvinex.sf.client.common.ClientCommonConstants;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.AttachmentKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Allows a user to change the page logo
 *
 */
public class ChangeLogoAction extends AbstractAction {

    /**
     * The non-submitted case only shows the view, after the permission check.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                             HttpServletRequest request,
                                             HttpServletResponse response)
            throws NoSuchObjectException, RBACPermissionDeniedException {

        // Throws before any submit handling if the user lacks page admin rights on the project.
        PceActionUtil.verifyPageAdminPermission(request, getProjectPath());

        if (isSubmitted()) {
        	
        	AttachmentService attachmentService = 
        		ServiceUtil.getAttachmentService();

            ProjectKey projectKey = getProjectKey();
            /***** DELETE ****/
            if ("clear".equals(getSubmittedValue())) {
                // Removes the logo attachment so the default project logo is used again.
                deleteLogo(attachmentService, projectKey);
                SessionMessages.addSessionMessage(request,
                        "page", "message.default_project_logo_restored");
            }

            /***** UPDATE ****/
            else {

                AddAttachmentForm form = (AddAttachmentForm) actionForm;

                // Validate the incoming attachment
                boolean noAttachment = ((form.getAttachment() == null) ||
                        StringUtils.isEmpty(form.getAttachment().getFileName()));

                // Size, missing-file and processing problems are each reported through one session
                // message, and no attachment is changed.
                if (RequestProcessor.isFileMaxSizeExceeded(request)) {
                    SessionMessages.addSessionMessage(request, "error.max_file_size");
                }
                else if (noAttachment) {
                    SessionMessages.addSessionMessage(request,
                            "page", "error.image_required");
                }
                else {
                	ArrayList attachments = new ArrayList();
                	try {
                    // Restricted file names surface from this call as InvalidFileUploadException,
                    // caught below.
                    ObjectUtil.processAttachment(getSessionKey(), 
                    			attachments,form.getAttachment(), false);
                    
                    StoredFileDO attachment = (StoredFileDO)attachments.get(0);
                    // The type check uses the MIME type of the processed stored file. An
                    // unsupported type leaves the existing logo untouched.
                    if (ClientCommonConstants.SUPPORTED_IMAGE_MIME_TYPE_MAP.containsKey(
                            attachment.getMimeType())) {

                        // The old logo is removed only after the new file is processed and
                        // accepted, so a failed upload keeps the current logo.
                        deleteLogo(attachmentService, projectKey);

                        // The fixed name is what deleteLogo searches for, and the uploaded file's
                        // own name is discarded.
                        attachment.setFileName("ProjectLogo");
                        ServiceUtil.getAttachmentService().
                           
                        createAttachment(projectKey, 
                            attachment, getSessionKey());
                    }
                    else {
                        SessionMessages.addSessionMessage(request,
                                "page", "error.invalid_image_format");
                    }
                	}
                	catch (java.io.IOException e) {
                        // A read or storage failure is reported to the user as an invalid image
                        // format.
                        SessionMessages.addSessionMessage(request,
                              "page", "error.invalid_image_format");
                    }
                    // Check if uploaded file is disallowed
                    catch(InvalidFileUploadException ifuex) {
                        SessionMessages.addSessionMessage(request,
                        "page", "error.file.upload.restricted", ifuex.getFileName());
                    }
 
                }
            }
        }


        return findForward(actionMapping, "view");    
    }
    
    /**
     * Scans the project's attachment list and deletes the first one named "ProjectLogo", then
     * stops. If none matches, nothing is deleted.
     */
    private void deleteLogo (AttachmentService attachmentService, 
    		ProjectKey projectKey) {

        // Delete the old logo
        List<AttachmentData> attachmentList = attachmentService.listAttachments(projectKey, 
            false, getSessionKey());
        Iterator iterator = attachmentList.iterator();
        while (iterator.hasNext()) {
        	AttachmentData attachmentRow = (AttachmentData) iterator.next();
            if (attachmentRow.getFileName().equals("ProjectLogo")) {
                attachmentService.deleteAttachment(
                       new AttachmentKey(attachmentRow.getAttachmentId()),
                             getSessionKey());
                break;
            }
        }
    }    
}
