/*
 * Creates a project template from the current project, or replaces an existing template with it.
 * Access is refused without global edit permission when hosted mode or the configuration restricts
 * template creation. The user's license flags are published for the page, and global editors also
 * get the template list. The project's pluggable components and their template content types are
 * then loaded. A submit adds extra content codes to the selection for users without an ALM
 * license, validates the form, refuses replacement when the project has pluggable components, and
 * calls the template service. Templating errors send the user back to the input page; the
 * service's other checked failures other than ObjectAlreadyExistsException are wrapped in
 * SfSystemException.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.template.service.TemplateService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.ChildProjectsFoundException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.template.TemplateConstants;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class CreateTemplateAction extends AbstractAction {
    private static final String PLUGGABLE_COMPONENT_LIST = "plugComponentList";

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
                                             HttpServletResponse response)
            throws RBACPermissionDeniedException, ObjectAlreadyExistsException {
        ConfigurationDO sfConfig = sfConfig();
        // Users with global edit permission always pass this check. Other users get the 404
        // forward in hosted mode or when the configuration restricts template creation.
        if (!hasGlobalEditPermission() && (isHostedMode() || sfConfig.getRestrictCreateProjectTemplate())) {
            return findForward(mapping, "404");
        }
        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
        // Each of these Boolean entries is unboxed to boolean, so the map must hold an entry for
        // every license type read here. VC is the only one passed through without unboxing.
        boolean scmUser = licenseMap.get(LicenseType.SCM);
        boolean almUser = licenseMap.get(LicenseType.ALM);
        boolean collaborationUser = licenseMap.get(LicenseType.COLLABORATION);
        boolean trackerUser = licenseMap.get(LicenseType.TRACKERS);
        boolean devopsUser = licenseMap.get(LicenseType.DEVOPS);
        request.setAttribute("SCMUser", scmUser);
        request.setAttribute("VCUser", licenseMap.get(LicenseType.VC));
        request.setAttribute("ALMUser", almUser);
        request.setAttribute("collaborationUser", collaborationUser);
        request.setAttribute("trackerUser", trackerUser);
        request.setAttribute("devopsUser", devopsUser);

        TemplateService template = ServiceUtil.getTemplateService();
        ProjectPath projectPath = this.getProjectPath();
        if (projectPath == null) {
            // The template is built from the current project, so a request without a project path
            // fails here before any service call.
            throw new InvalidPathException(null);
        }

        // Only global editors get the list of existing templates and an update choice preset to
        // "none"; other users see neither.
        if (hasGlobalEditPermission()) {
            populateTemplateList(request, template);
            CreateTemplateForm form = (CreateTemplateForm) actionForm;
            form.setUpdateTemplate("none");
        }
        // This empty list stays in place when listing throws NoSuchObjectException, so the
        // replacement check below then finds no components.
        LinkPluggableComponentList plugList = new LinkPluggableComponentList();
        // Getting Details map for Assigned Template Content

        try {
            PluggableService plugComp = ServiceUtil.getPluggableService();
            plugList = plugComp.listPluggableComponents(this.getProjectData().key(),
                    new UserSessionKey[] {this.getSessionKey()});
            // Content types are resolved for the request's locale and stored under
            // PLUGGABLE_COMPONENT_LIST for the page.
            Map detailMap = plugComp.getTemplateContentTypes(plugList, this.getProjectData().key()
                    .getGuid(), request.getLocale().toString(), new UserSessionKey[] {this.getSessionKey()});
            request.setAttribute("project", this.getProjectData());
            request.setAttribute(PLUGGABLE_COMPONENT_LIST, detailMap);

        } catch (NoSuchObjectException nsoe) {
            // no plugList
        }

        // A plain page load stops here, with the project available to the page.
        if (!isSubmitted()) {
            request.setAttribute("project", this.getProjectData());
            return mapping.findForward("create");
        }
        CreateTemplateForm form = (CreateTemplateForm) actionForm;

        // Users without an ALM license get more content codes added to their own selection, based
        // on their other licenses; the set removes duplicates. For example, a user with tracker
        // and SCM licenses but no collaboration license gets the tasks and documents codes added,
        // and nothing else.
        if (!almUser) {
            // Arrays.asList needs a non-null array. reset sets an empty one, so a submit with no
            // boxes checked still works.
            Set<String> contentChoices = new HashSet<>(Arrays.asList(form.getContentChoices()));
        
            contentChoices.add(Integer.toString(TemplateConstants.INCLUDE_TASKS_CONTENT.getCode()));
            if (!trackerUser) {
                contentChoices.add(Integer.toString(TemplateConstants.INCLUDE_TRACKER_CONTENT.getCode()));
                contentChoices.add(Integer.toString(TemplateConstants.INCLUDE_PLANNING_FOLDERS.getCode()));
                contentChoices.add(Integer.toString(TemplateConstants.INCLUDE_SAVED_SEARCHES.getCode()));
                contentChoices.add(Integer.toString(TemplateConstants.INCLUDE_TEAMS.getCode()));
            }
            if (!collaborationUser) {
                contentChoices.add(Integer.toString(TemplateConstants.INCLUDE_DOCUMENTS_CONTENT.getCode()));
            }
            if (!scmUser && !collaborationUser) {
                contentChoices.add(Integer.toString(TemplateConstants.INCLUDE_WIKI_CONTENT.getCode()));
                contentChoices.add(Integer.toString(TemplateConstants.INCLUDE_DISCUSSIONS_CONTENT.getCode()));
            }
            if (collaborationUser) {
                contentChoices.add(Integer.toString(TemplateConstants.INCLUDE_FRS_CONTENT.getCode()));
            }
            form.setContentChoices(contentChoices.toArray(new String[0]));
        }

        boolean replacementCase = false;
        String templateToOverride = null;
        // Validation runs only after the content codes have been adjusted, so it sees the final
        // selection.
        ActionErrors errors = form.validate(mapping, request);
        if (!errors.isEmpty()) {
            this.saveErrors(request, errors);
            return findInputForward(mapping);
        } else {
            UserSessionKey sessionKey = this.getSessionKey();
            ProjectDO templateData = null;
            try {
                // A non-empty template to override turns creation into replacement of that
                // template.
                if (form.getTemplateToOverride() != null && form.getTemplateToOverride().length() > 0) {
                    templateToOverride = form.getTemplateToOverride();
                    replacementCase = true;
                }

                // Replacement is refused when the project has pluggable components; creating a new
                // template is still allowed.
                if ((null != plugList) && (!plugList.isEmpty())) {
                    if (replacementCase) {
                        errors = new ActionErrors();
                        errors.add(
                                ActionErrors.GLOBAL_MESSAGE,
                                new ActionMessage(
                                        "error.replace.project.template.with.integrated.app"));
                        this.saveErrors(request, errors);
                        return findInputForward(mapping);
                    }
                }
                if ((form.getPluggableApps() != null) && (form.getPluggableApps().length > 0)) {
                    // The selected pluggable apps are stored as the "selectedPlugApps" attribute
                    // on the request held by SfActionServlet before the template service is
                    // called.
                    HttpServletRequest req = SfActionServlet.getRequest();
                    req.setAttribute("selectedPlugApps", form.getPluggableApps());
                    SfActionServlet.setRequest(req);
                }
                templateData =
                        template.createOrReplaceProjectTemplate(this.getProjectData().key(), form.getTitle(),
                                        form.getDescription(), form.getContentChoices(), templateToOverride, true,
                                        new UserSessionKey[] {sessionKey}
                                );
            } catch (ObjectAlreadyExistsException oae1) {
                // unable to access data
                throw oae1;
            } catch (NoSuchObjectException nsoe1) {
                // unable to access data
                throw new SfSystemException(nsoe1);
            } catch (ApplicationTemplatingException ate) {
                ActionErrors validationErrors = new ActionErrors();
                String message = ate.getErrorMessage();
                // Only the text after the last "java.rmi.RemoteException:" marker is kept. For
                // example, "wrap: java.rmi.RemoteException: name taken" becomes " name taken". A
                // marker at index 0 is left in place, because the test is > 0.
                int exceptionIndex = message.lastIndexOf("java.rmi.RemoteException:");
                if (exceptionIndex > 0) {
                    message = ate.getErrorMessage().substring(exceptionIndex + "java.rmi.RemoteException:".length());
                } else {
                    message = ate.getErrorMessage();
                }
                validationErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
                        "error.project.integratedApp.param.already_exists", message));
                this.saveErrors(request, validationErrors);
                return findInputForward(mapping);
            } catch (ParentRoleUsedInChildProjectsException rucpe) {
                // unable to access data
                throw new SfSystemException(rucpe);
            } catch (ChildProjectsFoundException cpfe) {
                // unable to access data
                throw new SfSystemException(cpfe);
            }

            // The success message depends on whether an existing template was replaced or a new
            // one created.
            if (replacementCase) {
                SessionMessages.addSessionMessage(request, "replace_template.message.success");
            } else {
                SessionMessages.addSessionMessage(request, "create_template.message.success");
            }
            SessionMessages.addSessionResult(request, templateData.getId());
            String[] keys = SessionMessages.getMessageKeys(request);
            // The first queued session message key is exposed as "messageKey" for the success
            // page.
            request.setAttribute("messageKey", keys[0]);

            return findForward(mapping, "success");
        }
    }

    /**
     * Lists all templates, since no filter is given, for the replace choice. A query syntax
     * failure is rethrown unchecked as SfSystemException.
     */
    private void populateTemplateList(HttpServletRequest request, TemplateService template) {
        try {
            DataList templateList =
                    template.listTemplates(null, new UserSessionKey[] {this.getSessionKey()});
            request.setAttribute("templateList", templateList);
        } catch (SearchQuerySyntaxException sqse) {
            throw new SfSystemException(sqse);
        }
    }
}
