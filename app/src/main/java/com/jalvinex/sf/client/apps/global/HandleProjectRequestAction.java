/*
 * Approves or rejects a pending project request through the core service. Every request needs
 * site-wide project view permission; a submit also needs site-wide project admin permission, loads
 * the request for its title and name, then approves or rejects it. Failures become ActionErrors,
 * and any error sends the user back to viewProjectRequest with the request id. Otherwise the form
 * is reset and control forwards to "success" on the pendingProjects tab, which is also where a
 * non-submitted request goes straight away.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.BadParameterException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectRequestDO;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppPrefixAlreadyExistsException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * 
 * Server-side action for handling a project request.
 * The current request may be approved or rejected.
 * 
 */
public class HandleProjectRequestAction extends AbstractAction {
	
    /**
     * These constants are compared, case-sensitively, with the form's selected action.
     */
    public static final String FORM_APPROVE = "approve";   
    public static final String FORM_REJECT  = "reject";   

    // the default comment when there is no comment...
    private static final String BULK_ACTION_COMMENT = "BULK_ACTION_COMMENT";
    
    /**
     * Either approve or reject the current project request
     * 
     * @param actionMapping - the action mapping object for this action
     * @param actionForm - the form object corresponding to this action
     * @param request - HttpServletRequest for this HTTP Request
     * @param response - HttpServletResponse for this HTTP POST response  
     * @return ActionForward - the next page to display based on this action
     * @throws RBACPermissionDeniedException 
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, 
            HttpServletRequest request, HttpServletResponse response)  throws RBACPermissionDeniedException {
        
        // get the variables we may need 
        ProjectRequestForm form     = (ProjectRequestForm) actionForm;
        UserSessionKey sessionKey   = getSessionKey();
        String submitMode           = form.getSelectedAction();
        ActionErrors errors         = new ActionErrors();

        // This runs before the submit check, so even a plain page visit needs view permission.
        checkGeneralSiteWidePermission(ProjectType.CATEGORY_VIEW.VIEW);
                        
        if (isSubmitted()) {
            
            // Changing a request's state additionally needs site-wide project admin permission.
            checkGeneralSiteWidePermission(ProjectType.CATEGORY_ADMIN.SITE_WIDE_PROJECT_ADMIN);
            RequestKey requestKey   = new RequestKey(form.getRequestId());
            String comment = form.getComment();
            // Both a null and an empty comment become the placeholder constant. A whitespace-only
            // comment is kept as entered.
            if(comment != null){
                if("".equals(comment)){
                    comment = BULK_ACTION_COMMENT;
                }
            }else{
                comment = BULK_ACTION_COMMENT;
            }

            ProjectKey templateId   = null;
            
            // An empty or null template id leaves templateId null, so approval proceeds with no
            // template.
            if (form.getTemplateId() != null && form.getTemplateId().length() > 0) {
                templateId = new ProjectKey(form.getTemplateId());
            }
            
            try {
                
                // The request is loaded before acting so its title and name can go into messages.
                // An unknown id throws NoSuchObjectException, caught below.
                ProjectRequestDO requestDO = getCoreService().getProjectRequestData(requestKey, sessionKey);
                // A mode that is neither approve nor reject does nothing and adds no error, so the
                // form is reset and control forwards to success.
                if (submitMode.equals(FORM_APPROVE)) {

                    try {
                        // The approved project is handed to ObjectUtil together with the HTTP
                        // request.
                        ProjectDO projectDO = getCoreService().approveProjectRequest(requestKey, comment, templateId, sessionKey);
                        // enable the Orchestrate component for the new project
                        ObjectUtil.enableOrchestrateComponent(projectDO, request);

                        SessionMessages.addSessionMessage(request, "sfmain", "view_project_request.message.approve.success", requestDO.getTitle());
                    }
                    catch (ApplicationTemplatingException e) {
                        // Example: for the message "x java.rmi.RemoteException: prefix taken",
                        // errIndex points at the marker and only " prefix taken" is shown.
                        String errMsg = e.getMessage();
                        String exceptionStr = "java.rmi.RemoteException:";
                        int errIndex = errMsg.indexOf(exceptionStr);
                        // The prefix-exists subtype is tested first and reported as a session
                        // message rather than an ActionError, so the flow still reaches the
                        // success forward.
                        if ((Object)e instanceof IntegratedAppPrefixAlreadyExistsException) {
                            SessionMessages.addSessionMessage(request, "global", "error.integrated.app.prefix.exists", 
                                new Object[] {requestDO.getTitle(), e.getMessage()});
                        } else if (errIndex != -1) {
                            errMsg = errMsg.substring(errIndex + exceptionStr.length());
                            errors.add(ActionErrors.GLOBAL_MESSAGE, 
                                       new ActionMessage("error.integrated-app-template", errMsg));
                        } else {
                            errors.add(ActionErrors.GLOBAL_MESSAGE,
                                       new ActionMessage("error.abort-event", errMsg));
                        }
                    }
                    catch (ObjectAlreadyExistsException e) {
                        // the project already exists, so it can not be created
                        errors.add("name", new ActionMessage("view_project_request.message.alreadyExists.error", 
                            requestDO.getTitle(), requestDO.getName()));
                    }
                    catch (BadParameterException e) {
                        // Wrapped in the unchecked system exception, it leaves the method instead
                        // of becoming a form error.
                        throw new SfSystemException(e);
                    }
                    catch (InvalidNameException e) {
                        // project name is invalid
                        errors.add("name", new ActionMessage("view_project_request.invalidProjectName.error", 
                            requestDO.getName()));
                    }
                }
                else if (submitMode.equals(FORM_REJECT)) {                   
                    // Reject uses the same comment and needs no template.
                    getCoreService().rejectProjectRequest(requestKey, comment, sessionKey);
                    SessionMessages.addSessionMessage(request, "sfmain", "view_project_request.message.reject.success", requestDO.getTitle());
                }
            }
            catch (InvalidRequestStateException e) {
                // These outer catches cover both loading the request and the approve or reject
                // calls.
                errors.add(ActionErrors.GLOBAL_MESSAGE, 
                    new ActionMessage("view_project_request.message.invalidRequestState.error"));
            }
            catch (NoSuchObjectException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, 
                    new ActionMessage("view_project_request.message.noSuchObject.error"));
            }
            catch (AbortEventException e) {
                String errorString = UiUtil.getErrorStringFromEventException(e);
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
                    "error.abort-event", errorString));
            }
            
            // With any error, the errors are saved and the request id is passed on so the request
            // page can be shown again.
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                request.setAttribute("requestId", requestKey.getGuid());
                return findForward(actionMapping, "viewProjectRequest");
            }
            else {
                // The form is cleared only after a change without errors, so its values are not
                // carried into the next request.
                form.reset(actionMapping, request);
            }
        }

        HashMap<String, String> paramMap = new HashMap<String, String>();
        // The pending projects tab is selected on the success page.
        paramMap.put("selectedTab", "pendingProjects");

        request.setAttribute("urlComponents", new String[] {""});

        return findForward(actionMapping, "success", paramMap);
    }
}
