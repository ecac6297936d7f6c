/*
 * Converts integrated-application definitions between three shapes: the parsed application and
 * deployment properties, the PluggableComponentDO transfer object, and stored
 * IntegratedApplication records read through the pluggable service. Building a DO from properties
 * happens purely in memory. Building one from a stored record makes a separate service lookup for
 * parameters, options, permissions, snippets, bundles and category, and also calls the application
 * itself through IntegratedAppServiceHelper to get current parameter defaults. The reverse methods
 * rebuild application and deployment properties from a DO. Lookup failures are rethrown as
 * NoSuchObjectException, and failures to reach the application are rethrown as SfSystemException.
 */
package com.jalvinex.sf.server.apps.pluggable;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.model.IAConfigParam;
import com.galroto.ctf.pluggable.model.IAConfigParamOption;
import com.galroto.ctf.pluggable.model.IAConfigSnippet;
import com.galroto.ctf.pluggable.model.IAMessageResource;
import com.galroto.ctf.pluggable.model.IAPermission;
import com.galroto.ctf.pluggable.model.IntegratedAppCategory;
import com.galroto.ctf.pluggable.model.IntegratedApplication;
import com.galroto.teamforge.ia.IntegratedAppFault;
import com.jalvinex.sf.server.apps.pluggable.IntegratedAppApplicationProperties.Bundle;
import com.jalvinex.sf.server.apps.pluggable.IntegratedAppApplicationProperties.PageComponent;
import com.jalvinex.sf.server.apps.pluggable.IntegratedAppApplicationProperties.PageComponent.PageComponentDetails;
import com.jalvinex.sf.server.apps.pluggable.IntegratedAppApplicationProperties.Param;
import com.jalvinex.sf.server.apps.pluggable.IntegratedAppApplicationProperties.Param.Option;
import com.jalvinex.sf.server.apps.pluggable.IntegratedAppApplicationProperties.Permission;
import com.jalvinex.sf.server.apps.pluggable.IntegratedAppApplicationProperties.Snippet;
import com.jalvinex.sf.server.common.pluggable.IntegratedAppConfigParamDO;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppResourceBundleDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterValueDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentSnippetDO;
import com.jalvinex.sf.server.services.pluggable.PluggablePermissionDO;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.PluggableComponentParameterKey;
import com.jalvinex.sf.server.types.PluggableComponentParameterValueKey;
import com.jalvinex.sf.server.types.PluggableComponentSnippetKey;
import com.jalvinex.sf.server.types.PluggablePermissionKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * All members are static and the class holds no state apart from the logger, so the methods can be
 * called in any order.
 */
public class IntegratedApplicationDataUtil {
	
	/**
	 * Used only when the remote application cannot be reached while fetching project parameter
	 * defaults.
	 */
	private static final Logger smLogger = Logger
	.getLogger(IntegratedApplicationDataUtil.class);

