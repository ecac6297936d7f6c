/*
 * Enables an integrated (pluggable) application in a project for a project admin with a valid
 * license. It loads the application's configuration parameters and drops those of type "snippet".
 * It then overwrites the default value of each remaining parameter whose name appears in the
 * request's config map, and hands these parameters with the prefix to enablePluggableComponent. An
 * empty error result yields Success with the application's name and its link id; otherwise each
 * error becomes a client code keyed by the localized parameter title. Known service exceptions
 * become matching response types instead of propagating.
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
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppDisabledException;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Command used to add integrated applications.
 *
 */
@Dependent
public class AddIntegratedAppication implements Command<AddIntegratedApplicationRequest, AddIntegratedApplicationResponse> {

    /**
     * Reads, enables and localizes pluggable applications; the other injected beans serve only the
     * admin, license, project key and configuration lookups in execute.
     */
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
    
    /**
     * These are error keys that enablePluggableComponent may return as values in its error map;
     * execute compares them and turns each into a fixed client code such as "InvalidKey" or
     * "PrefixDuplicate".
     */
    private static String requiredKey = "error.required";

    private static String invalidKey = "error.invalid";
    
    private static String prefixExists = "errors.prefix.already.exists";
	private static String prefixExceedsLimit = "errors.prefix.exceeds.limit";
	private static String prefiContainsNonAlphaNumeric = "errors.prefix.must.contain.only.alphanumeric";
	private static String prefixMustNotContainComma = "errors.prefix.must.not.contain.comma";
	private static String prefixDuplicate = "errors.prefix.duplicate";
	
