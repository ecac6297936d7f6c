/*
 * Handles project creation from a template that carries integrated applications. A plain visit
 * refills the form from a map already on the request and attaches each app's prefix and snippet
 * settings for the page. A submit collects the `_ia` request parameters into per-app prefixes and
 * snippet values, checks the prefixes for length, characters and duplicates, and then has the
 * snippet values validated remotely. If every check passes, a user with the site-wide create
 * permission gets the project built straight from the template; anyone else files a project
 * request instead. getIntegratedAppsInTemplate supplies the template's app keys,
 * getIntegratedAppSnippetInformation builds the page data, and validateConfigParams runs the
 * remote checks.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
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
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.api.pluggable.IntegratedSnippetsCache;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectRequestDO;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppRemoteException;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterDO;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;

/**
 * CreateProjectIntegratedApp Action Class
 */
public class CreateProjectIntegratedAppAction
    extends AbstractAction
{
    /**
     * A prefix is one or more letter-or-digit runs joined by single commas. For example "ABC" and
     * "AB,C1" match, while "AB,,C", ",AB" and "A-B" do not. This test runs only for prefixes that
     * already passed the length limit.
     */
    private static final Pattern smPrefixPattern = Pattern.compile("^[A-Za-z0-9]+(,[A-Za-z0-9]+)*$");
    private static final Logger smLogger = Logger.getLogger(CreateProjectIntegratedAppAction.class);

    /**
     * The license check comes first, then the create permission, then the branch on the submitted
     * value. Every path that returns to the form rebuilds the snippet page data and puts the app
     * list back on the request.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
        throws RBACPermissionDeniedException, ObjectAlreadyExistsException, BadParameterException, InvalidNameException, NoSuchObjectException
    {
        PluggableService pluggableComponent = ServiceUtil.getPluggableService();
        UserSessionKey sessionKey = getSessionKey();
        TemplateService template = ServiceUtil.getTemplateService();
        // On a submit this value is replaced by the submitted template's apps. Otherwise it is
        // used as it is, and it must be present, because getIntegratedAppSnippetInformation
        // iterates it.
        List integratedAppsInTemplate = (List)request.getAttribute("integratedAppsInTemplate");
        // An invalid license is rejected before any permission or form handling.
        if (!RequestUtil.isLicenseValid(request)) {
            throw new RBACPermissionDeniedException();
        }

        // A missing permission alone does not stop the user unless the configuration restricts
        // project creation. Such users reach the request branch further down instead of creating
        // the project.
        boolean hasCreatePermission = hasGeneralSiteWidePermission(ProjectType.CATEGORY_CREATE.CREATE_PROJECT);
        if(!hasCreatePermission){
            if(sfConfig().getRestrictCreateProject())
                return findForward(actionMapping, "404");
        }

        // Only a submit with this exact value is processed. Every other request, including other
        // submit values, takes the refill-and-render branch.
        if(isSubmitted() && getSubmittedValue().equals("integratedAppProjectSubmit")){
            // grab form
            DynaActionForm projForm = (DynaActionForm)actionForm;

            // grab values in new project
            String projectName =  request.getParameter("projectName");
            String title = request.getParameter("title");
            String description = request.getParameter("description");
            // These are read from the raw request, not the form bean. The template id may be
            // missing or empty.
            String templateIdString = request.getParameter("templateId");

            try{
                // The app list is recomputed from the template the user actually submitted. A
                // missing template is wrapped as a system error.
                integratedAppsInTemplate = getIntegratedAppsInTemplate(templateIdString);
            }catch(NoSuchObjectException e){
                throw new SfSystemException(e); // really should not happen
            }

            // build map of submitted request params, find prefixes and parameters
            ActionErrors errors = new ActionErrors();
            boolean hasIntegratedAppErrors = false;
            // Each servlet parameter maps to a String array, and only its first element is used
            // below.
            HashMap requestParamMap = (HashMap)request.getParameterMap();

            // Holds the prefixes and snippet values, under the keys that template creation or the
            // project request receives.
            Map requestMap = new HashMap();
            // Keys are one-entry snippet-to-value maps and values are app ids. This inverted
            // layout lets validateConfigParams read each app id from the entry value.
            Map hasParamMap = new IdentityHashMap();
            // Maps each app id to the prefix text the user entered for it.
            Map prefixMap = new HashMap();

            // Find prefix and parameter
            if (!requestParamMap.isEmpty())
            {
                Iterator it = requestParamMap.entrySet().iterator();
                while (it.hasNext()){
                    Map.Entry entry = (Map.Entry)it.next();
                    String key = (String)entry.getKey();
                    String value = ((String[])entry.getValue())[0];
                    // Only "_ia" parameters count. "_ia_prefix_<appId>" carries a prefix, and
                    // every other "_ia" name is read as "_ia_<appId>_<part>_<snippetName>".
                    if(key.startsWith("_ia")){
                        if(key.startsWith("_ia_prefix"))
                        {
                            // For example, "_ia_prefix_abc" splits into "", "ia", "prefix", "abc",
                            // so index 3 is the app id. The limit of 4 keeps later underscores
                            // inside the id.
                            String[] stripValue = key.split("_",4);
                            String intAppId = stripValue[3];
                            String iaName = null;
                            try {
                                // The app's name is fetched only to label the missing-prefix
                                // error.
                                iaName = pluggableComponent.getPluggableAppData(new PluggableComponentKey(intAppId), new UserSessionKey[]{sessionKey}).getName();
                            } catch(NoSuchObjectException e) {
                                throw new SfSystemException(e); // really should not happen
                            }
                            if (StringUtil.isEmpty(value)){
                                errors.add(
                                    ActionErrors.GLOBAL_MESSAGE,
                                    new ActionMessage("error.project.integratedApp.param.prefix.required",iaName ));
                                hasIntegratedAppErrors = true;
                                // An empty prefix ends the parameter scan at once. Parameters
                                // after it are not collected, and the prefix checks below see only
                                // the prefixes found before it.
                                break;
                            } else {
                                prefixMap.put(intAppId, value);
                                // The prefix is stored again under "_ia_<appId>_prefix", the key
                                // used by project creation.
                                requestMap.put("_ia_" + intAppId + "_prefix", value);
                            }
                        } else {
                            // For example, "_ia_abc_p_host" splits into "", "ia", "abc", "p",
                            // "host". Index 2 is the app id and index 4 is the snippet name, which
                            // keeps any further underscores. Index 3 is not used.
                            String[] stripValue = key.split("_", 5);
                            String intAppId = stripValue[2];
                            String snippetName = stripValue[4];

                            // Continuing the example, the value is stored under "ia_abc_host",
                            // with no leading underscore.
                            String mapKey = "ia_" + intAppId + "_" + snippetName;

                            requestMap.put(mapKey, value);
                            Map paramValueMap = new HashMap();
                            paramValueMap.put(snippetName, value);
                            // Each parameter becomes its own one-entry map keyed to its app id, so
                            // each value is validated by a separate call. Entries are kept by
                            // identity, so identical name and value pairs never collapse.
                            hasParamMap.put(paramValueMap, intAppId);
                        }
                    }
                }
            }

            // check errors with prefixes to determine if we can continue
            Iterator iaPrefixIter = prefixMap.keySet().iterator();
            // The error flag is never reset inside this loop. After one prefix fails, the
            // duplicate check is skipped for every prefix visited later, although the length and
            // character checks still run.
            while(iaPrefixIter.hasNext()){
                String integratedAppId = (String)iaPrefixIter.next();
                String prefix = (String)prefixMap.get(integratedAppId);

                // The lookup runs even for prefixes that fail the format checks, but its result is
                // used only while no error has been found. An empty result means the prefix is
                // free.
                String dupPrefix = pluggableComponent.findAllDuplicatePrefixes(prefix, new UserSessionKey[]{sessionKey});

                // The limit is six characters, so "ABCDEFG" (7) is rejected and its character
                // check is skipped.
                if(prefix.length() > 6){
                    errors.add(
                        ActionErrors.GLOBAL_MESSAGE,
                        new ActionMessage("errors.prefix.exceeds.limit", prefix));
                    hasIntegratedAppErrors = true;
                }else if(!smPrefixPattern.matcher(prefix).matches()){
                    errors.add(
                        ActionErrors.GLOBAL_MESSAGE,
                        new ActionMessage("errors.prefix.must.contain.only.alphanumeric", prefix));
                    hasIntegratedAppErrors = true;
                }

                if(!hasIntegratedAppErrors && !StringUtil.isEmpty(dupPrefix)){
                    errors.add(
                        ActionErrors.GLOBAL_MESSAGE,
                        new ActionMessage("error.project.integratedApp.param.prefix.already.exists", dupPrefix));
                    hasIntegratedAppErrors = true;
                }
            }

            // ask dispatcher, signal RMI failer for parameter snippet validations
            if(!(hasIntegratedAppErrors)){
                try {
                    validateConfigParams(hasParamMap, errors);
                } catch(IntegratedAppRemoteException e) {
                    smLogger.error( e.getMessage(),  e);
                    hasIntegratedAppErrors = true;
                }
            }

            // The form is shown again only when the flag is set and at least one message exists.
            // The snippet data and app list are rebuilt so the page can render the same apps.
            if(hasIntegratedAppErrors && !errors.isEmpty()){
                saveErrors(request, errors);
                clearSubmitted();
                getIntegratedAppSnippetInformation(request, pluggableComponent,  sessionKey, integratedAppsInTemplate);
                // So the same thing can be used when project is created.
                request.setAttribute("integratedAppsInTemplate", integratedAppsInTemplate);
                return findForward(actionMapping, "integratedAppRequest");
            }

            // If there are no errors, create or request
            ProjectKey templateId = null;
            // A missing or empty id leaves templateId null for the create and request calls.
            if (templateIdString != null && templateIdString.length() > 0) {
                templateId = new ProjectKey(templateIdString);
            }

            if(hasCreatePermission){
                // create project from template
                ProjectDO projectData = null;
                try
                {
                    // requestMap passes every collected prefix and snippet value to template
                    // creation.
                    projectData = template.createProjectFromTemplate(templateId, projectName, title, description, requestMap, new UserSessionKey[]{sessionKey});
                    ObjectUtil.enableOrchestrateComponent(projectData, request);
                }
                catch (ApplicationTemplatingException e)
                {
                    // Add an event error to the session
                    SessionMessages.addSessionMessage(request, "common", "error.abort-event", e.getMessage());
                    // A templating failure is reported through the session and sends the user back
                    // to the input page without creating the project.
                    return findInputForward(actionMapping);
                }
                catch (AbortEventException e)
                {
                    // An aborted event is turned into a message string and handled the same way.
                    String errorString = UiUtil.getErrorStringFromEventException(e);
                    // Construct code/parameter string of message
                    SessionMessages.addSessionMessage(request, "common", "error.abort-event", errorString);
                    return findInputForward(actionMapping);
                }

                // The new project's path is set both as a request attribute and through
                // RequestProcessor for the success page.
                request.setAttribute("createdProjectPath", projectData.getPath());
                RequestProcessor.setProjectPath(request, projectData.getPath());
                return findForward(actionMapping, "successIntegratedAppProject");
            } else{
                // create project request
                ProjectRequestDO requestData = getCoreService().createProjectRequest(projectName, title, description, templateId, requestMap, new UserSessionKey[]{sessionKey});

                // The new request's id is reported as a session result. The snippet panel is
                // hidden on the confirmation page.
                SessionMessages.addSessionResult(request, requestData.getId());
                request.setAttribute("dontShowSnippet", Boolean.TRUE);
                return findForward(actionMapping, "successIntegratedAppRequest");
            }
        } else {
            DynaActionForm projForm = (DynaActionForm)actionForm;
            // This map must already be on the request. Its keys projNameKey, titleKey,
            // descriptionKey and templateIdKey hold the values entered earlier, which are copied
            // into the form so the fields show them again.
            Map projectMap = (Map)request.getAttribute("integratedAppProjectMap");

            // grab previously entered values
            String projectName = (String)projectMap.get("projNameKey");
            String title = (String)projectMap.get("titleKey");
            String description = (String)projectMap.get("descriptionKey");
            String templateIdString = (String)projectMap.get("templateIdKey");

            projForm.set("projectName", projectName);
            projForm.set("title", title);
            projForm.set("description", description);
            projForm.set("templateId", templateIdString);

            getIntegratedAppSnippetInformation(request, pluggableComponent, sessionKey, integratedAppsInTemplate);

            // So the same thing can be used when project is created.
            request.setAttribute("integratedAppsInTemplate", integratedAppsInTemplate);
            return findForward(actionMapping, "integratedAppRequest");
        }
    }

    /**
     * Get the list of IntegratedApps that are part of the template.
     * @param templateId template id
     * @return list of plugin ids.
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     */
    private List getIntegratedAppsInTemplate(String templateId) throws NoSuchObjectException, RBACPermissionDeniedException {
        // Returns the row ids in the order the service lists them.
        // getIntegratedAppSnippetInformation casts each id to PluggableComponentKey.
        List appsInTemplate = new ArrayList();
        PluggableService plugComp = ServiceUtil.getPluggableService();
        LinkPluggableComponentList plugList = plugComp.listPluggableComponents(new ProjectKey(templateId), true, new UserSessionKey[]{getSessionKey()});

        for (Iterator iaIterator = plugList.iterator(); iaIterator.hasNext();) {
            LinkPluggableComponentRow pluggableComponentRow = (LinkPluggableComponentRow)iaIterator.next();
            appsInTemplate.add(pluggableComponentRow.getId());
        }
        return appsInTemplate;
    }

    /**
     * For the relevant plugins, get prefix settings and parameter snippets.
     * Used to render the UI page, passed to JSP in request: integratedAppSnippetConfig
     * @param request request
     * @param pluggableComponent pluggable service
     * @param sessionKey sesionkey
     * @param integratedAppsInTemplate selected plugins to use
     * @throws NoSuchObjectException if an object is not found
     */
    private void getIntegratedAppSnippetInformation(HttpServletRequest request, PluggableService pluggableComponent,
                                                    UserSessionKey sessionKey, List integratedAppsInTemplate) throws NoSuchObjectException {
        // Make the list of selected snippets
        // Determine all selected plugins for template and all selected snippets for all

        Map allSnippets = new HashMap();
        // Fetches the snippet parameter ids registered for the sfmain createProjectIntegratedApp
        // page. When there are none, no parameters are fetched and every app gets an empty array.
        List snippetParamIds = IntegratedSnippetsCache.getInstance().getSnippetForPage("sfmain", "createProjectIntegratedApp");

        if(null != snippetParamIds && !snippetParamIds.isEmpty()){
            PluggableComponentParameterDO[] snippetParamDOs = pluggableComponent.getPluggableComponentSnippetParameters(snippetParamIds, new UserSessionKey[]{sessionKey});
            // Groups the fetched parameters into lists keyed by each parameter's plug id.
            for (PluggableComponentParameterDO p : snippetParamDOs)
            {
                String integratedApplicationId = p.getPlugId();
                List paramDOs = null;
                if (allSnippets.containsKey(integratedApplicationId))
                    paramDOs = (List) allSnippets.get(integratedApplicationId);
                else
                    paramDOs = new ArrayList();
                paramDOs.add(p);
                allSnippets.put(integratedApplicationId, paramDOs);
            }
        }
        Map templateSnippets = new HashMap();

        // Prepare Integrated App
        for (Iterator iterator = integratedAppsInTemplate.iterator(); iterator.hasNext();) {
            PluggableComponentKey componentKey = (PluggableComponentKey) iterator.next();
            String integratedApplicationId = componentKey.getGuid();
            Map iaConfigParams = new HashMap();
            try{
                PluggableComponentDO pluggableComponentDO = pluggableComponent.getPluggableAppData(componentKey, new UserSessionKey[]{sessionKey});
                // perProjectPrefix is TRUE only when the app data's value is exactly "true". Any
                // other value, including null, gives FALSE.
                if("true".equals(pluggableComponentDO.getPrefixinxml())){
                    iaConfigParams.put("perProjectPrefix", Boolean.TRUE);
                } else{
                    iaConfigParams.put("perProjectPrefix", Boolean.FALSE);
                }
            } catch(NoSuchObjectException e){
                // An app that cannot be found is skipped, so it gets no entry and the page shows
                // nothing for it.
                continue;
            }

            PluggableComponentParameterDO[] paramDOs = null;
            // An app with no registered snippets still gets an entry, with an empty parameter
            // array.
            if (allSnippets.containsKey(integratedApplicationId))
                paramDOs = (PluggableComponentParameterDO[])
                    ((List)allSnippets.get(integratedApplicationId)).toArray(new PluggableComponentParameterDO[0]);
            else
                paramDOs = new PluggableComponentParameterDO[]{};
            iaConfigParams.put("snippetParameters", paramDOs);
            templateSnippets.put(integratedApplicationId, iaConfigParams);
        }
        // The page receives a map of app guid to a map holding perProjectPrefix and
        // snippetParameters.
        request.setAttribute("integratedAppSnippetConfig", templateSnippets);
    }

    /**
     * Validate parameter
     * @param configParams paramter map
     * @param errors errors
     * @throws IntegratedAppRemoteException exception
     * @throws NoSuchObjectException if an object is not found
     */
    private void validateConfigParams(Map configParams, ActionErrors errors) throws IntegratedAppRemoteException, NoSuchObjectException {
        // Each entry is one snippet value paired with its app id, so each value is sent to the
        // service in its own call.
        for (Iterator iterator = configParams.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();

            Map params = (Map)entry.getKey();
            String intAppId = (String)entry.getValue();


            try{
                PluggableService pluggableComponents = ServiceUtil.getPluggableService();
                // A rejected value comes back as IntegratedAppRemoteException.
                pluggableComponents.validateParametersForTemplatizedProject(new PluggableComponentKey(intAppId), params, new UserSessionKey[]{getSessionKey()});

            } catch(IntegratedAppRemoteException e){
                String errMsg = e.getMessage();
                // Drops the leading "java.rmi.RemoteException:" text, measured by its own length
                // of 25 characters, so only the remote message is shown.
                errMsg =  errMsg.substring("java.rmi.RemoteException:".length());
                errors.add(
                    ActionErrors.GLOBAL_MESSAGE,
                    new ActionMessage("error.project.integratedApp.param.already_exists", errMsg));
                // Rethrowing ends the loop at the first failure. Later values are not validated,
                // and at most one message is added.
                throw e;
            }
        }
    }
}