	/**
	 * Convert the properties to PluggableComponentDO.
	 * @param applicationProperties
	 * @param deploymentProperties
	 * @return
	 */
	public static PluggableComponentDO getPluggableComponentDO(
			IntegratedAppApplicationProperties applicationProperties,
			IntegratedAppDeploymentProperties deploymentProperties) {
		// Built entirely from the two property objects with no service calls, so no id, icon key
		// or enabled flag is set on this DO.
		PluggableComponentDO pluggableComponentDO = new PluggableComponentDO();
		pluggableComponentDO.setName(applicationProperties.getName());
		pluggableComponentDO.setPrefix(applicationProperties.getPrefix());
		pluggableComponentDO.setDescription(applicationProperties
				.getDescription());
		// Both flags are lowercased so that "TRUE" and "True" are stored as "true"; the getters
		// must return non-null or toLowerCase throws NullPointerException.
		pluggableComponentDO.setPrefixinxml(applicationProperties
				.getRequireprefixproject().toLowerCase());
		pluggableComponentDO.setIsScmRequired(applicationProperties
				.getRequirescmintegration().toLowerCase());
		pluggableComponentDO.setIdPattern(applicationProperties.getIdPattern());
		pluggableComponentDO.setBaseurl(deploymentProperties.getBaseurl());
		pluggableComponentDO.setGourl(deploymentProperties.getGourl());
		pluggableComponentDO.setEndpoint(deploymentProperties.getEndpoint());
		// Service type is optional: when present it is uppercased, so "soap" becomes "SOAP"; when
		// absent, setServiceType is not called.
		if (deploymentProperties.getServicetype() != null) {
		pluggableComponentDO.setServiceType(deploymentProperties
				.getServicetype().toUpperCase());
		}
		// A category that StringUtil.isEmpty reports as empty falls back to "generic"; any other
		// value is copied unchanged.
		if (StringUtil.isEmpty(deploymentProperties.getCategory())){
			pluggableComponentDO.setCategory("generic");
		}else{
			pluggableComponentDO.setCategory(deploymentProperties.getCategory());
		}
		// Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" give
		// false, just as an empty value does.
		if (StringUtil.isEmpty(deploymentProperties.getIsBaseApp())){
			pluggableComponentDO.setIsBaseApp(false);
		}else{
			pluggableComponentDO.setIsBaseApp(Boolean.valueOf(deploymentProperties.getIsBaseApp()));
		}
		if (StringUtil.isEmpty(applicationProperties.getIsSearchSupported())){
			pluggableComponentDO.setIsSearchSupported(false);
		}else{
			pluggableComponentDO.setIsSearchSupported(Boolean.valueOf(applicationProperties.getIsSearchSupported()));
		}
		pluggableComponentDO.setAdminurl(deploymentProperties.getAdminurl());
		PageComponent pageComponent = applicationProperties.getPageComponent();
		// getPageComponent must be non-null, because its flag and details are read
		// unconditionally.
		pluggableComponentDO.setIsPageComponentRequired(pageComponent
				.getRequirePageComponent());
		PageComponentDetails pageComponentDetails = pageComponent
		.getPageComponentDetails();
		// The details are copied only when the flag equals "true" exactly (case-sensitive, unlike
		// the Boolean.valueOf checks above) and details exist. For example, "TRUE" or missing
		// details clear all four fields to null.
		if (pageComponent.getRequirePageComponent().equals("true")
				&& pageComponentDetails != null) {
			pluggableComponentDO.setPceInputType(pageComponentDetails
					.getInputtype());
			pluggableComponentDO.setPceResultFormat(pageComponentDetails
					.getResultformat());
			pluggableComponentDO.setPceDescription(pageComponentDetails
					.getDescription());
			pluggableComponentDO.setPceTitle(pageComponentDetails.getTitle());
		} else {
			pluggableComponentDO.setPceInputType(null);
			pluggableComponentDO.setPceResultFormat(null);
			pluggableComponentDO.setPceDescription(null);
			pluggableComponentDO.setPceTitle(null);
		}
		// Project parameters and global parameters go through the same helper, each yielding an
		// array the same length as its list.
		List<Param> params = applicationProperties.getConfigParams();
		pluggableComponentDO
				.setConfigParameters(getPluggableComponentParamtersDOs(params));
		List<Param> globalConfigParams = applicationProperties
				.getGlobalConfigParams();
		pluggableComponentDO
				.setGlobalConfigParameters(getPluggableComponentParamtersDOs(globalConfigParams));
		// One cursor is reused to fill the permission, snippet and bundle arrays in turn, and it
		// is reset to 0 before each.
		int index = 0;
        List<Permission> permList = applicationProperties.getPermissions();
		// Each array is sized from its list, so the cursor fills every slot exactly once and no
		// slot stays null.
		PluggablePermissionDO[] permArray = new PluggablePermissionDO[permList
				.size()];
		for (Permission p : permList) {
			PluggablePermissionDO permissionDO = new PluggablePermissionDO();
			permissionDO.setPermission(p.getName());
            // getToolAdmin must be non-null for toLowerCase; the lowercased text is stored as the
            // admin-tool flag.
            permissionDO.setIsAdminTool(p.getToolAdmin().toLowerCase());
            permissionDO.setDapMappedTo(p.getDapMappedTo());
			permArray[index++] = permissionDO;
		}
		pluggableComponentDO.setPermissions(permArray);
		List<Snippet> snippets = applicationProperties.getSnippets();
		index = 0;
		PluggableComponentSnippetDO[] snippetDOs = new PluggableComponentSnippetDO[snippets
				.size()];
		// Each snippet gets its own parameter array, converted by the same helper as the
		// component's parameters.
		for (Snippet thisSnip : snippets) {
			snippetDOs[index] = new PluggableComponentSnippetDO();
			snippetDOs[index].setAppName(thisSnip.getAppname());
			snippetDOs[index].setAction(thisSnip.getAction());
			List<Param> snippetParams = thisSnip.getConfigParams();
			snippetDOs[index]
					.setConfigParams(getPluggableComponentParamtersDOs(snippetParams));
			index++;
		}
		pluggableComponentDO.setSnippetParameters(snippetDOs);
		index = 0;
		List<Bundle> bundles = applicationProperties.getBundles();
		IntegratedAppResourceBundleDO[] bundleDO = new IntegratedAppResourceBundleDO[bundles
				.size()];
		for (Bundle b : bundles) {
			IntegratedAppResourceBundleDO bundle = new IntegratedAppResourceBundleDO();
			bundle.setLocale(b.getLocale());
			// A fresh map is built for each bundle, so two bundles with the same locale stay
			// separate entries in the array.
			HashMap<String, String> keyValueMap = new HashMap<String, String>();
			for (String key : b.getKeys()) {
				keyValueMap.put(key, b.getValue(key));
			}
			bundle.setResources(keyValueMap);
			bundleDO[index++] = bundle;
		}
		pluggableComponentDO.setResourceBundles(bundleDO);
        pluggableComponentDO.setLicense(applicationProperties.getLicense());
		return pluggableComponentDO;
	}

