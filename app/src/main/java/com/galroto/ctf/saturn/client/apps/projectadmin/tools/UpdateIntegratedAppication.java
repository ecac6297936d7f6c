/*
 * Applies new configuration values to an application already integrated into a project and reports
 * success, a permission failure, a missing object or per-parameter errors. It first checks project
 * admin rights, a valid license and that the project is not locked. Then it loads the app's
 * current parameters, overrides those named in the request and saves the whole set through the
 * pluggable service. Validation errors are returned keyed by the localized parameter title.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Update Integrated Application command sets the configuration parameter values of an
 * application integrated into a project.
 */
@Dependent
public class UpdateIntegratedAppication implements Command<AddIntegratedApplicationRequest, AddIntegratedApplicationResponse> {

    @Inject
    private PluggableService pluggableComponent;
    @Inject
    private CoreService coreService;
    @Inject
    private ProjectAdmin projectAdmin;
    @Inject
    private AccessControlService accessControlService;
    @Inject
	private ConfigurationHelperBean configurationHelperBean;
    // Error keys returned for invalid parameters
    private static String requiredKey = "error.required";
    private static String invalidKey = "error.invalid";

    @Override
    public Class<AddIntegratedApplicationRequest> getInputClass() {
        return AddIntegratedApplicationRequest.class;
    }

    @Override
    public AddIntegratedApplicationResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            AddIntegratedApplicationRequest requestParams, Session session) {
        AddIntegratedApplicationResponse response = new AddIntegratedApplicationResponse();
        // The checks short-circuit in order, so the license is checked only after admin rights
        // pass and the lock only after the license; any failure gives PermissionDenied with
        // nothing saved.
        if (!projectAdmin.get(sessionKey, currentUserData, requestParams.getProjectPath()) || !accessControlService.isLicenseValid(sessionKey) || coreService.isProjectLocked(ProjectPath.fromMercury(requestParams.getProjectPath()))) {
            response.setResponseType(AddIntegratedApplicationResponseType.PermissionDenied);
        } else {
            try {
                ProjectPath projectPath = new ProjectPath(requestParams.getProjectPath());
                ProjectKey projectKey = new ProjectKey(coreService.getProjectKey(projectPath, sessionKey));
                LinkPluggableComponentFolderKey linkPlugCompKey = new LinkPluggableComponentFolderKey(requestParams.getPlugAppId());
                // The current parameters are fetched first so that those missing from the request
                // keep their stored values when the whole array is saved.
                PluggableComponentParameterDO[] paramDO = pluggableComponent.getProjectConfigParameterData(linkPlugCompKey, sessionKey);
                String plugAppName = pluggableComponent.getProjectIntegratedAppName(linkPlugCompKey, sessionKey);
                // The config params must be a HashMap, or the cast throws ClassCastException,
                // which is not caught here.
                HashMap requestParamMap = (HashMap) requestParams.getConfigParams();
                // Override the current parameter values with those given in the request
                for (PluggableComponentParameterDO pluggableComponentParameterDO : paramDO) {
                    String name = pluggableComponentParameterDO.getName();
                    // Request keys that match no parameter name are ignored; a matching value must
                    // be a String and is placed in defaultValue.
                    if (requestParamMap.containsKey(name)) {
                        String value = (String) requestParamMap.get(name);
                        pluggableComponentParameterDO.setDefaultValue(value);
                    }
                }
                // The plug id is resolved from the app name and used both to save and to localize
                // error titles.
                String plugId = pluggableComponent.getPlugIdByPlugName(plugAppName, sessionKey);
                NamedValues errMap = pluggableComponent
                        .editProjectConfigurationParameters(paramDO, plugId, projectKey, sessionKey);
                // An empty error map means the save was accepted.
                if (errMap.isEmpty()) {
                    response.setResponseType(AddIntegratedApplicationResponseType.Success);
                    response.setToolName(plugAppName);
                } else {
                    HashMap<String, String> errorsMap = new HashMap<String, String>();
                    ConfigurationDO configuration = configurationHelperBean.getConfiguration();
                    // The request locale picks the language of the parameter titles in the error
                    // map.
                    Locale locale = RequestUtil.getLocale(session.getHttpServletRequest(), configuration);
                    response.setResponseType(AddIntegratedApplicationResponseType.Error);
                    for (Iterator it = errMap.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<String, String> m = (Map.Entry) it.next();
                        String paramTitle = m.getKey();
                        String errorKey = m.getValue();
                        // Errors are keyed by localized title, so two parameters with the same
                        // localized title keep only the last error.
                        String localizedName = pluggableComponent.getLocalizedString(plugId, paramTitle, locale.getLanguage(), sessionKey);
                        // Each error key becomes one of three codes: RequiredKey, InvalidKey for
                        // error.invalid, or NoTrailingMessage for any other key.
                        if (requiredKey.contains(errorKey)) {
                            errorsMap.put(localizedName, "RequiredKey");
                        } else if (invalidKey.equals(errorKey)) {
                            errorsMap.put(localizedName, "InvalidKey");
                        } else {
                            errorsMap.put(localizedName, "NoTrailingMessage");
                        }
                    }
                    response.setErrorMap(errorsMap);
                }
            } catch (NoSuchObjectException e) {
                // Any NoSuchObjectException from the lookups or the save ends here; other
                // exceptions are not caught.
                response.setResponseType(AddIntegratedApplicationResponseType.NoSuchObject);
            }
        }
        return response;
    }
}
