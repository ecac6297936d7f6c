/*
 * Builds the response that describes the configuration parameters of one integrated application
 * linked to a project, taking the link id as a plain string. execute first checks the session's
 * license. It then resolves the link to an application name, looks up that plugin's id and data,
 * and reads the link's project parameters. Each parameter not of type "snippet" is copied into an
 * IntegratedAppConfigParams, with its title, description and option values localized in the
 * request locale's language. The outcome goes back through the response type: Success,
 * ApplicationDown, NoSuchObject or PermissionDenied.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterValueDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

/**
 * Command to fetch the project configuration parameters of an integrated application.
 *
 */
@Dependent
public class GetProjectIntegratedAppConfigParams implements Command<String, GetIntegratedAppConfigParamsResponse> {

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Inject
    private PluggableService pluggableComponent;

    @Inject
    private AccessControlService accessControlService;

    @Inject
    Logger logger;

    /**
     * Parameters whose type equals this value are left out of the response; the comparison is
     * exact and case-sensitive.
     */
    private static final String SNIPPET = "snippet";

    @Override
    public Class<String> getInputClass() {
        // The input is the raw link id string, which execute receives as plugAppId.
        return String.class;
    }

    @Override
    public GetIntegratedAppConfigParamsResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            final String plugAppId, Session session) {
        GetIntegratedAppConfigParamsResponse response = new GetIntegratedAppConfigParamsResponse();
        HttpServletRequest request = session.getHttpServletRequest();
        // Declared outside the try so both catch blocks can report it; it stays null if a failure
        // happens before the name lookup returns.
        String applicationName = null;
        // Without a valid license nothing is looked up, and the response carries only
        // PermissionDenied.
        if (accessControlService.isLicenseValid(sessionKey)) {
            try {
                LinkPluggableComponentFolderKey linkPlugCompKey = new LinkPluggableComponentFolderKey(plugAppId);
                applicationName = pluggableComponent.getProjectIntegratedAppName(linkPlugCompKey, sessionKey);
                // The plugin id found by name is passed to every getLocalizedString call below, so
                // labels come from that plugin's strings while the parameters themselves come from
                // the link key.
                String plugId = pluggableComponent.getPlugIdByPlugName(applicationName, sessionKey);
                PluggableComponentKey plugCompKey = new PluggableComponentKey(plugId);
                PluggableComponentDO plugCompDO = pluggableComponent.getPluggableAppData(plugCompKey, sessionKey);
                PluggableComponentParameterDO[] paramDO = pluggableComponent.getProjectConfigParameterData(linkPlugCompKey, sessionKey);
                ConfigurationDO configuration = configurationHelperBean.getConfiguration();
                // Only the language part of this locale is used below; a French-Canadian locale,
                // for example, passes just "fr".
                Locale locale = RequestUtil.getLocale(request, configuration);
                response.setPrefixInXml(plugCompDO.getPrefixinxml());
                // The prefix is read per link using the link key's GUID, separately from the
                // plugin-level prefixInXml value set above.
                String prefix = pluggableComponent.getPrefixByLinkId(linkPlugCompKey.getGuid(), sessionKey);
                response.setPrefix(prefix);

                List<IntegratedAppConfigParams> configParams = new ArrayList<IntegratedAppConfigParams>();
                for (PluggableComponentParameterDO pluggableComponentParameterDO : paramDO) {
                    if (!SNIPPET.equals(pluggableComponentParameterDO.getParamType())) {
                        List<IntegratedAppConfigParamOptions> configParamOptions = new ArrayList<IntegratedAppConfigParamOptions>();
                        IntegratedAppConfigParams paramsList = new IntegratedAppConfigParams();
                        paramsList.setObjectKey(pluggableComponentParameterDO.getId());
                        paramsList.setTitleKey(pluggableComponentParameterDO.getTitle());
                        // Both the raw key (titleKey, helpKey) and its localized text are sent for
                        // the title and the description.
                        paramsList.setLabel(pluggableComponent.getLocalizedString(plugId, pluggableComponentParameterDO
                                    .getTitle(), locale.getLanguage(), sessionKey));
                        paramsList.setName(pluggableComponentParameterDO.getName());
                        paramsList.setHelpKey(pluggableComponentParameterDO.getDescription());
                        paramsList.setHelp(pluggableComponent.getLocalizedString(plugId, pluggableComponentParameterDO
                                    .getDescription(), locale.getLanguage(), sessionKey));
                        paramsList.setDefault(pluggableComponentParameterDO.getDefaultValue());
                        paramsList.setType(pluggableComponentParameterDO.getDisplayType());
                        paramsList.setValueType(pluggableComponentParameterDO.getValueType());
                        paramsList.setMaxLength(pluggableComponentParameterDO.getMaxLength());
                        paramsList.setEditable(pluggableComponentParameterDO.getEditable());
                        paramsList.setParamType(pluggableComponentParameterDO.getParamType());
                        for (PluggableComponentParameterValueDO pluggableComponentOptions : pluggableComponentParameterDO
                                .getOptions()) {
                            IntegratedAppConfigParamOptions options = new IntegratedAppConfigParamOptions();
                            options.setId(pluggableComponentOptions.getId());
                            options.setParamId(pluggableComponentOptions.getParamId());
                            // The option fields cross over: name is the localized form of the
                            // option's value, valueKey holds that raw value, and value holds the
                            // option's name.
                            options.setName(pluggableComponent.getLocalizedString(plugId, pluggableComponentOptions
                                        .getValue(), locale.getLanguage(), sessionKey));
                            options.setValueKey(pluggableComponentOptions.getValue());
                            options.setValue(pluggableComponentOptions.getName());
                            configParamOptions.add(options);
                        }
                        // For parameters without options, values stays unset rather than becoming
                        // an empty list.
                        if (!configParamOptions.isEmpty()) {
                            paramsList.setValues(configParamOptions);
                        }
                        paramsList.setPlugId(pluggableComponentParameterDO.getPlugId());
                        configParams.add(paramsList);
                    }
                }
                // The list keeps the order of paramDO, minus the skipped snippet entries.
                response.setIntegratedAppConfigParams(configParams);
                response.setName(applicationName);
                response.setResponseType(GetIntegratedAppConfigParamsReponseType.Success);
            } catch (SfSystemException e) {
                // If the failure came before the name lookup returned, applicationName is null and
                // the message shows "null" in its place.
                String message = applicationName
                        + " seems to be down. Please contact the administrator of " + applicationName
                        + " to restore the functionality.";
                response.setResponseType(GetIntegratedAppConfigParamsReponseType.ApplicationDown);
                response.setName(applicationName);
                logger.error(message, e);
            } catch (NoSuchObjectException e) {
                // Unlike the ApplicationDown case, no name is set here.
                response.setResponseType(GetIntegratedAppConfigParamsReponseType.NoSuchObject);
                logger.error("Exception occurred while getting IAF parameters ", e);
            }
        } else {
            response.setResponseType(GetIntegratedAppConfigParamsReponseType.PermissionDenied);
        }
        return response;
    }
}