	/**
	 * Converts each Param into a new DO at the same position. Options are attached only when the
	 * list is non-empty; for a parameter without options, setOptions is never called.
	 */
	private static PluggableComponentParameterDO[] getPluggableComponentParamtersDOs(
			List<Param> params) {
		PluggableComponentParameterDO[] paramDO = new PluggableComponentParameterDO[params
				.size()];
		int index = 0;
		for (Param param : params) {
			paramDO[index] = new PluggableComponentParameterDO();
			paramDO[index].setTitle(param.getTitle());
			paramDO[index].setName(param.getName());
			paramDO[index].setDescription(param.getDescription());
			paramDO[index].setDefaultValue(param.getDefaultvalue());
			paramDO[index].setDisplayType(param.getDisplaytype());
			paramDO[index].setEditable(param.getEditable());
			// Max length is copied only for display type TEXT, in any letter case; getDisplaytype
			// must be non-null.
			if (param.getDisplaytype().equalsIgnoreCase("TEXT"))
				paramDO[index].setMaxLength(param.getMaxlength());
			paramDO[index].setValueType(param.getValuetype());
			paramDO[index].setParamType(param.getParamType());
			List<Option> options = param.getOptions();
			// getOptions must return a list, even if empty, because isEmpty is called on it
			// directly.
			if (!options.isEmpty()) {
				PluggableComponentParameterValueDO[] paramValueDO = new PluggableComponentParameterValueDO[options
						.size()];
				int i = 0;
				for (Option o : options) {
					PluggableComponentParameterValueDO valueDO = new PluggableComponentParameterValueDO();
					valueDO.setName(o.getName());
					valueDO.setValue(o.getValue());
					paramValueDO[i++] = valueDO;
				}
				paramDO[index].setOptions(paramValueDO);
			}
			index++;
		}
		return paramDO;
	}

