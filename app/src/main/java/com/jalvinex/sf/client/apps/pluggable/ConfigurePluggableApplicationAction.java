/*
 * Handles the form that enables a pluggable application on the current project. It needs a
 * logged-in user and a valid license, loads the component's data for the project and keeps only
 * the configuration parameters whose type is not "snippet". A "ConfigureAndAdd" submit just
 * redisplays the form with those parameters. Any other submit copies the request values into the
 * parameters and asks the service to enable the component. A non-empty error map from the service
 * becomes localized form errors and the form is shown again; otherwise a success session message
 * is added and the forward depends on the submit value.
 */
package com.jalvinex.sf.client.apps.pluggable;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppDisabledException;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterDO;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;

/**
 * Enables the pluggable applications on projects
 * 
 */
public class ConfigurePluggableApplicationAction extends AbstractAction {
	
	/**
	 * Message keys the service may return as values in its error map; each is matched in the error
	 * loop below to decide the message arguments.
	 */
	private static String smRequiredKey="error.required";
	private static String smInvalidKey="error.invalid";
	private static String smNoTrailingMessage = "error.notrailingmessage";
	
	private static String smPrefixExists="errors.prefix.already.exists";
	private static String smPrefixExceedsLimit="errors.prefix.exceeds.limit";
	private static String smPrefixContainsNonAlphaNumeric="errors.prefix.must.contain.only.alphanumeric";	
	private static String smPrefixMustNotContainComma="errors.prefix.must.not.contain.comma";
	private static String smPrefixDuplicate="errors.prefix.duplicate";
	
	/**
	 * DynaActionForm property names holding the component id and the chosen prefix.
	 */
	private static final String INTEGRATED_APPLICATION_ID = "PlugAppId";
	private static final String INTEGRATED_APPLICATION_PREFIX =
			"PlugAppPrefix";
	
	/**
	 * Passed only as the argument of the exceeds-limit message; the prefix length is not checked
	 * here.
	 */
	private static final int PREFIX_LENGTH = 6;

