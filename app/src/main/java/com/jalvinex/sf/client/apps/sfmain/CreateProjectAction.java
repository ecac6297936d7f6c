package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.template.service.TemplateService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.BadParameterException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.core.ProjectRequestDO;
import com.jalvinex.sf.server.services.core.ProjectStatus;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Controller class creating a new project.  Optionally, can create the project
 * using a template.
 */
public class CreateProjectAction extends AbstractAction {
    /**
     * Logger for this class.
     */
    private static final Logger smLogger = Logger.getLogger(CreateProjectAction.class);

    // *******************************************************************************
    // Public Methods
    // *******************************************************************************


    /**
     * <p/>
     * This is the main action called from the Struts framework. It supports
     * creating projects from project templates.
     *
     * @param actionMapping The ActionMapping used to select this instance.
     * @param actionForm    The CreateProjectForm bean for this request.
     * @param request       The HTTP Request we are processing.
     * @param response      The HTTP Response we are constructing.
     * @return The forward specifying which JSP to render for the response.
     * @throws ObjectAlreadyExistsException if a project with the specified name already exists.
     * @throws RBACPermissionDeniedException if the user doesn't have permission to perform a
     *                                       requested operation.
     * @throws InvalidNameException          if illegal project name.
     * @throws BadParameterException         if an illegal value is passed in as a template ID.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException, ObjectAlreadyExistsException,
            BadParameterException, InvalidNameException {
        UserSessionKey sessionKey = getSessionKey();
        // The license check comes before the login and permission checks, so an invalid license is
        // reported as a permission denial even for anonymous users.
        if (!RequestUtil.isLicenseValid(request)) {
            throw new RBACPermissionDeniedException();
        }
        CreateProjectForm form = (CreateProjectForm) actionForm;
        String selectedTemplate = null;

        // preselect the template passed in from the template list, if any
        Map paramMap = request.getParameterMap();
        if (paramMap.containsKey("_listItem")) {
            // Only the first "_listItem" value is used. It is set on the form before the submit
            // check, so on a submitted request it replaces any template ID the form posted.
            selectedTemplate = ((String[]) paramMap.get("_listItem"))[0];
            form.setTemplateId(selectedTemplate);
        }

        TemplateService template = ServiceUtil.getTemplateService();

        requireUserLoggedIn();
        boolean hasCreatePermission = hasGeneralSiteWidePermission(ProjectType.CATEGORY_CREATE.CREATE_PROJECT);
        // Users without the create permission get a 404 only when project creation is restricted.
        // Otherwise they continue, and a submit from them becomes a project request rather than a
        // project.
        if (!hasCreatePermission && sfConfig().getRestrictCreateProject()) {
            return findForward(actionMapping, "404");
        }

        // Get list of active templates.
        //
        Filter filter = StringFilter.newEqualsFilter(ProjectListFilter.STATUS, ProjectStatus.ACTIVE.getValue());
        ProjectList templateList = null;
        try {
            // The filter is built here and not taken from user input, so a syntax error means a
            // system fault and is rethrown unchecked.
            templateList = template.listTemplates(filter, new UserSessionKey[] {sessionKey});
        }
        catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }

        // These attributes are set before the submit check, so the input page still has them when
        // it is shown again after a validation or abort error.
        request.setAttribute("templateList", templateList);

        // Get the config object
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
        // save config vals in request for JSP to access
        request.setAttribute("defaultProjectAccess", sfConfig.getDefaultProjectAccess());
        request.setAttribute("projectAccessEditable", sfConfig.getProjectAccessEditable());
        request.setAttribute("hasCreatePermission", hasCreatePermission);

        // Do we have form submit?
        //
        if (isSubmitted()) {

            // Check form for validation errors
            //
            ActionErrors errors = form.validate(actionMapping, request);
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                return findInputForward(actionMapping);
            }

            // Retrieve data from Form
            //
            String projectName = form.getProjectName();
            String title = form.getTitle();
            String description = form.getDescription();
            String templateIdString = form.getTemplateId();
            ProjectKey templateId = null;
            // An empty template ID is treated the same as no template.
            if (templateIdString != null && templateIdString.length() > 0) {
                templateId = new ProjectKey(templateIdString);
            }

            // Determine if a project request (by non-users and non-project creators)
            // or a project is created.
            //
            boolean createRequest = !hasCreatePermission;

            // check whether we need to prompt the user for some integrated app input
            List pluggableComponentsForTemplate = new ArrayList();
            boolean needsIntegratedAppParameters = false;
            // Only a template can bring integrated apps. Without one, the user is never asked for
            // integrated app parameters.
            if (templateId != null) {
                PluggableService plugComp = ServiceUtil.getPluggableService();
                try {

                    // lets see if the template has any integrated apps provided by our modules
                    LinkPluggableComponentList plugList;
                    plugList = plugComp.listPluggableComponents(templateId, true, new UserSessionKey[] {
                            getSessionKey()});
                    Iterator iaIterator = plugList.iterator();
                    while (iaIterator.hasNext()) {
                        LinkPluggableComponentRow pluggableComponentRow = (LinkPluggableComponentRow) iaIterator
                                .next();
                        // Every component ID is collected, enabled or not, and the loop keeps
                        // running after the flag is set. The full list is passed to the integrated
                        // app page.
                        pluggableComponentsForTemplate.add(pluggableComponentRow.getId());

                        // only enabled
                        PluggableComponentDO pluggableComponentDO = plugComp.getPluggableAppData(pluggableComponentRow
                                .getId(), new UserSessionKey[] {sessionKey});
                        // Once the flag is set, the remaining components skip the prefix and
                        // snippet checks. Their data is still fetched above.
                        if (!needsIntegratedAppParameters && pluggableComponentDO.getEnabled()) {
                            // check every app comp and see if it has integrated app data or if it prefixes its xml
                            if ("true".equals(pluggableComponentDO.getPrefixinxml())) {
                                needsIntegratedAppParameters = true;
                            }
                            else if (plugComp.snippetExists(pluggableComponentRow.getId().getGuid(), "sfmain",
                                    "createProjectIntegratedApp", new UserSessionKey[] { sessionKey })) {
                                needsIntegratedAppParameters = true;
                            }
                        }
                    }
                }
                catch (NoSuchObjectException e) {
                    // this should not matter.  The fact that it cannot find the template should be caught below.
                }
            }


            // This check applies to project requests as well as to direct creation, so either path
            // can be sent to the integrated app page first.
            if (!needsIntegratedAppParameters) {
                // We have a project creation request
                //

                // Submit the request
                //
                if (!createRequest) {
                    // Create project
                    ProjectDO projectData = null;
                    // The cache is switched on inside the try, so the finally block turns it off
                    // on every exit: success, the abort return, and each rethrow.
                    try {
                        // use cached child project paths while the project is being created
                        getCoreService().setCacheUsageForChildProjectPaths(true, new UserSessionKey[] {sessionKey});
                        if (templateId != null) {
                            // Create the project using a pre-designed template
                            projectData = template.createProjectFromTemplate(templateId, projectName, title,
                                    description, new UserSessionKey[] {sessionKey});
                        }
                        else {
                            projectData = getCoreService().createProject(projectName, title, description,
                                    new UserSessionKey[] {sessionKey});
                        }
                        // If licensed for orchestrate, try enable it for this newly created project
                        ObjectUtil.enableOrchestrateComponent(projectData, request);
                    }
                    catch (ApplicationTemplatingException e) {
                        // Template and bad parameter failures become unchecked system errors.
                        // ObjectAlreadyExistsException and InvalidNameException are not caught and
                        // reach the caller as declared.
                        throw new SfSystemException(e);
                    }
                    catch (BadParameterException e) {
                        throw new SfSystemException(e);
                    }
                    catch (AbortEventException e) {
                        // An aborted event is shown as a session message on the input page, not as
                        // form errors.
                        String errorString = UiUtil.getErrorStringFromEventException(e);
                        SessionMessages.addSessionMessage(request, "common", "error.abort-event", errorString);
                        return findInputForward(actionMapping);
                    }
                    finally {
                        getCoreService().setCacheUsageForChildProjectPaths(false, new UserSessionKey[] {sessionKey});
                    }
                    // Each catch above either returns or throws, so projectData is non-null here.
                    request.setAttribute("createdProjectPath", projectData.getPath());

                    RequestProcessor.setProjectPath(request, projectData.getPath());

                    // Forward to a confirmation page
                    //
                    return findForward(actionMapping, "success");
                }
                else {
                    // Create project Request
                    ProjectRequestDO requestData = getCoreService().createProjectRequest(projectName, title,
                            description, templateId, new UserSessionKey[] {sessionKey});
                    // The new request ID is stored as a session result for the confirmation page.
                    SessionMessages.addSessionResult(request, requestData.getId());

                    // Forward to a confirmation page
                    //

                    return findForward(actionMapping, "successRequest");
                }
            }
            else {
                // Project creation was requested, but integrated apps in the template
                // require that the user enter integrated app deployment information

                Map projectMap = new HashMap();
                projectMap.put("projNameKey", projectName);
                projectMap.put("titleKey", title);
                projectMap.put("descriptionKey", description);
                // This stores the raw template string, which may be null or empty, so the
                // follow-up page can carry the same values as the original submission.
                projectMap.put("templateIdKey", templateIdString);
                request.setAttribute("integratedAppProjectMap", projectMap);
                request.setAttribute("integratedAppsInTemplate", pluggableComponentsForTemplate);
                return findForward(actionMapping, "integratedAppProjRequest");                
            }


        }
        else {
            // Forward to input page
            //
            return findInputForward(actionMapping);
        }
    }
}