	/**
	 * Populate the data from IntegratedApplication object and populate
	 * attributes in PluggableComponentDO.
	 * 
	 * @param componentLocal
	 * @return
	 * @throws NoSuchObjectException
	 */
	public static PluggableComponentDO getPluggableComponentDO(
			IntegratedApplication componentLocal) throws NoSuchObjectException {
		// Passes a null project id, which getPluggableComponentParameterData forwards unchanged to
		// the remote configuration call.
		return getPluggableComponentDO(componentLocal, null);
	}
	public static PluggableComponentDO getPluggableComponentDO(
			IntegratedApplication componentLocal, String projectId) throws NoSuchObjectException {
		// Each nested part is fetched by its own service call, and there is also one call to the
		// application for parameter defaults. Any failure propagates as an exception, so a partly
		// filled DO is never returned.
		PluggableComponentDO pluggableComponentDO = new PluggableComponentDO();
		// The key wraps the record id, and the permission, snippet and bundle lookups below use
		// its guid.
		PluggableComponentKey key = new PluggableComponentKey(componentLocal
				.getId());
		pluggableComponentDO.setId(key);
		pluggableComponentDO.setName(componentLocal.getName());
		pluggableComponentDO.setBaseurl(componentLocal.getBaseurl());
        pluggableComponentDO.setIconKey(getIconKey(componentLocal));
		pluggableComponentDO.setPrefix(componentLocal.getPrefix());
		pluggableComponentDO.setGourl(componentLocal.getGoUrl());
		pluggableComponentDO.setDescription(componentLocal.getDescription());
		// Project parameters take their defaults from the running application wherever names
		// match, not only from the stored values.
		pluggableComponentDO.setConfigParameters(getPluggableComponentParameterData(componentLocal, projectId));
		pluggableComponentDO.setGlobalConfigParameters(
				getGlobalConfigurationParameters(componentLocal));
		pluggableComponentDO.setEndpoint(componentLocal.getEndPoint());
		pluggableComponentDO
				.setPrefixinxml(componentLocal.getPrefixInXml());
		pluggableComponentDO
				.setIsScmRequired(componentLocal.getIsScmRequired());
		pluggableComponentDO.setAdminurl(componentLocal.getAdminUrl());
		pluggableComponentDO.setIsPageComponentRequired(componentLocal
				.getIsPageComponentRequired());
		pluggableComponentDO.setPceInputType(componentLocal
				.getPceInputType());
		pluggableComponentDO.setPceResultFormat(componentLocal
				.getPceResultFormat());
		pluggableComponentDO.setPceDescription(componentLocal
				.getPceDescription());
		pluggableComponentDO.setPceTitle(componentLocal.getPceTitle());
		pluggableComponentDO.setEnabled(componentLocal.getEnabled());
		pluggableComponentDO.setPermissions(getIntegratedAppPermissions(key));
		pluggableComponentDO.setIdPattern(componentLocal.getIdPattern());
		pluggableComponentDO.setServiceType(componentLocal.getServiceType());
		pluggableComponentDO.setSnippetParameters(getPluggableComponentSnippetDO(key));
		pluggableComponentDO.setResourceBundles(getIntegratedAppResourceBundleDO(key));
		pluggableComponentDO.setIsBaseApp(componentLocal.getIsBaseApp());
		// The record holds a category id; it is resolved through getCategoryLocalById, and that
		// record's getCategory value is what the DO stores.
		pluggableComponentDO.setCategory(getCategoryLocalById(
				componentLocal.getCategory()).getCategory());
	    pluggableComponentDO.setIsSearchSupported(componentLocal.getIsSearchSupported());
        pluggableComponentDO.setLicense(componentLocal.getLicense());
		return pluggableComponentDO;
	}

	private static IntegratedAppResourceBundleDO[] getIntegratedAppResourceBundleDO(
			PluggableComponentKey plugComponentKey) throws NoSuchObjectException {
		// Every service call in this file passes an empty UserSessionKey array.
		Collection<IAMessageResource> messageResources ;
		// A lookup failure is rethrown with only the guid; the caught exception is not attached as
		// its cause.
		try {
			messageResources = ServiceUtil.getPluggableService()
			.findMessageResourceStringsByIntegratedApplication(
					plugComponentKey.getGuid(), new UserSessionKey[] {});
		}catch(Exception e){
			throw new NoSuchObjectException(plugComponentKey.getGuid());
		}
		// The flat message rows are grouped into one bundle per locale by the shared grouping
		// method.
		return getIntegratedAppResourceBundleDOs(messageResources);
	}

	private static PluggableComponentSnippetDO[] getPluggableComponentSnippetDO(
			PluggableComponentKey key) throws NoSuchObjectException {
		Collection<IAConfigSnippet> snippets = null;
		try {
			// The whole body sits inside one try, so a failure in any option lookup made by
			// getPluggableComponentParameterDO also surfaces here as NoSuchObjectException with
			// the component guid.
			snippets = ServiceUtil.getPluggableService().findPluggableComponentSnippets(key.getGuid(), new UserSessionKey[]{});
			PluggableComponentSnippetDO[] componentSnippetDOs = new PluggableComponentSnippetDO[snippets.size()];
			int snippetIndex = 0;
			// The snippet parameters are stored under the component; each snippet row names its own.
			Collection<IAConfigParam> plugCompParamLocal = ServiceUtil.getPluggableService().findSnippetConfigParameters(key.getGuid(), new UserSessionKey[]{});
			for (IAConfigSnippet snippetLocal : snippets) {
				PluggableComponentSnippetDO plugSnippetDO = new PluggableComponentSnippetDO();
				plugSnippetDO.setId(new PluggableComponentSnippetKey(snippetLocal.getId()));
				plugSnippetDO.setAppName(snippetLocal.getAppName());
				plugSnippetDO.setAction(snippetLocal.getAction());
				List<PluggableComponentParameterDO> componentParameterDOs = new ArrayList<PluggableComponentParameterDO>();
				// Matching compares each parameter id with the snippet's parameter id. For
				// example, a snippet that names parameter X gets every fetched parameter with id
				// X, and gets an empty array if none matches.
				for(IAConfigParam paramlocal : plugCompParamLocal){
					if (paramlocal.getId().equals(snippetLocal.getPluggableComponentParameterId())) {
						componentParameterDOs.add(getPluggableComponentParameterDO(paramlocal));
					}
				}
				plugSnippetDO.setConfigParams(componentParameterDOs.toArray(new PluggableComponentParameterDO[componentParameterDOs.size()]));
				componentSnippetDOs[snippetIndex++] = plugSnippetDO;
			}
			return componentSnippetDOs;
		} catch (Exception e) {
			throw new NoSuchObjectException(key.getGuid(),e);
		}
		
	}

