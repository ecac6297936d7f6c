/*
 * Creates a file release package in the current project from a submitted title, description and
 * published flag. The title is first turned into a valid folder name. That name is then made
 * unique among the folders under the project's file release application folder. The package is
 * created with status active. An unsubmitted request, or a failure to find a unique name, forwards
 * to the createPackage page.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Create package action.
 * 
 *
 */
public class CreatePackageAction extends AbstractAction {

	/**
	 * Execute protected functionality.
	 * 
	 * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward protectedExecute(
        ActionMapping actionMapping,
        ActionForm actionForm,
        HttpServletRequest httpServletRequest,
        HttpServletResponse httpServletResponse)
    throws
        ObjectAlreadyExistsException,
        InvalidNameException,
        NoSuchObjectException,
        PermissionDeniedException {

        FrsService frs = ServiceUtil.getFrsService();
        UserSessionKey sessionKey = getSessionKey();
        ActionErrors errors = new ActionErrors();

        if (isSubmitted()) {
            CreatePackageForm createForm = (CreatePackageForm) actionForm;
            
            // The conversion can return null. In that case the uniqueness step is skipped and null
            // is passed to createPackage as the folder name.
            String folderName =
                SfNameHandler.convertToValidSfName(createForm.getTitle());
            
            if (folderName != null) {
				try {
					// The application folder key is looked up so the unique name is checked
					// against that folder's children.
					FolderKey folderId = getCoreService().getFolderKey(
							FrsApplication.getApplicationFolder(getProjectPath()),
					        new UserSessionKey[] { getSessionKey() });
					// This may return a changed name when the converted one is already taken.
					folderName = getCoreService().makeUniqueFolderName(
							folderId,
					        folderName,
					        new UserSessionKey[] { getSessionKey() });
				}
				catch (ObjectAlreadyExistsException e) {
					// An ObjectAlreadyExistsException from either call is reported with a retry
					// message from the common bundle. The form is shown again instead of the
					// exception being thrown.
					SessionMessages.addSessionMessage(httpServletRequest,
							new BundledActionMessage("error.folder_name.retryCount", "common"));
					return findForward(actionMapping, "createPackage");
				}
            }

            // Exceptions from package creation are not caught here; they propagate through the
            // declared throws clause.
            frs.createPackage(
                getProjectPath(),
                folderName,
                createForm.getTitle(),
                createForm.getDescription(),
                "active",
                createForm.getIsPublished(),
                new UserSessionKey[] { sessionKey });

            // save any action errors
            if (!errors.isEmpty()) {
                // Any collected errors are saved and the user is returned to the input page
                // instead of the success forward.
                saveErrors(httpServletRequest, errors);

                return findInputForward(actionMapping);
            }

            // The success message is stored in the session so it is still there after the success
            // forward.
            SessionMessages.addSessionMessage(
                httpServletRequest,
                "list_package.message.create.success");

            return findForward(actionMapping, "success");
        }
        else {
            // Forwards to the create page when the form was not submitted.
            return findForward(actionMapping, "createPackage");
        }
    }
}