    public ActionForward protectedExecute(
            ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
            throws NoSuchObjectException,
            RBACPermissionDeniedException {
        requireUserLoggedIn();
        if ( !AccessControl.isLicenseValid( getSessionKey() ) ) {
            throw new RBACPermissionDeniedException();
        }
        PluggableService pluggableComponent = ServiceUtil.getPluggableService();
        UserSessionKey sessionKey = getSessionKey();

        String plugAppId =
                (String)((DynaActionForm)actionForm).get(INTEGRATED_APPLICATION_ID);
        String plugAppPrefix =
                (String)((DynaActionForm)actionForm).get(INTEGRATED_APPLICATION_PREFIX);
        PluggableComponentKey plugCompKey = new PluggableComponentKey(plugAppId);
        PluggableComponentDO plugCompDO =
                pluggableComponent.getPluggableAppData(plugCompKey,
                    getProjectKey().getGuid(), new UserSessionKey [] {sessionKey});
        String plugAppName = plugCompDO.getName();
        PluggableComponentParameterDO[] paramDO =
                plugCompDO.getConfigParameters();
        List nonSnipDOList = new ArrayList();
        for( int i=0; i < paramDO.length;i++ ) {
        	PluggableComponentParameterDO pluggableComponentParameterDO = paramDO[i];
          if( !"snippet".equals( pluggableComponentParameterDO.getParamType() ) ) {
            nonSnipDOList.add(pluggableComponentParameterDO);
          }
        }	
        PluggableComponentParameterDO [] nonSnipDOs =  new PluggableComponentParameterDO[nonSnipDOList.size()];
        nonSnipDOs = (PluggableComponentParameterDO[]) nonSnipDOList.toArray(nonSnipDOs);
        // When the component does not define its prefix in XML, its fixed prefix is exposed to the
        // page as uniquePlugApp.
        if(plugCompDO.getPrefixinxml().equals("false")) { 
          request.setAttribute("uniquePlugApp", plugCompDO.getPrefix());
        }
        // Returns before any request values are read or the service is called, so nothing is
        // enabled on this submit.
        if (getSubmittedValue().equals("ConfigureAndAdd")) {
            request.setAttribute("PlugAppId", plugAppId);
            request.setAttribute("PlugAppName", plugAppName);
            request.setAttribute("PlugCompParamDO",nonSnipDOs);
            return findInputForward(actionMapping);
        }
        HashMap requestParamMap = (HashMap)request.getParameterMap();
        // Each parameter is read from the request key "param_" plus its name, so a parameter named
        // url comes from param_url. An unchecked checkbox is absent from the request and becomes
        // "unchecked", and a present checkbox becomes "checked" whatever its value. Other types
        // take the first submitted value, and an absent non-checkbox keeps its existing default.
        for( int i=0; i < nonSnipDOs.length;i++ ) {
            String name = "param_" + nonSnipDOs[i].getName();
            if( nonSnipDOs[i].getDisplayType().equalsIgnoreCase("CHECKBOX") && !requestParamMap.containsKey( name ) ) {
              //checkbox that isn't checked
              nonSnipDOs[i].setDefaultValue("unchecked");
            }
            if( requestParamMap.containsKey( name ) ){
                String [] params = (String[])requestParamMap.get(name);
                String value = params[0];
                if( nonSnipDOs[i].getDisplayType().equalsIgnoreCase("CHECKBOX") ) {
                  //set default checked value
                  nonSnipDOs[i].setDefaultValue("checked");
                } else {
                  nonSnipDOs[i].setDefaultValue(value);
                }
            }
        }
        NamedValues errMap;
        ActionErrors errors = new ActionErrors();
        try {
	        // The service returns a map from parameter title to error key. A disabled integrated
	        // application is rethrown as a system error rather than shown as a form error.
	        errMap = pluggableComponent.enablePluggableComponent
	        (getProjectKey(), 
	        plugCompKey ,
	        nonSnipDOs,
	        plugAppPrefix,
	        new UserSessionKey[] {sessionKey});
        } catch (IntegratedAppDisabledException e) {
          throw new SfSystemException(e);
        }
        // Added under the prefix property, ahead of the errors built from the service's map.
        if (plugAppPrefix.contains(",")) {
			errors.add(INTEGRATED_APPLICATION_PREFIX,
					new ActionMessage(smPrefixMustNotContainComma));
		}
        // The submitted id, name, parameters and prefix are put back on the request so the form
        // redisplays the user's input next to the errors.
        if (!errMap.isEmpty()) {
			request.setAttribute("PlugAppId", plugAppId);
			request.setAttribute("PlugAppName", plugAppName);
			request.setAttribute("PlugCompParamDO", nonSnipDOs);
			request.setAttribute("PlugAppPrefix", plugAppPrefix);
			Locale userLocale = request.getLocale();

			Iterator it = errMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> m = (Map.Entry<String, String>) it.next();
				String paramTitle = m.getKey();
				String errorKey = m.getValue();
				// The parameter title is localized for the language of the request locale and used
				// as the message argument where one is needed.
				String localizedName = pluggableComponent.getLocalizedString(
				  plugAppId, paramTitle,
				  userLocale.getLanguage(),
				  new UserSessionKey[] {sessionKey});
          // "Required" and "invalid" errors take the localized name. Prefix-exists,
          // non-alphanumeric and comma errors take no argument, exceeds-limit takes PREFIX_LENGTH,
          // and duplicate takes the raw title. Any unknown key falls back to the
          // no-trailing-message text with the localized name.
          if (smRequiredKey.equals(errorKey)) {
            errors.add(paramTitle, new ActionMessage(smRequiredKey, localizedName));
          } else if (smInvalidKey.equals(errorKey)) {
            errors.add(paramTitle, new ActionMessage(smInvalidKey, localizedName));
          } else if (smPrefixExists.equals(errorKey)
              || smPrefixContainsNonAlphaNumeric.equals(errorKey) ) {
            errors.add(paramTitle, new ActionMessage(errorKey));
          } else if (smPrefixExceedsLimit.equals(errorKey)) {
            errors.add(paramTitle, new ActionMessage(errorKey, PREFIX_LENGTH));
          } else if (smPrefixMustNotContainComma.equals(errorKey)) {
            errors.add(paramTitle, new ActionMessage(errorKey));
          } else if (smPrefixDuplicate.equals(errorKey)) {
            errors.add(paramTitle, new ActionMessage(errorKey, paramTitle));
          } else {
            errors.add(paramTitle, new ActionMessage(smNoTrailingMessage
            		,localizedName));
          }
        }

			saveErrors(request, errors);
			// The titles of the failing parameters are exposed so the page can mark those fields.
			request.setAttribute("errMap", errMap.keySet().toArray());
			return findInputForward(actionMapping);
		}
        SessionMessages.addSessionMessage(request, "pluggable",
                "configure_pluggable_component.message.add.success",
                plugAppName);
        // Any submit value other than "Save" continues to the save-and-add-more forward.
        if (getSubmittedValue().equals("Save")) {
          return findForward(actionMapping, "save");
        } else {
          return findForward(actionMapping, "saveAndAddMore");
        }
    }
}