	/**
	 * Each stored permission is converted by getPluggablePermissionDO; on any failure the partial
	 * list is discarded and NoSuchObjectException carries the guid.
	 */
	private static PluggablePermissionDO[] getIntegratedAppPermissions(
			PluggableComponentKey plugCompKey) throws NoSuchObjectException {
		List<PluggablePermissionDO> permList = new ArrayList<PluggablePermissionDO>();
		try {
			Collection<IAPermission> permissions = ServiceUtil
					.getPluggableService().findAllPermissions(
							plugCompKey.getGuid(), new UserSessionKey[] {});
			for (IAPermission local : permissions) {
				permList.add(getPluggablePermissionDO(local));
			}

		} catch (Exception e) {
			throw new NoSuchObjectException(plugCompKey.getGuid());
		}
		return permList.toArray(new PluggablePermissionDO[permList.size()]);
	}

	/**
	 * Get Non-Project specific parameters.
	 * 
	 * @param pluggableComponentLocal
	 * @return
	 * @throws NoSuchObjectException
	 */

	public static PluggableComponentParameterDO[] getGlobalConfigurationParameters(
			IntegratedApplication pluggableComponentLocal)
			throws NoSuchObjectException {
		// Only the lookup of the parameter list is wrapped here; an option lookup failure inside
		// the conversion surfaces with that parameter's id instead.
		Collection<IAConfigParam> plugCompParamLocals;
		List<PluggableComponentParameterDO> paramDOList = new ArrayList<PluggableComponentParameterDO>();
		try {
			plugCompParamLocals = ServiceUtil.getPluggableService()
					.findGlobalConfigParameters(
							pluggableComponentLocal.getId(),
							new UserSessionKey[] {});
		} catch (Exception e) {
			throw new NoSuchObjectException(pluggableComponentLocal.getId(), e);
		}
		for (IAConfigParam paramLocal : plugCompParamLocals) {
			paramDOList.add(getPluggableComponentParameterDO(paramLocal));
		}
		return paramDOList
				.toArray(new PluggableComponentParameterDO[paramDOList.size()]);

	}

	/** Get non-snippet parameters, with default values supplied by the
	 * application for the given project.
	 * @param pluggableComponentLocal
	 * @param projectId
	 * @return
	 * @throws NoSuchObjectException
	 */
	public static PluggableComponentParameterDO[] getPluggableComponentParameterData(
			IntegratedApplication pluggableComponentLocal, String projectId) throws NoSuchObjectException {
		// Stored non-snippet parameters form the result, and the remote call only overrides their
		// default values.
		Collection<IAConfigParam> plugCompParamLocals;
		try {
			plugCompParamLocals = ServiceUtil.getPluggableService()
					.findNonSnippetConfigParameters(
							pluggableComponentLocal.getId(),
							new UserSessionKey[] {});
		} catch (Exception e) {
			throw new NoSuchObjectException(pluggableComponentLocal.getId(), e);
		}
		// The helper is built from the stored record and asks the application itself for its
		// parameters for the given project, which may be null.
		IntegratedAppServiceHelper serviceHelper = 
				new IntegratedAppServiceHelper(pluggableComponentLocal);
		IntegratedAppConfigParamDO[] iaConfigParamDO;
		try {
			iaConfigParamDO = serviceHelper
					.callGetConfigurationParameters(projectId);
		} catch (RemoteException e) {
			String message = pluggableComponentLocal.getName()
					+ " seems to be down. Please contact the administrator of "
					+ pluggableComponentLocal.getName()
					+ " to restore the functionality.\n";
			smLogger.error(message,e);
			throw new SfSystemException(message,e);
		} catch (IntegratedAppFault e) {
			String message = pluggableComponentLocal.getName()
				+ " seems to be down. Please contact the administrator of "
				+ pluggableComponentLocal.getName()
				+ " to restore the functionality.\n";
			smLogger.error(message,e);
			throw new SfSystemException(message,e);
		}
		// One slot is filled per stored parameter, in the collection's order.
		PluggableComponentParameterDO[] componentParameterDOs = new PluggableComponentParameterDO[plugCompParamLocals
				.size()];
		int i = 0;
		for (IAConfigParam paramlocal : plugCompParamLocals) {
			PluggableComponentParameterDO paramDO = getPluggableComponentParameterDO(paramlocal);
			// Names must match exactly, and the first match wins because of the break. Remote
			// parameters with no stored counterpart are ignored, and stored ones without a match
			// keep their stored default.
			for (IntegratedAppConfigParamDO iaConfig : iaConfigParamDO) {
				if (paramDO.getName().equals(iaConfig.getName())) {
					paramDO.setDefaultValue(iaConfig.getDefaultValue());
					break;
				}
			}
			componentParameterDOs[i++] = paramDO;
		}
		return componentParameterDOs;
	}

