/*
 * Builds the configuration-parameter listing of one integrated application within one project.
 * execute checks the licence, resolves the project key and the application's handle and data, then
 * turns each non-snippet parameter and its options into response objects. Labels, help and option
 * names are localized into the request locale's language. The outcome is carried by the response
 * type: Success with the parameter list and both prefixes, ApplicationDown with the application
 * name after an SfSystemException, NoSuchObject after a failed lookup, or PermissionDenied when
 * the licence check fails.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.pluggable.model.IntegratedApplication;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterValueDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

@Dependent
public class GetIntegratedAppConfigParams implements
		Command<GetIntegratedAppConfigParamsRequest, GetIntegratedAppConfigParamsResponse> {

	@Inject private CoreService coreService;
	@Inject private ConfigurationHelperBean configurationHelperBean;
	@Inject private PluggableService pluggableComponent;
	@Inject private AccessControlService accessControlService;
	@Inject Logger logger;

	// Parameters of this type are not returned
	private static final String SNIPPET = "snippet";

	@Override
	public Class<GetIntegratedAppConfigParamsRequest> getInputClass() {
		return GetIntegratedAppConfigParamsRequest.class;
	}

	@Override
	public GetIntegratedAppConfigParamsResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
			GetIntegratedAppConfigParamsRequest inputData, Session session) {
		String plugAppId = inputData.getPlugAppId();
		String projectPath = inputData.getProjectPath();
		GetIntegratedAppConfigParamsResponse response = new GetIntegratedAppConfigParamsResponse();
		HttpServletRequest request = session.getHttpServletRequest();
		// Declared outside the try so the SfSystemException handler can read it; it holds the name
		// only once getName below has returned.
		String applicationName = null;
		// With an invalid licence no lookup runs, and the response carries only PermissionDenied.
		if(accessControlService.isLicenseValid(sessionKey)) {
			try {
				// The GUID of this key selects the project-specific application data fetched
				// below.
				ProjectKey projectKey = coreService.getProjectKey(ProjectPath.fromMercury(projectPath), sessionKey);
				PluggableComponentKey plugCompKey = new PluggableComponentKey(plugAppId);
				// The handle is fetched before getPluggableAppData, so applicationName is already
				// set if that later call throws and the ApplicationDown message can name the
				// application.
				IntegratedApplication integratedApplication = pluggableComponent.getPluggableHandle(plugCompKey, sessionKey);
				applicationName = integratedApplication.getName();
				PluggableComponentDO plugCompDO = pluggableComponent.getPluggableAppData(plugCompKey, projectKey.getGuid(), sessionKey);
				PluggableComponentParameterDO[] paramDO = plugCompDO.getConfigParameters();
				ConfigurationDO configuration = configurationHelperBean.getConfiguration();
				// Only the language part of this locale is passed to getLocalizedString, so region
				// variants of one language share a translation.
				Locale locale = RequestUtil.getLocale(request, configuration);
				response.setPrefixInXml(plugCompDO.getPrefixinxml());
				response.setPrefix(plugCompDO.getPrefix());
				List<IntegratedAppConfigParams> configParams = new ArrayList<IntegratedAppConfigParams>();
				// Each kept parameter becomes one entry, in array order; a snippet parameter is
				// skipped along with all its options.
				for (PluggableComponentParameterDO pluggableComponentParameterDO : paramDO) {
					if (!SNIPPET.equals(pluggableComponentParameterDO.getParamType())) {
						List<IntegratedAppConfigParamOptions> configParamOptions = new ArrayList<IntegratedAppConfigParamOptions>();
						IntegratedAppConfigParams paramsList = new IntegratedAppConfigParams();
						paramsList.setObjectKey(pluggableComponentParameterDO.getId());
						// Both the raw title and description keys and their localized text are
						// sent, so the client gets each key alongside the text it shows.
						paramsList.setTitleKey(pluggableComponentParameterDO.getTitle());
						paramsList.setLabel(pluggableComponent.getLocalizedString(plugAppId,
								pluggableComponentParameterDO.getTitle(), locale.getLanguage(), sessionKey));
						paramsList.setName(pluggableComponentParameterDO.getName());
						paramsList.setHelpKey(pluggableComponentParameterDO.getDescription());
						paramsList.setHelp(pluggableComponent.getLocalizedString(plugAppId,
								pluggableComponentParameterDO.getDescription(), locale.getLanguage(), sessionKey));
						paramsList.setDefault(pluggableComponentParameterDO.getDefaultValue());
						paramsList.setType(pluggableComponentParameterDO.getDisplayType());
						paramsList.setValueType(pluggableComponentParameterDO.getValueType());
						paramsList.setMaxLength(pluggableComponentParameterDO.getMaxLength());
						paramsList.setEditable(pluggableComponentParameterDO.getEditable());
						paramsList.setParamType(pluggableComponentParameterDO.getParamType());
						// Each option's localized value becomes its display name, the raw value
						// goes to valueKey, and the option's name goes to value; for example name
						// v with value k gives valueKey k, value v and the translation of k as
						// name.
						for (PluggableComponentParameterValueDO pluggableComponentOptions : pluggableComponentParameterDO
								.getOptions()) {
							IntegratedAppConfigParamOptions options = new IntegratedAppConfigParamOptions();
							options.setId(pluggableComponentOptions.getId());
							options.setParamId(pluggableComponentOptions.getParamId());
							options.setName(pluggableComponent.getLocalizedString(plugAppId,
									pluggableComponentOptions.getValue(), locale.getLanguage(), sessionKey));
							options.setValueKey(pluggableComponentOptions.getValue());
							options.setValue(pluggableComponentOptions.getName());
							configParamOptions.add(options);
						}
						// A parameter without options leaves values unset rather than holding an
						// empty list.
						if (!configParamOptions.isEmpty()) {
							paramsList.setValues(configParamOptions);
						}
						paramsList.setPlugId(pluggableComponentParameterDO.getPlugId());
						configParams.add(paramsList);
					}

				}
				response.setIntegratedAppConfigParams(configParams);
				response.setResponseType(GetIntegratedAppConfigParamsReponseType.Success);
			} catch (SfSystemException e) {
				String message = applicationName +" seems to be down. Please contact the administrator of " +applicationName+" to restore the functionality.";
				response.setResponseType(GetIntegratedAppConfigParamsReponseType.ApplicationDown);
				response.setName(applicationName);
				logger.error(message, e);
			} catch (NoSuchObjectException e) {
				response.setResponseType(GetIntegratedAppConfigParamsReponseType.NoSuchObject);
				logger.error("Exception occurred while getting IAF parameters ", e);
			}
		}else{
			response.setResponseType(GetIntegratedAppConfigParamsReponseType.PermissionDenied);
		}
		return response;
	}
}