    /**
     * The entry point for executing the Command
     *
     * @param sessionKey
     *     credentials of the of the user making this request
     * @param currentUserData
     *     user data
     * @param requestParams
     *     the request parameters
     * @param session
     *     the current session
     *
     * @return AddIntegratedApplicationResponse object which contains AddIntegratedApplicationResponseType
     */
    @Override
    public AddIntegratedApplicationResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            AddIntegratedApplicationRequest requestParams, Session session) {

        // One response object is filled along whichever path is taken; without admin rights it
        // gets PermissionDenied.
        AddIntegratedApplicationResponse response = new AddIntegratedApplicationResponse();

        /* Checks if the current user is a project admin */
        if (projectAdmin.get(sessionKey, currentUserData,
                requestParams.getProjectPath())) {

            /*
             * Checks if the current user has a valid license to perform the operation
             */
            if (accessControlService.isLicenseValid(sessionKey)) {

                try {
                    // The string path from the request is resolved to a project key, whose guid
                    // scopes both the application lookup and the later link lookup.
                    ProjectPath projectPath = new ProjectPath(
                        requestParams.getProjectPath());
                    ProjectKey projectKey = coreService.getProjectKey(projectPath,
                        sessionKey);

                    PluggableComponentKey plugCompKey = new PluggableComponentKey(
                            requestParams.getPlugAppId());
                    /* Fetching PluggableComponentDO from PluggableComponentKey */
                    PluggableComponentDO plugCompDO = pluggableComponent
                            .getPluggableAppData(plugCompKey, projectKey.getGuid(),
                                sessionKey);

                    PluggableComponentParameterDO[] paramDO = plugCompDO
                            .getConfigParameters();
                    // Parameters of type "snippet" are left out of everything that follows: they
                    // are neither filled from the request nor passed to enablePluggableComponent.
                    List<PluggableComponentParameterDO> nonSnipDOList = new ArrayList<PluggableComponentParameterDO>();
                    String plugAppName = plugCompDO.getName();

                    /*
                     * Used to store the map of <String,String> which contains the
                     * configuration parameter names and values from the request
                     */
                    HashMap requestParamMap = (HashMap) requestParams.getConfigParams();

                    for (PluggableComponentParameterDO pluggableComponentParameterDO : paramDO) {
                        if (!"snippet"
                                .equals(pluggableComponentParameterDO.getParamType())) {
                            nonSnipDOList.add(pluggableComponentParameterDO);
                        }
                    }

                    // The array is sized exactly to the filtered list. Example: parameters url,
                    // token and header, where only header is a snippet, with request map {url: x},
                    // give a two-element array; below, url's default becomes x while token keeps
                    // its existing default.
                    PluggableComponentParameterDO[] nonSnipDOs = new PluggableComponentParameterDO[nonSnipDOList
                            .size()];
                    nonSnipDOs = nonSnipDOList.toArray(nonSnipDOs);

                    /* Iterates the non-snippet configuration parameters */
                    for (PluggableComponentParameterDO pluggableComponentParameterDO : nonSnipDOs) {
                        /* Fetching the name of the configuration parameter */
                        String name = pluggableComponentParameterDO.getName();
                        /*
                         * Checks if the above fetched parameter name is in the request
                         * parameter map (requestParamMap)
                         */
                        if (requestParamMap.containsKey(name)) {
                            /*
                             * Fetches the value corresponding the above parameter name
                             * from map (requestParamMap)
                             */
                            String value = (String) requestParamMap.get(name);
                            /* Sets the value to the corresponding config parameter */
                            pluggableComponentParameterDO.setDefaultValue(value);

                        }
                    }

                    /*
                     * Invoking enablePluggableComponent which enables the integrated
                     * application and returns the errors as NamedValues
                     */
                    NamedValues errMap = pluggableComponent.enablePluggableComponent(
                        projectKey, plugCompKey, nonSnipDOs, requestParams.getPrefix(),
                        sessionKey);

                    // An empty error result means the application was enabled; only then is the
                    // link id looked up, and it becomes the tool id of the Success response.
                    if (errMap.isEmpty()) {

                        /*
                         * Invoking the getLinkPluggableComponent method which holds the
                         * primary key of the tool added
                         */
                        String prplId = pluggableComponent
                                .getLinkPluggableComponent(projectKey.getGuid(),
                                    plugCompKey.getGuid(), sessionKey);

                        // The tool name comes from the application data fetched earlier, not from
                        // the request.
                        response.setResponseType(
                            AddIntegratedApplicationResponseType.Success);
                        /* Setting name of the integrated application */
                        response.setToolName(plugAppName);
                        /* setting id of the integrated application */
                        response.setToolID(prplId);

                    } else {

                        // This maps each failing parameter's localized title to a client error
                        // code; two errors whose titles localize to the same text keep only the
                        // later one.
                        HashMap<String, String> errorsMap = new HashMap<String, String>();

                        // The locale is derived from the current HTTP request together with the
                        // site configuration, and only its language code, for example "en", is
                        // used to localize parameter titles.
                        ConfigurationDO configuration = configurationHelperBean
                                .getConfiguration();
                        Locale locale = RequestUtil.getLocale(
                            session.getHttpServletRequest(), configuration);

                        response.setResponseType(AddIntegratedApplicationResponseType.Error);
                        /* Iterating the map containing errors */
                        for (Iterator iterator = errMap.entrySet().iterator(); iterator.hasNext();) {

                            // Each entry pairs a parameter title with an error key; the raw
                            // iterator's element is cast to a String pair.
                            Map.Entry<String,String> m = (Map.Entry<String, String>) iterator.next();
                            String paramTitle = m.getKey();
                            String errorKey = m.getValue();

                            // The localized title is looked up by the application id from the
                            // request, the parameter title and the language.
                            String localizedName = pluggableComponent
                                    .getLocalizedString(
                                        requestParams.getPlugAppId(), paramTitle,
                                        locale.getLanguage(), sessionKey);
                        
                            if(requiredKey.contains(errorKey)){
                            errorsMap.put(localizedName, "RequiredKey");
                            }else if(invalidKey.equals(errorKey)){ 
                             errorsMap.put(localizedName, "InvalidKey"); 
                            }else if(prefixExists.equals(errorKey)){
                            	errorsMap.put(localizedName, "PrefixExists");
                            }else if(prefiContainsNonAlphaNumeric.equals(errorKey)){
                            	errorsMap.put(localizedName, "PrefixContainsNonAlphaNumeric");
                            }else if(prefixExceedsLimit.equals(errorKey)){
                            	errorsMap.put(localizedName, "PrefixExceedsLimit");
                            }else if(prefixMustNotContainComma.equals(errorKey)){
                            	errorsMap.put(localizedName, "PrefixMustNotContainComma");
                            }else if(prefixDuplicate.equals(errorKey)){
                            	errorsMap.put(localizedName, "PrefixDuplicate");
                            }else{ 
                             errorsMap.put(localizedName, "NoTrailingMessage"); 
                            } 
                           
                        }

                        /* Adding all the errors to the errorsMap in the response */
                        response.setErrorMap(errorsMap);

                    }

                } catch (IntegratedAppDisabledException e) {
                    // Each service exception caught here becomes a response type instead of being
                    // thrown, and the response then carries no tool name, tool id or error map.
                    response.setResponseType(
                        AddIntegratedApplicationResponseType.applicationDisabled);
                } catch (NoSuchObjectException e) {
                    response.setResponseType(
                        AddIntegratedApplicationResponseType.NoSuchObject);
                } catch (RBACPermissionDeniedException e) {
                    response.setResponseType(
                        AddIntegratedApplicationResponseType.PermissionDenied);
                }
            }
        }

       else {
            // This is reached only when the project admin check fails.
            response.setResponseType(AddIntegratedApplicationResponseType.PermissionDenied);
        }

        return response;
    }

    /**
     * Declares the request class of this command, matching its Command type argument.
     */
    @Override
    public Class<AddIntegratedApplicationRequest> getInputClass() {
        return AddIntegratedApplicationRequest.class;
    }

}
