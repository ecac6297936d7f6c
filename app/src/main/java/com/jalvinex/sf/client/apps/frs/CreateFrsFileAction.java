/*
 * Handles the form that uploads a new file into the current folder of the file release service. An
 * unsubmitted request just forwards to the create page. A submitted one goes through these steps
 * in order: it validates the upload's size and file name and returns to the input page with all
 * errors found. It then stores the file content in file storage to get a content key. Last, it
 * registers the file under that key.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.FilenameUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Action to create an FRS File.
 * 
 *
 */
public class CreateFrsFileAction extends AbstractAction {
	
	private static Logger smLogger = Logger.getLogger(CreateFrsFileAction.class);

	/**
	 * @see AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward protectedExecute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
    throws
        InvalidPathException,
        IOException,
        PermissionDeniedException {
        // The first visit only shows the form; the upload logic runs only on submit.
        if (isSubmitted()) {

            ActionErrors errors = new ActionErrors();

            FrsFileForm frsFileForm = (FrsFileForm) form;

            FrsService frs = ServiceUtil.getFrsService();

			FormFile uploadedFile = frsFileForm.getFile();
			// The size is read as a long when the upload is the multipart handler's own form file
			// type, because FormFile.getFileSize returns an int. Other implementations fall back
			// to that int value.
			long fileSize = 0;
			if(uploadedFile instanceof CtfCommonsMultipartRequestHandler.CtfCommonsFormFile) {
				fileSize = ((CtfCommonsMultipartRequestHandler.CtfCommonsFormFile)uploadedFile).getFileSizeInLong();
			}
			else {
				fileSize = uploadedFile.getFileSize();
			}
			// An empty file is recorded as an error but does not return at once, so a restricted
			// file name is reported in the same response.
			if (fileSize == 0) {
				errors.add("file", new ActionError("errors.invalid-file"));
			}
			
			try {
				FilenameUtil.checkValidFiletoUpload(uploadedFile.getFileName());
			}
			catch (InvalidFileUploadException e) {
				// The rejected file name from the exception is passed as the message argument.
				errors.add("file", new ActionError("error.file.upload.restricted", e.getFileName()));
			}

            // Validation errors return the user to the input page before anything is stored.
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                return findInputForward(mapping);
            }
            
            GuidKey contentKey = null;
            // The storage instance is obtained for the current session key.
            RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(getSessionKey());
			// The stream is closed in the finally block whether or not storing succeeds.
			InputStream in = uploadedFile.getInputStream();
			try {
				contentKey = fileStorage.storeInputStream(in);
			}
			finally {
				in.close();
			}

			try {
				// The uploaded file name is passed in two argument positions, and the status is
				// fixed at active. The size comes from storage for the content key, not from the
				// form.
				frs.createFrsFile(
						getFolderPath(),
						uploadedFile.getFileName(),
						null,
						uploadedFile.getContentType(),
						uploadedFile.getFileName(),
						fileStorage.getFileSize(contentKey),
						contentKey,
						"active",
						new UserSessionKey[] {getSessionKey()});              
			}
			catch (ObjectAlreadyExistsException e) {
				// A file with the same name already in the folder sends the user back to the input
				// page with a message key instead of throwing.
				SessionMessages.addSessionMessage(request, "CreateFrsFileAction.error.FileAlreadyExists");
				return findInputForward(mapping);
			}
    		
            // The check avoids building the debug string when debug logging is off.
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Upload File: (" + uploadedFile.getFileName() + ") Size: (" + uploadedFile.getFileSize() + ")");
            }

            SessionMessages.addSessionMessage(request, "view_release.message.create.success");

            return findForward(mapping, "success");
        }
        else {
            // Forwards to the create page when the form was not submitted.
            return findForward(mapping, "create");
        }
    }
}
