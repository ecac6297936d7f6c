/*
 * Prepares the detail page for one project request, open only to holders of the site-wide
 * project-admin permission. It resolves the request GUID from the URL or a request attribute and
 * loads the request through the core service. It stores the request and derived data as request
 * attributes for the view behind the input forward. Integrated-app parameters are regrouped by app
 * name, and project-access defaults come from the site configuration. A session message flags
 * requests that are no longer pending, and the list of active templates is loaded.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.template.service.TemplateService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.core.ProjectRequestDO;
import com.jalvinex.sf.server.services.core.ProjectStatus;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for viewing the details of an individual project request.
 */
public class ViewProjectRequestAction extends AbstractAction {

    /**
     * Request attribute key under which the loaded ProjectRequestDO is exposed to the view.
     */
    public static final String PROJECT_REQUEST_ATTRIBUTE = "projectRequest";


    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException,
            RBACPermissionDeniedException {
        checkGeneralSiteWidePermission(ProjectType.CATEGORY_ADMIN.SITE_WIDE_PROJECT_ADMIN);
        String[] urlComponents = (String[]) request.getAttribute("urlComponents");
        String requestGuid = null;
        // Exactly one URL component is taken as the GUID; zero or several fall back to the
        // requestId attribute, and a missing attribute ends in NoSuchObjectException.
        if (urlComponents.length != 1) {
            requestGuid = (String) request.getAttribute("requestId");
            if (requestGuid == null) {
                throw new NoSuchObjectException("(no object specified)");
            }
        } else {
            requestGuid = urlComponents[0];
        }
        RequestKey requestKey = new RequestKey(requestGuid);
        ProjectRequestDO requestData = getCoreService().getProjectRequestData(requestKey,
                new UserSessionKey[] { getSessionKey() });
        request.setAttribute(PROJECT_REQUEST_ATTRIBUTE, requestData);

        // Skipped when the request carries no integrated-app parameters, so allIntegratedParams is
        // then never set.
        if (requestData.getIntegratedAppParams() != null) {
            // Maps each integrated app's display name to its own map of id-prefixed labels to
            // submitted values.
            Map<String, Map> allIAParams = new HashMap<String, Map>();
            HashMap integratedAppParams = requestData.getIntegratedAppParams();
            PluggableService pluggableComponent = ServiceUtil.getPluggableService();
            Iterator paramIter = integratedAppParams.keySet().iterator();
            while(paramIter.hasNext()) {
                String key = (String) paramIter.next();
                // A key such as ia_plug1234_title splits at most twice into ia, plug1234 and
                // title, giving the app id and the parameter name; any later underscores stay in
                // the name.
                if (key.startsWith("ia_plug")) {
                    String[] values = key.split("_", 3);
                    String integratedAppId = values[1];
                    String paramName = values[2];
                    // get the plugComponentParamDO for this param
                    PluggableComponentParameterDO paramDO = pluggableComponent.getPluggableComponentSnippetParameters(integratedAppId, paramName, new UserSessionKey[] { getSessionKey()});
                    // Each parameter costs two service calls: one fetches its title and one
                    // fetches the app's name, which becomes the grouping key.
                    PluggableComponentDO plugComponentDO = pluggableComponent.getPluggableAppData(new PluggableComponentKey(integratedAppId), new UserSessionKey[] { getSessionKey() });
                    String integratedAppName = plugComponentDO.getName();
                    Map updatedParams = null;
                    if (allIAParams.containsKey(integratedAppName)) {
                        updatedParams = allIAParams.get(integratedAppName);
                    } else { // first parameter seen for this integrated app
                        updatedParams = new HashMap();
                        allIAParams.put(integratedAppName, updatedParams);
                    }
                    
                    // The label is the app id, an underscore and the parameter title, so a
                    // parameter titled Owner of app plug1234 is stored as plug1234_Owner.
                    updatedParams.put(integratedAppId + "_" + paramDO.getTitle(), integratedAppParams.get(key));
                } else if (key.startsWith("_ia_plug")) {
                    String[] values = key.split("_", 4);
                    String integratedAppId = values[2];
                    String paramName = values[3];
                    PluggableComponentDO plugComponentDO = pluggableComponent.getPluggableAppData(new PluggableComponentKey(integratedAppId), new UserSessionKey[] { getSessionKey() });
                    String integratedAppName = plugComponentDO.getName();
                    Map updatedParams = null;
                    if (allIAParams.containsKey(integratedAppName)) {
                        updatedParams = allIAParams.get(integratedAppName);
                    } else { // first parameter seen for this integrated app
                        updatedParams = new HashMap();
                        allIAParams.put(integratedAppName, updatedParams);
                    }
                    // These entries use a fixed suffix instead of a parameter title, so a second
                    // such key for the same app replaces the first value.
                    updatedParams.put(integratedAppId + "_pluggable.listcomponents.prefix", integratedAppParams.get(key));
                }
            }
            request.setAttribute("allIntegratedParams", allIAParams);
        }
        
        // Copies the site's default project access, and whether it may be edited, into attributes
        // for the view.
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
        request.setAttribute("defaultProjectAccess", sfConfig.getDefaultProjectAccess());
        request.setAttribute("projectAccessEditable",  sfConfig.getProjectAccessEditable());
        
        // A request with any status other than Pending still renders, but with an error message
        // and the alreadyHandled flag.
        if (!requestData.getStatus().equals("Pending")) {
            SessionMessages.addSessionMessage(request, "view_project_request.no_longer_pending.error");
            request.setAttribute("alreadyHandled", Boolean.TRUE);
        }
        TemplateService template = ServiceUtil.getTemplateService();
        ProjectList templateList = null;
        // Only templates whose status equals the active status value are listed.
        Filter filter = StringFilter.newEqualsFilter(ProjectListFilter.STATUS, ProjectStatus.ACTIVE.getValue());
        
        // A query syntax error is wrapped as a system error, since the filter is built here and
        // not from user input.
        try {
        	templateList = template.listTemplates(filter, new UserSessionKey[] { getSessionKey() });
		} catch (SearchQuerySyntaxException e) {
			throw new SfSystemException(e);
		}
        request.setAttribute("templateList", templateList);        

        return findInputForward(actionMapping);
    }
}
