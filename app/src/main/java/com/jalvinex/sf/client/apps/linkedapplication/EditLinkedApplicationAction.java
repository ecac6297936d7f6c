/*
 * Edits a linked application in the current project, including replacing or removing its icon.
 * Each request loads the application by item key and gives the view that object and the
 * SSO-editable flag. On submission the icon is validated and stored. The loaded object then takes
 * the form's URL, title, version and, where allowed, the SSO flag, and any validation error
 * returns to the input page before the service is called. Otherwise the service saves the object
 * with any newly stored icon, and control forwards under the project path to the linked
 * applications tab.
 */
package com.jalvinex.sf.client.apps.linkedapplication;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.common.ClientCommonConstants;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationDO;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handles the edit_linked_application event.
 */
public class EditLinkedApplicationAction extends AbstractAction {

	/**
	 * Handles the edit_linked_application event.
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
	 * @throws VersionMismatchException
	 */
	@Override
	public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException,
			RBACPermissionDeniedException, VersionMismatchException, IOException {
		LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();
		UserSessionKey sessionKey = getSessionKey();
		// This loaded object is the one changed and saved below, so fields not on the form keep
		// their stored values.
		LinkedApplicationDO linkedApplicationData = linkedApplications.getLinkedApplicationData(
				new LinkedApplicationKey(getItemKey()), sessionKey);
		// This is the same object later changed in place, so a page shown again after an error
		// shows the submitted values.
		request.setAttribute("linkedApplication", linkedApplicationData);

		// Tells the view whether single sign-on can be edited.
		boolean isSSOEditable = RequestUtil.isSSOEditable(request);
		request.setAttribute("isSSOEditable", isSSOEditable);

		if (isSubmitted()) {
			LinkedApplicationForm form = (LinkedApplicationForm) actionForm;

			CtfCommonsMultipartRequestHandler.CtfCommonsFormFile file = form.getIcon();

			// Errors are collected here and acted on only after the object has been updated.
			ActionErrors errors = new ActionErrors();
			// The format is checked only for a file with a name and only when the icon is not
			// being removed. With removal selected, an upload in a bad format raises no error.
			if (file != null && !StringUtil.isEmpty(file.getFileName()) && !form.isRemoveIcon()) {
				// check image format
				if (!ClientCommonConstants.SUPPORTED_IMAGE_MIME_TYPE_MAP.containsKey(file.getContentType())) {
					errors.add("icon", new ActionError("error.invalid_image_format"));
				}
			}
			StoredFileDO storedFile = null;
			// Removal takes priority over a new upload: the icon key is cleared and nothing is
			// stored, even if a file was sent.
			if (form.isRemoveIcon()) {
				linkedApplicationData.setIconKey(null);
			} else if (file != null && file.getFileSize() > 0 && errors.isEmpty()) {
				ArrayList stored = new ArrayList();
				ObjectUtil.processAttachment(sessionKey, stored, file, false);
				if (!stored.isEmpty()) {
					storedFile = (StoredFileDO) stored.get(0);
				}
			}

			// If SSO editable is false, don't edit single sign-on.
			if (isSSOEditable) {
				linkedApplicationData.setSingleSignonEnabled(form.getSingleSignonEnabled());
			} else {
				// If the URL was changed, disable single sign-on.
				if (!form.getApplicationUrl().equals(linkedApplicationData.getApplicationUrl())){
					linkedApplicationData.setSingleSignonEnabled(false);
				}
			}
			linkedApplicationData.setApplicationUrl(form.getApplicationUrl());
			linkedApplicationData.setTitle(form.getTitle());
			// The version posted with the form replaces the version just loaded, so the save
			// carries the version the user was editing.
			linkedApplicationData.setVersion(form.getVersion());
			if (!errors.isEmpty()) {
				saveErrors(request, errors);
				return findInputForward(actionMapping);
			}

			try {
				// Length and duplicate errors from the service become system exceptions rather
				// than form errors.
				linkedApplications.editLinkedApplicationData(linkedApplicationData, storedFile, sessionKey);
			} catch (FieldValueLengthException e) {
				throw new SfSystemException(e);
			} catch (ObjectAlreadyExistsException e) {
				throw new SfSystemException(e);
			}

			SessionMessages.addSessionMessage(request, "linkedapplication",
					"edit_linked_application.message.success");
			Map<String, String> params = new HashMap<String, String>();
			params.put("selectedTab", "linkedApplications");
			// Unlike the create action, this forward names the project path explicitly.
			return findForward(actionMapping, getProjectPath(), "success", params);
		} else {
			return findInputForward(actionMapping);
		}
	}
}
