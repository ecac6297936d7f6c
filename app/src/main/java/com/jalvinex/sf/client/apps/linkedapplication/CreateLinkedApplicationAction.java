/*
 * Creates a linked application in the current project from a submitted form and can store an
 * uploaded icon first. Each request gets the linked-application service, the caller's session key
 * and a raw file storage for that session, and tells the view whether single sign-on is editable.
 * A request that is not a submission only shows the input page. A submission checks the icon's
 * content type and writes the icon bytes to raw storage. It then passes the stored-file record and
 * the form values to the service, queues a success message and the new key, and forwards to the
 * linked applications tab.
 */
package com.jalvinex.sf.client.apps.linkedapplication;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.common.ClientCommonConstants;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Handles the create_linked_application event.
 */
public class CreateLinkedApplicationAction extends AbstractAction {

	/**
	 * Handles the create_linked_application event.
	 *
	 * @param actionMapping
	 *            the Struts <code>ActionMapping</code> object for this object.
	 * @param actionForm
	 *            the Struts <code>ActionForm</code>
	 * @param request
	 *            the <code>HttpServletRequest</code> object
	 * @param response
	 *            the <code>HttpServletResponse</code> object
	 * @return the Struts <code>ActionForward</code> object.
	 * @throws NoSuchObjectException
	 * @throws IOException
	 * @throws RBACPermissionDeniedException
	 */
	@Override
	public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException,
			RBACPermissionDeniedException, IOException {
		LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();
		UserSessionKey sessionKey = getSessionKey();
		// The storage is obtained before the submission check, so it is fetched even when the form
		// is only being displayed; it is used only when a non-empty icon is uploaded.
		RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);

		// Tells the view whether single sign-on can be edited.
		boolean isSSOEditable = RequestUtil.isSSOEditable(request);
		// The attribute is set before branching, so the input page has it on first display and
		// when it is shown again after an icon format error.
		request.setAttribute("isSSOEditable", isSSOEditable);

		if (isSubmitted()) {
			LinkedApplicationForm form = (LinkedApplicationForm) actionForm;
			FormFile file = form.getIcon();

			StoredFileDO fileData = null;
			// If no icon is sent, or the upload has zero bytes, fileData stays null and the
			// application is created without an icon.
			if (file != null && file.getFileSize() > 0) {
				// check image format
				if (!ClientCommonConstants.SUPPORTED_IMAGE_MIME_TYPE_MAP.containsKey(file.getContentType())) {
					// The upload's reported content type must be a key in the supported map.
					// Otherwise the error goes on the icon field and the input page is shown
					// again, before any bytes are stored or the service is called.
					ActionErrors errors = new ActionErrors();
					errors.add("icon", new ActionError("error.invalid_image_format"));
					saveErrors(request, errors);
					return findInputForward(actionMapping);
				}
				InputStream in = file.getInputStream();
				// The finally block closes the upload stream whether storing succeeds or throws.
				try {
					// store file in raw file storage
					GuidKey iconKey = fileStorage.storeInputStream(in);
					// The service never sees the bytes, only this record, which links the raw
					// storage key to the upload's name, MIME type and size.
					fileData = new StoredFileDO();
					fileData.setRawFileId(iconKey);
					fileData.setFileName(file.getFileName());
					fileData.setMimeType(file.getContentType());
					fileData.setFileSize(file.getFileSize());
				} finally {
					in.close();
				}
			}

			// If SSO editable is false, don't enable single sign-on.
			boolean singleSignonEnabled = isSSOEditable && form.getSingleSignonEnabled();

			LinkedApplicationDO linkedAppData = null;
			try {
				// The application is created under the current project with the gated SSO flag. A
				// duplicate reported as ObjectAlreadyExistsException is rethrown as a system
				// exception rather than shown as a form error.
				linkedAppData = linkedApplications.createLinkedApplication(getProjectKey(), form.getTitle(), form
						.getApplicationUrl(), fileData, singleSignonEnabled, sessionKey);
				SessionMessages.addSessionMessage(request, "linkedapplication",
						"create_linked_application.message.success");
				// The new application's key is stored as the session result alongside the success
				// message.
				SessionMessages.addSessionResult(request, linkedAppData.key());
			} catch (ObjectAlreadyExistsException e) {
				throw new SfSystemException(e);
			}
			// The forward carries selectedTab set to linkedApplications as a parameter.
			Map<String, String> params = new HashMap<String, String>();
			params.put("selectedTab", "linkedApplications");
			return findForward(actionMapping, "success", params);
		} else {
			return findInputForward(actionMapping);
		}
	}
}
