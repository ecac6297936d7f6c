/*
 * Replaces the content of an existing FRS file with a newly uploaded one. protectedExecute loads
 * the file record for the current item path and exposes it as frsFileData. On a plain request it
 * forwards to "edit". On submission it stores the upload in raw file storage, copies the new
 * content key and upload metadata onto the record, and saves it through the FRS service. Empty
 * uploads and name clashes send the user back to the input page, and success forwards relative to
 * the file's folder.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.frs.FrsFileDO;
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
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

/**
 * Action for managing FRS files
 * 
 */
public class EditFrsFileAction extends AbstractAction {

	/**
	 * Static class logger, used only for the upload debug line.
	 */
	private static Logger smLogger = Logger.getLogger(EditFrsFileAction.class);

	public ActionForward protectedExecute(
			ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws NoSuchObjectException,
			VersionMismatchException, IOException, PermissionDeniedException {

		FrsFileForm frsFileForm = (FrsFileForm) actionForm;
		FrsService frs = ServiceUtil.getFrsService();
		FrsFileDO frsFileData = frs.getFrsFileData(
				getItemPath(),
				new UserSessionKey[] { getSessionKey() });
		request.setAttribute("frsFileData", frsFileData);

		if (isSubmitted()) {
			FormFile uploadedFile = frsFileForm.getFile();
			// A zero-byte upload is rejected before anything is stored, with the error bound to
			// the file property.
			if (uploadedFile.getFileSize() == 0) {
				ActionErrors errors = new ActionErrors();
				errors.add("file", new ActionError("errors.invalid-file"));
				saveErrors(request, errors);
				return findInputForward(actionMapping);
			}

			// Store it in the server's raw file system storage
			GuidKey contentKey = null;
			RawFileStorage fileStorage = ClientSideFileStorageFactory
					.getFileStorage(getSessionKey());
			InputStream in = uploadedFile.getInputStream();

			// The stream is closed in finally so it is released even if storeInputStream throws.
			// The content is stored before the record is updated, so the key exists by the time
			// setContentKey runs.
			try {
				contentKey = fileStorage.storeInputStream(in);
			} finally {
				in.close();
			}

			// Title and filename both take the uploaded file's name, so any earlier title on the
			// record is replaced.
			frsFileData.setTitle(uploadedFile.getFileName());
			frsFileData.setContentKey(contentKey);
			frsFileData.setFilename(uploadedFile.getFileName());
			frsFileData.setMimeType(uploadedFile.getContentType());
			frsFileData.setSize(uploadedFile.getFileSize());

			// A name clash becomes a session message and sends the user back to the input page. A
			// field length failure is instead rethrown unchecked as SfSystemException.
			try {
				frs.setFrsFileData(
						frsFileData,
						new UserSessionKey[] { getSessionKey() });

			} catch (ObjectAlreadyExistsException oae) {
				SessionMessages.addSessionMessage(
						request,
						new ActionMessage(
								"EditFrsFileAction.error.fileAlreadyExists"));
				return findInputForward(actionMapping);
			} catch (FieldValueLengthException e) {
				throw new SfSystemException(e);
			}

			if (smLogger.isDebugEnabled()) {
				smLogger.debug("Upload File: (" + uploadedFile.getFileName()
						+ ") Size: (" + uploadedFile.getFileSize() + ")");
			}

			SessionMessages.addSessionMessage(
					request,
					"view_release.message.edit.success");

			// The success forward is resolved against the folder path of the saved file's path.
			return findForward(
					actionMapping,
					frsFileData.getPath().getFolderPath(),
					"success");
		} else {
			request.setAttribute("frsFileData", frsFileData);
			return findForward(actionMapping, "edit");
		}
	}
}
