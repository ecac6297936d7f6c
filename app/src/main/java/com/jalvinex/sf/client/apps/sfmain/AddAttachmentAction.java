/*
 * Handles the popup that uploads an image attachment into the folder named by the request path. It
 * first resolves that folder and checks a permission chosen by the folder's type. On submit it
 * validates the uploaded file, stores it through ObjectUtil.processAttachment and puts a link to
 * the stored file, with its raw file id and MIME type, into the request for the page. The link's
 * rawFileId parameter and file-name segment are what ViewImageAction reads when it serves the
 * image. Errors go to the request, and the input page is always shown again.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Popup action for adding an image attachment.
 */
public class AddAttachmentAction extends AbstractPopupAction {

    @Override
    public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm,
                                 HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        ServiceUtil.getDiscussionService();
        ServiceUtil.getFrsService();

        ConfigurationDO configObj = null;
        File fileDir = null;
        RawFileStorage rawFileStorage = null;
        configObj = SfConfiguration.getConfiguration();
        fileDir = new File(configObj.getFileStorageLocation());
        rawFileStorage = new RawFileStorage(fileDir);

        UserSessionKey sessionKey = getSessionKey();
        FolderPath folderPath = getFolderPath();
        // The folder path from the request is turned into a key, and the key is used to load the
        // folder data whose type picks the permission check below.
        FolderKey folderId = getCoreService().getFolderKey(folderPath, sessionKey);

        FolderDO object = getCoreService().getFolderData(folderId, sessionKey);
        
        // Check the create permission matching the type of the target folder
        if ( 
                (object.getType().getTypeString()).equals(com.jalvinex.sf.server.types.DiscussionAppFolderType.getType().getTypeString())) {
            // Each container is checked one level down: a discussion app folder needs forum
            // create, a forum needs topic create, and a topic needs post create.
            AccessControl.checkPermission(request, DiscussionAppFolderType.CATEGORY_CREATE.CREATE_FORUM, folderPath);
        } else if ((object.getType().getTypeString()).equals(com.jalvinex.sf.server.types.ForumType.getType().getTypeString())) {
            AccessControl.checkPermission(request, ForumType.CATEGORY_CREATE.CREATE_TOPIC,
                    folderPath);        
        } else if ( (object.getType().getTypeString()).equals(
                com.jalvinex.sf.server.types.TopicType.getType().getTypeString())) {
                AccessControl.checkPermission(request, TopicType.CATEGORY_CREATE.CREATE_POST,
                        folderPath);
        } else if (object.getType().getTypeString().equals(
                com.jalvinex.sf.server.types.PlanningAppFolderType.getType().getTypeString())) {                
            // Planning folders are checked against admin on the project's planning application
            // folder, not on the folder itself.
            FolderPath appFolderPath = PlanningApplication.getApplicationFolder(folderPath.getProjectPath());
            AccessControl.checkPermission(request, PlanningAppFolderType.CATEGORY_ADMIN.ADMIN, appFolderPath);
        } else if (object.getType().getTypeString().equals("Tracker.Tracker")) {                
            AccessControl.checkPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT,
                    getFolderPath());
        }
        getProjectPath().getProjectPathString();
        String path = folderPath.getPathString();
        getProjectKey();
        // The default link is the folder path with a trailing slash, for example "/p/f/". A
        // successful upload replaces it.
        request.setAttribute("messageKeyString", path + "/");
        if (isSubmitted()) {
            AddAttachmentForm form = (AddAttachmentForm) actionForm;
            ActionErrors errors = new ActionErrors();
        
            // This is true when no file was chosen, either because there is no attachment or
            // because its file name is empty.
            boolean isFileEnabled = ((form.getAttachment() == null) || (StringUtils.isEmpty(form.getAttachment()
                    .getFileName())));

            // The size check comes first, so an oversized upload reports the size error rather
            // than a missing-file error.
            if(RequestProcessor.isFileMaxSizeExceeded(request)){
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.max_file_size"));
            } else if (isFileEnabled) {
                errors.add("attachment", new ActionError("errors.required", "upload_image.fieldname"));
            } else if (!isFileEnabled) {                
                String fileName = form.getAttachment().getFileName();
                try {
                    ArrayList<StoredFileDO> attachments = new ArrayList<StoredFileDO>();
                    // processAttachment fills the list, and the code after it reads entry 0. This
                    // assumes at least one stored file comes back.
                    ObjectUtil.processAttachment(getSessionKey(), attachments, form.getAttachment(), true);
                    SessionMessages.addSessionMessage(request, "addAttachment.success");
                    
                    StoredFileDO imageFile = attachments.get(0);
                    // For path "/p/f", file "a.png", guid "g1" and MIME "image/png", this gives
                    // "/p/f/a.png?rawFileId=g1&mime=image/png".
                    request.setAttribute("messageKeyString", path + "/" + fileName
                            + "?rawFileId=" + imageFile.getRawFileId().getGuid() + "&mime="
                            + imageFile.getMimeType());
                    // isComplete is set only on success, so the page can tell a finished upload
                    // from a redisplay.
                    request.setAttribute("isComplete", Boolean.TRUE);
                 } catch (IOException e) {
                    // An I/O failure becomes a global error. A restricted upload reports the
                    // offending file name instead.
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("attachmentPage.file.error"));
                 } catch (InvalidFileUploadException e) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.file.upload.restricted", 
                            e.getFileName()));
                 }
            }
            // Errors are saved even when the list is empty.
            saveErrors(request, errors);
        }
        // Every path, including first display, failure and success, returns to the input page.
        return findInputForward(actionMapping);
    }
}
