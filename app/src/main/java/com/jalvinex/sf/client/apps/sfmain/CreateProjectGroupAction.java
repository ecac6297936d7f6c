package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.BadParameterException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Controller class creating a new project group.
 */
public class CreateProjectGroupAction extends AbstractAction {
    // *******************************************************************************
    // Public Methods
    // *******************************************************************************

    /**
     * This is the main action called from the Struts framework.
     *
     * @param actionMapping The ActionMapping used to select this instance.
     * @param actionForm    The CreateProjectGroupForm bean for this request.
     * @param request       The HTTP Request we are processing.
     * @param response      The HTTP Response we are constructing.
     * @return The forward specifying which JSP to render for the response.
     * @throws ObjectAlreadyExistsException  if the group title already exists and is required to be unique.
     * @throws RBACPermissionDeniedException if the user doesn't have permission to perform a
     *                                       requested operation.
     * @throws InvalidNameException          if project title to be generated is illegal.
     * @throws BadParameterException         if a bad parameter is encountered.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException, ObjectAlreadyExistsException,
            BadParameterException, InvalidNameException {
        UserSessionKey sessionKey = getSessionKey();
        // The license check runs before the login check, so an invalid license surfaces as a
        // permission denial for every caller.
        if (!RequestUtil.isLicenseValid(request)) {
            throw new RBACPermissionDeniedException();
        }
        // Login and the site-wide group permission are both checked before the submit check, so
        // they apply to showing the input page as well as to creating the group.
        requireUserLoggedIn();

        // Check for the "create project group" permission
        checkGeneralSiteWidePermission(ProjectGroupType.CATEGORY_CREATE.CREATE);

        // Do we have form submit?
        //
        if (isSubmitted()) {
            // The form is cast only on submit, because the plain input path never reads it.
            CreateProjectGroupForm form = (CreateProjectGroupForm) actionForm;

            // Check form for validation errors
            //
            ActionErrors errors = form.validate(actionMapping, request);
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                return findInputForward(actionMapping);
            }

            // Retrieve data from Form
            //
            String title = form.getTitle();
            String description = form.getDescription();

            // Create project group
            //
            ProjectDO projectData = null;
            try {
                // Only BadParameterException and AbortEventException are handled.
                // ObjectAlreadyExistsException and InvalidNameException propagate as declared.
                projectData = getCoreService().createProjectGroup(title, description, new UserSessionKey[] {
                        sessionKey});
            }
            catch (BadParameterException e) {
                throw new SfSystemException(e);
            }
            catch (AbortEventException e) {
                // An aborted event returns to the input page with a session message, and no group
                // is reported as created.
                String errorString = UiUtil.getErrorStringFromEventException(e);
                SessionMessages.addSessionMessage(request, "common", "error.abort-event", errorString);
                return findInputForward(actionMapping);
            }

            // Forward to a confirmation page
            //
            SessionMessages.addSessionMessage(request, new BundledActionMessage(
                "projectgroup.created.success", "sfmain", projectData.getTitle()));
            // projectData is non-null here because both catches leave the method. The success
            // message uses the title returned by the service, not the submitted title.
            request.setAttribute("projectPath", projectData.getPath());
            return findForward(actionMapping, "success");

        }
        else {
            // Forward to input page
            //
            return findInputForward(actionMapping);
        }
    }
}
