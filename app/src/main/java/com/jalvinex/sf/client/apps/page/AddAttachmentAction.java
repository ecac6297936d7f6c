/*
 * Handles the image-upload popup for a page by first resolving the page from the current folder
 * path and checking HTML-edit permission on its top parent. On submit, it validates the upload for
 * size, MIME type, restricted file name and name clashes with existing images. When validation
 * passes, it stores the file as a project image and deletes the images it replaces. If no file was
 * uploaded but an existing image was chosen, it only records that image's link. Validation errors
 * are saved to the request, and the project's current image list is published before the popup's
 * input view is shown again.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.page.service.PageService;
import com.jalvinex.sf.client.common.ClientCommonConstants;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.util.FilenameUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.types.AttachmentKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to upload an attachment.
 *
 */
public class AddAttachmentAction extends AbstractPopupAction {

    /**
     * Runs on every popup request, submitted or not, and returns to the input forward unless a
     * permission or system exception is thrown first.
     */
    public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm,
                                      HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException, RBACPermissionDeniedException {

        AttachmentService attachmentService = 
        	ServiceUtil.getAttachmentService();
        PageService pages = ServiceUtil.getPageService();

        UserSessionKey sessionKey = getSessionKey();

        // The folder path is assumed to point at a page, so the object key is cast to PageKey and
        // used to load the page data.
        PageKey pageId = (PageKey) getCoreService().getObjectKey(getFolderPath(), getSessionKey());
        PageDO currentPageDO = pages.getPageData(pageId, sessionKey);
        FolderPath topParent = PceActionUtil.getTopParent(currentPageDO);
        // Permission is checked against the page's top parent rather than the page itself, and is
        // checked before any upload work, so a denied user changes nothing.
        if (!AccessControl.hasPermission(request, PageType.CATEGORY_EDIT.EDIT_HTML , topParent)) {
            throw new RBACPermissionDeniedException();
        }

        
        ProjectKey projKey = currentPageDO.getProjectId();
       

        // Set a convenient link to the uploaded file(s)
        final String projectPath = currentPageDO.getPath().getProjectPathString();
        // Default link is the project path plus "/page/"; it is overwritten with the full file
        // path once an upload or selection completes.
        request.setAttribute("messageKeyString", projectPath + "/page/");

        if (isSubmitted()) {
            AddAttachmentForm form = (AddAttachmentForm) actionForm;

            // Validate the incoming attachment

            ActionErrors errors = new ActionErrors();

            // A form with no file part, or a file part with an empty name, counts as no upload.
            boolean noAttachment = ((form.getAttachment() == null) ||
                    StringUtils.isEmpty(form.getAttachment().getFileName()));

            // The checks form an else-if chain: an oversized request reports only the size error,
            // and the other checks are skipped.
            if (RequestProcessor.isFileMaxSizeExceeded(request)) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.max_file_size"));
            }
            else if (noAttachment && StringUtils.isEmpty(form.getSelectedImage())) {
                // Neither a new file nor an existing image was given, so the field is reported as
                // required.
                errors.add("attachment", 
                    new ActionError("errors.required", "upload_image.fieldname"));
            }
            else if (!noAttachment) {

                // Check for unsupported file types
                if (!ClientCommonConstants.SUPPORTED_IMAGE_MIME_TYPE_MAP.containsKey(form.getAttachment()
                        .getContentType())) {
                    // Errors accumulate here instead of returning, so a bad type and a restricted
                    // name can both be shown at once.
                    errors.add("attachment", new ActionError("error.invalid_image_format"));
                }
            	
                // Check for restricted files
                String fileName = form.getAttachment().getFileName();
                try {
                	// Throws InvalidFileUploadException for disallowed names, which is turned into
                	// a field error naming the offending file.
                	FilenameUtil.checkValidFiletoUpload(fileName);
                } catch (InvalidFileUploadException ifuex) {
                	errors.add("attachment", 
                		new ActionError("error.file.upload.restricted", ifuex.getFileName()));
                }
                
                
              
                
                
                // An image with the same file name is replaced. It is deleted once the new file is
                // stored when the current user created it or has page admin permission; otherwise
                // the upload is rejected as already existing.
                List<AttachmentKey> replacedImages = new ArrayList<AttachmentKey>();
                // Every image of the project is compared by exact file name, and each match is
                // handled separately. For example, an existing "a.png" created by this user is
                // queued for deletion, while one created by someone else is rejected unless the
                // user is a page admin.
                List<AttachmentData> attachmentList = pages.listImages(projKey, getSessionKey());
                Iterator iterator = attachmentList.iterator();
                while (iterator.hasNext()) {
                    AttachmentData attachmentRow = (AttachmentData) iterator.next();
                    if (fileName.equals(attachmentRow.getFileName())) {
                        if (getUserName().equals(attachmentRow.getCreatedByUsername()) ||
                                PceActionUtil.hasPageAdminPermission(request, getProjectPath())) {
                            replacedImages.add(new AttachmentKey(attachmentRow.getAttachmentId()));
                        } else {
                            errors.add("attachment", new ActionError(
                                    "addAttachment.attachmentAlreadyExists", fileName));
                        }
                    }
                }
                

                // Nothing is stored or deleted while any validation error exists.
                if (errors.size() == 0) {
                    // Upload the new file
                    try {
                    	ArrayList attachments = new ArrayList();
                    	// The uploaded file is processed into the attachments list, and the first
                    	// entry is later added as the image.
                    	ObjectUtil.processAttachment(getSessionKey(),
                    			attachments,form.getAttachment(), true);
                        // Replaced images are deleted only after processing succeeds, so an
                        // IOException above leaves the old images in place.
                        for (AttachmentKey replacedImage : replacedImages) {
                            attachmentService.deleteAttachment(replacedImage, getSessionKey());
                        }
                   
                        PageService pageApp = ServiceUtil.getPageService();
                        pageApp.addImage(projKey, (StoredFileDO) attachments.get(0), 
                        	getSessionKey());
                        SessionMessages.addSessionMessage(request, "addAttachment.success");
                        
                        // The link now points at the uploaded file's name under the project page
                        // path.
                        request.setAttribute("messageKeyString", projectPath + "/page/"  + fileName);
                        request.setAttribute("isComplete", Boolean.TRUE);
                    }
                    catch (IOException e) {
                        // Storage failures become a global error shown in the popup instead of an
                        // exception.
                        errors.add(ActionErrors.GLOBAL_MESSAGE, 
                            new ActionError("attachmentPage.file.error"));
                    }
                    catch (NoSuchObjectException e) {
                        // A missing object at this point is treated as a system failure and
                        // rethrown unchecked.
                        throw new SfSystemException(e);
                    }
                }
            } else {
                // A selected image was selected but a new one was not uploaded
                request.setAttribute("messageKeyString", projectPath + "/page/"  +
                      form.getSelectedImage());
                // No upload was needed, so the selected image is treated as the completed result.
                request.setAttribute("isComplete", Boolean.TRUE);
            }
            // Save errors (if any), so they can be re-displayed if this was submitted from the
            // popup dialog box.
            saveErrors(request, errors);
        }

        // The images are listed after any upload and deletion, so the view shows the updated set.
        request.setAttribute("currentImages", pages.listImages(projKey, getSessionKey()));

        return findInputForward(actionMapping);
    }
}