	/**
	 * Returns PluggableComponentParameterDO built using the attributes in
	 * IAConfigParam object.
	 * 
	 * @param paramlocal
	 * @return
	 * @throws NoSuchObjectException
	 */
	public static PluggableComponentParameterDO getPluggableComponentParameterDO(
			IAConfigParam paramlocal) throws NoSuchObjectException {
		// Raw collection; each element is cast to IAConfigParamOption below.
		Collection plugCompParaValuesLocal;
		try {
			// Options are fetched before the DO is built, so a failed lookup gives
			// NoSuchObjectException with the parameter id and no DO.
			plugCompParaValuesLocal = ServiceUtil
					.getPluggableService()
					.findPluggableComponentParameterValues(
							paramlocal.getId(), new UserSessionKey[] {});
		} catch (Exception e) {
			throw new NoSuchObjectException(paramlocal.getId(), e);
		}
		PluggableComponentParameterDO paramDO = new PluggableComponentParameterDO();
		paramDO.setId(new PluggableComponentParameterKey(paramlocal.getId()));
		paramDO.setTitle(paramlocal.getTitle());
		paramDO.setName(paramlocal.getName());
		paramDO.setDescription(paramlocal.getDescription());
		paramDO.setDefaultValue(paramlocal.getDefaultValue());
		paramDO.setDisplayType(paramlocal.getDisplayType());
		paramDO.setValueType(paramlocal.getValueType());
		paramDO.setMaxLength(paramlocal.getMaxLength());
		paramDO.setEditable(paramlocal.getEditable());
		paramDO.setPlugId(paramlocal.getPluggableComponent());

		// Options are always set here, as an empty array when the parameter has none, unlike the
		// properties-side helper that skips setOptions in that case.
		PluggableComponentParameterValueDO[] options = new PluggableComponentParameterValueDO[plugCompParaValuesLocal
				.size()];
		int i = 0;
		Iterator valueItr = plugCompParaValuesLocal.iterator();
		while (valueItr.hasNext()) {
			IAConfigParamOption valueLocal = (IAConfigParamOption) valueItr
					.next();
			PluggableComponentParameterValueDO localOption = new PluggableComponentParameterValueDO();
			localOption.setName(valueLocal.getName());
			localOption.setValue(valueLocal.getValue());
			localOption.setId(new PluggableComponentParameterValueKey(
					valueLocal.getId()));
			options[i++] = localOption;
		}
		paramDO.setOptions(options);
		return paramDO;
	}

	/**
	 * Creates IntegratedAppApplicationProperties object from
	 * pluggableComponentDO
	 * 
	 * @param pluggableComponentDO
	 * @return
	 */
	public static IntegratedAppApplicationProperties getApplicationProperties(
			PluggableComponentDO pluggableComponentDO) {
		// Reverse of the properties-to-DO conversion. Nested types are created with
		// applicationProperties.new, so every part belongs to this properties instance. Flag
		// strings are copied without any case change.
		IntegratedAppApplicationProperties applicationProperties = new IntegratedAppApplicationProperties();
		applicationProperties.setDescription(pluggableComponentDO
				.getDescription());
		applicationProperties.setIdPattern(pluggableComponentDO.getIdPattern());
		applicationProperties.setName(pluggableComponentDO.getName());
		PageComponent pageComponent = applicationProperties.new PageComponent();
		// Page component details are always built and attached, even when the page component is
		// not required, so null fields from the DO pass through as nulls.
		PageComponentDetails pageCompDetails = pageComponent.new PageComponentDetails();
		pageCompDetails.setDescription(pluggableComponentDO
				.getPceDescription());
		pageCompDetails.setInputtype(pluggableComponentDO
				.getPceInputType());
		pageCompDetails.setResultformat(pluggableComponentDO
				.getPceResultFormat());
		pageCompDetails.setTitle(pluggableComponentDO
				.getPceTitle());
		pageComponent.setPageComponentDetails(pageCompDetails);
		pageComponent.setRequirePageComponent(pluggableComponentDO
				.getIsPageComponentRequired());
		applicationProperties.setPageComponent(pageComponent);
		applicationProperties.setPrefix(pluggableComponentDO.getPrefix());
		applicationProperties.setRequireprefixproject(pluggableComponentDO
				.getPrefixinxml());
		applicationProperties.setRequirescmintegration(pluggableComponentDO
				.getIsScmRequired());
        // String.valueOf turns the DO's search flag into text, for example true becomes "true",
        // which Boolean.valueOf reads back in the forward conversion.
        applicationProperties.setIsSearchSupported(String.valueOf(pluggableComponentDO.getIsSearchSupported()));
        IntegratedAppResourceBundleDO[] bundleDOs = pluggableComponentDO
				.getResourceBundles();
		// The bundle, permission and snippet arrays from the DO must be non-null, since each is
		// iterated directly.
		for (IntegratedAppResourceBundleDO bundleDO : bundleDOs) {
			Bundle bundle = applicationProperties.new Bundle();
			bundle.setLocale(bundleDO.getLocale());
			Map<String, String> resources = bundleDO.getResources();
			for (Entry<String, String> entry : resources.entrySet()) {
				bundle.addResource(entry.getKey(), entry.getValue());
			}
			applicationProperties.getBundles().add(bundle);
		}
		// Results are appended to the lists held by the properties object, so both project and
		// global parameters land in lists that start empty on a new instance.
		applicationProperties.getConfigParams().addAll(
				getConfigurationparameters(pluggableComponentDO
						.getConfigParameters(), applicationProperties));
		applicationProperties.getGlobalConfigParams().addAll(
				getConfigurationparameters(pluggableComponentDO
						.getGlobalConfigParameters(), applicationProperties));
		PluggablePermissionDO[] permissionDOs = pluggableComponentDO
				.getPermissions();
		// Permissions are copied field for field; the admin-tool text is not lowercased in this
		// direction.
		for (PluggablePermissionDO permissionDO : permissionDOs) {
			Permission permission = applicationProperties.new Permission();
            permission.setDapMappedTo(permissionDO.getDapMappedTo());
			permission.setName(permissionDO.getPermission());
            permission.setToolAdmin(permissionDO.getIsAdminTool());
            applicationProperties.getPermissions().add(permission);
		}
		PluggableComponentSnippetDO[] snippetDOs = pluggableComponentDO
				.getSnippetParameters();
		// Each snippet gets its own parameter list from the same helper used for the component's
		// parameters.
		for (PluggableComponentSnippetDO snippetDO : snippetDOs) {
			Snippet snippet = applicationProperties.new Snippet();
			snippet.setAction(snippetDO.getAction());
			snippet.setAppname(snippetDO.getAppName());
			snippet.setConfigParams(getConfigurationparameters(snippetDO
					.getConfigParams(), applicationProperties));
			applicationProperties.getSnippets().add(snippet);
		}
		return applicationProperties;
	}

	/**
	 * Create Parameter list containing all config parameters
	 * @param parameterDOs
	 * @param appProperties
	 * @return
	 */
	private static List<Param> getConfigurationparameters(
			PluggableComponentParameterDO[] parameterDOs,
			IntegratedAppApplicationProperties appProperties) {
		// Builds one Param per DO in array order, with options created through param.new Option.
		// Every DO's getOptions must return an array, because it is iterated directly.
		List<Param> params = new ArrayList<Param>();
		for (PluggableComponentParameterDO parameterDO : parameterDOs) {
			Param param = appProperties.new Param();
			param.setDefaultvalue(parameterDO.getDefaultValue());
			param.setDescription(parameterDO.getDescription());
			param.setDisplaytype(parameterDO.getDisplayType());
			param.setEditable(parameterDO.getEditable());
			param.setMaxlength(parameterDO.getMaxLength());
			param.setName(parameterDO.getName());
			param.setParamType(parameterDO.getParamType());
			param.setTitle(parameterDO.getTitle());
			param.setValuetype(parameterDO.getValueType());
			PluggableComponentParameterValueDO[] valueDOs = parameterDO
					.getOptions();
			for (PluggableComponentParameterValueDO valueDO : valueDOs) {
				Option option = param.new Option();
				option.setName(valueDO.getName());
				option.setValue(valueDO.getValue());
				param.getOptions().add(option);
			}
			params.add(param);
		}
		return params;
	}
	
	public static IntegratedAppDeploymentProperties getDeploymentProperties(PluggableComponentDO pluggableComponentDO) {
		// Only deployment fields are copied; the base-app flag becomes "true" or "false" text,
		// which Boolean.valueOf in the forward conversion turns back into the same value.
		IntegratedAppDeploymentProperties deploymentProperties = new IntegratedAppDeploymentProperties();
		deploymentProperties.setAdminurl(pluggableComponentDO.getAdminurl());
		deploymentProperties.setBaseurl(pluggableComponentDO.getBaseurl());
		deploymentProperties.setEndpoint(pluggableComponentDO.getEndpoint());
		deploymentProperties.setGourl(pluggableComponentDO.getGourl());
		deploymentProperties.setName(pluggableComponentDO.getName());
		deploymentProperties.setServicetype(pluggableComponentDO.getServiceType());
		// The category is copied as stored, so a DO that was defaulted to "generic" writes
		// "generic" back out.
		deploymentProperties.setCategory(pluggableComponentDO.getCategory());
		deploymentProperties.setIsBaseApp(String.valueOf(pluggableComponentDO.getIsBaseApp()));
		return deploymentProperties;
	}

	/**
	 * Returns an array of IntegratedAppResourceBundleDO constructed using the
	 * attributes in IAMessageResource, grouped by locale.
	 * 
	 * @param messageResources
	 * @return
	 */
	public static IntegratedAppResourceBundleDO[] getIntegratedAppResourceBundleDOs(
			Collection<IAMessageResource> messageResources) {
		// Groups flat rows by locale. The first row of a locale creates its map, and later rows
		// add to it; a repeated key within one locale keeps the last value. Example: rows
		// (en,a,1), (de,a,2), (en,b,3) give two bundles, en {a=1, b=3} and de {a=2}.
		Map<String, Map> resourceBundles = new HashMap<String, Map>();
		for (IAMessageResource resource : messageResources) {
			String locale = resource.getLocale();
			HashMap keyValue = null;
			if (resourceBundles.containsKey(locale)) {
				keyValue = (HashMap) resourceBundles.get(locale);
			} else {
				keyValue = new HashMap();
				resourceBundles.put(locale, keyValue);
			}
			keyValue.put(resource.getKey(), resource.getValue());
		}
		// The array has one slot per distinct locale, and the bundle order follows HashMap
		// iteration, not input order; an empty input gives an empty array.
		IntegratedAppResourceBundleDO[] bundleDOs = new IntegratedAppResourceBundleDO[resourceBundles
				.size()];
		int index = 0;
		for (Iterator it = resourceBundles.keySet().iterator(); it.hasNext();) {
			String locale = (String) it.next();
			IntegratedAppResourceBundleDO bundle = new IntegratedAppResourceBundleDO();
			bundle.setLocale(locale);
			bundle.setResources(resourceBundles.get(locale));
			bundleDOs[index] = bundle;
			index++;
		}
		return bundleDOs;

	}

	public static PluggablePermissionDO getPluggablePermissionDO(IAPermission local){
		PluggablePermissionDO permissionDO = new PluggablePermissionDO();
		permissionDO.setId(new PluggablePermissionKey(local.getId()));
		permissionDO.setPlug_id(local.getPlugId());
		// The DAP mapping is set only when it is non-empty; otherwise setDapMappedTo is not
		// called.
		if (!StringUtil.isEmpty(local.getDapMappedTo()))
            permissionDO.setDapMappedTo(local.getDapMappedTo());
		permissionDO.setIsAdminTool(local.getIsToolAdmin());
		permissionDO.setPermission(local.getPermission());
		return permissionDO ;
	}
	
	/**
	 * Any lookup failure is rethrown with a fixed message rather than the category id, with the
	 * cause attached.
	 */
	public static IntegratedAppCategory getCategoryLocalById(String categoryId) throws NoSuchObjectException{
		try {
			return ServiceUtil.getPluggableService().findById(categoryId, new UserSessionKey[]{});
		} catch (Exception e) {
			throw new NoSuchObjectException("Can't find the given categoryName", e);
		}
		
	}

    /**
     * A record without an icon id yields a null key, so the DO carries no icon.
     */
    private static StoredFileKey getIconKey(IntegratedApplication iApp) {
        if (iApp.getIconId() == null) {
            return null;
        } else {
            return new StoredFileKey(iApp.getIconId());
        }
    }
}
