/*
 * Manages application settings stored under the root project. At start it reads field definitions
 * from a classpath JSON file, creates a database row with the default value for each field not yet
 * stored, and caches each field's metadata by name in static collections. Reads combine that
 * cached metadata with the current database value, and writes go straight to the repository. The
 * static root project key and caches are filled only by start, so the other methods depend on
 * start having run first.
 */
package com.galroto.ctf.configuration.service.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.configuration.AppConfigurationDO;
import com.galroto.ctf.configuration.model.AppConfiguration;
import com.galroto.ctf.configuration.repository.AppConfigurationRepository;
import com.galroto.ctf.configuration.service.AppConfigurationService;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.configuration.InputTypeEnum;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Bean-managed concurrency means the container does not lock methods on this singleton, so
 * concurrent callers share the static collections without synchronization. SessionInterceptor
 * wraps every business method except start.
 */
@Profiled
@Singleton
@Local(AppConfigurationService.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class AppConfigurationServiceImpl extends Service implements AppConfigurationService {

	@Inject
	private Logger smLogger;
	@EJB
	private CoreService coreService;
	@EJB
	AuthenticationService authenticationService;
	@Inject
	private AppConfigurationRepository appConfigurationRepository;

	/**
	 * Resolved in start; every repository call in this class is scoped to it.
	 */
	private static ProjectKey smRootProjectId;

	/**
	 * Field name to metadata, in JSON order. Getters set the database value on these same cached
	 * objects, so callers receive shared instances.
	 */
	private static LinkedHashMap<String, AppConfigurationDO> smNameDataMap = new LinkedHashMap<String, AppConfigurationDO>();
	/**
	 * Appended once per application by start; a second start would add duplicates.
	 */
	private static List<String> smApplicationNames = new ArrayList<String>();

	/**
	 * Excluded from the class interceptors, so startup runs without the session handling applied
	 * to the other methods.
	 */
	@ExcludeClassInterceptors
	public void start() throws SfApplicationException {
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Starting App Configuration Service...");
		}
		try {
			// Must be resolved before getAppConfigurationMap, whose query is scoped to this key.
			smRootProjectId = coreService.getProjectKey(ProjectPath.ROOT_PROJECT_PATH);
			Map<String, String> appConfigMap = getAppConfigurationMap();
			loadAppConfigProperties(appConfigMap);
			if (smLogger.isDebugEnabled()) {
				smLogger.debug("Started App Configuration Service...");
			}
		} catch (IOException | ParseException e) {
			smLogger.error("Failed to start App Configuration Service..." + e.getMessage());
			// IO and JSON parse failures are rethrown as SfSystemException, aborting service
			// start.
			throw new SfSystemException(e);
		}
	}

	// Reads the field definitions and stores any that are not yet persisted with their default value.
	private void loadAppConfigProperties(Map<String, String> appConfigMap) throws IOException, ParseException {

		JSONParser parser = new JSONParser();

		JSONObject object;
		try (InputStreamReader reader = new InputStreamReader(
				AppConfigurationServiceImpl.class.getResourceAsStream("/configuration/app_configuration.json"))) {
			object = (JSONObject) parser.parse(reader);
		}
		// Expected layout: a top-level "fields" object mapping each application name to an array
		// of field definitions.
		JSONObject fields = (JSONObject) object.get("fields");
		Set<Map.Entry<String, JSONArray>> applications = fields.entrySet();

		AppConfigurationDO data;
		JSONArray tokens;
		String name;
		for (Map.Entry<String, JSONArray> entry : applications) {

			final String application = entry.getKey();
			tokens = entry.getValue();

			for (Object token : tokens) {
				JSONObject field = (JSONObject) token;
				data = getAppConfigurationDO(application, field);
				data.setProjectId(smRootProjectId.getGuid());

				name = data.getName();

				// Only names absent from the database are created, with the JSON default value and
				// a null creator, so values already stored survive a restart. The cached object
				// still carries the JSON default until a getter overwrites it.
				if (!appConfigMap.containsKey(name)) {
					appConfigurationRepository.createAppConfiguration(smRootProjectId, application,
							data.getName(), data.getValue(), null);
				}
				// If two applications define the same name, the later one replaces the earlier in
				// the cache.
				smNameDataMap.put(name, data);
			}
			smApplicationNames.add(application);
		}
	}

	/**
	 * Copies the JSON keys into a data object; a key present with a non-string value causes a
	 * ClassCastException.
	 */
	private AppConfigurationDO getAppConfigurationDO(String application, JSONObject object) {
		AppConfigurationDO data = new AppConfigurationDO();
		data.setApplication(application);
		data.setName((String) object.get("name"));
		data.setValue((String) object.get("value"));
		data.setValueType((String) object.get("valueType"));
		data.setLabel((String) object.get("label"));
		data.setHelpText((String) object.get("helpText"));

		String displayType = (String) object.get("displayType");
		data.setDisplayType(displayType);

		// Option lists are read only for DROPDOWN fields and kept in JSON order as option name to
		// option value.
		if (InputTypeEnum.DROPDOWN.name().equals(displayType)) {
			JSONArray fieldValues = (JSONArray) object.get("fieldValues");

			if (fieldValues != null) {
				LinkedHashMap options = new LinkedHashMap<>();

				for (Object o : fieldValues) {
					JSONObject fieldValue = (JSONObject) o;
					options.put(fieldValue.get("name"), fieldValue.get("value"));
				}
				data.setFieldValues(options);
			}
		}
		return data;
	}

	public List<String> getApplicationNames(UserSessionKey... userSessionKey) {
		// Returns the shared list itself rather than a copy.
		return smApplicationNames;
	}

	public AppConfigurationDO getAppConfigurationData(String name, UserSessionKey... userSessionKey) throws NoSuchObjectException {
		// The database lookup runs first, so a stored name missing from the cache still resolves,
		// and a cached name with no row throws NoSuchObjectException.
		AppConfiguration appConfig = appConfigurationRepository.findAppConfigurationByName(smRootProjectId, name);
		AppConfigurationDO configDO = smNameDataMap.get(name);
		if (configDO == null) {
			// A name with no cached metadata gets a bare object carrying only its name and value.
			configDO = new AppConfigurationDO();
			configDO.setName(name);
		}
		configDO.setValue(appConfig.getValue());
		return configDO;
	}
	
	public List<AppConfigurationDO> getAppConfigurations(String application, UserSessionKey... userSessionKey){
		// Example: if the database holds a, b and c for the application but the cache knows only a
		// and c, the result has two entries, in database order.
		List<AppConfiguration> configList = appConfigurationRepository.findAppConfigurationsByApp(smRootProjectId, application);
		List<AppConfigurationDO> configDOs = new ArrayList<AppConfigurationDO>(configList.size());
		AppConfigurationDO configDO;
		for(AppConfiguration config : configList) {
			configDO = smNameDataMap.get(config.getName());
			if (configDO == null) {
				continue;
			}
			configDO.setValue(config.getValue());
			configDOs.add(configDO);
		}
		return configDOs;
	}
	
	/**
	 * Each object's application and name select the row to update, and the first missing row
	 * throws NoSuchObjectException.
	 */
	public void updateAppConfiguration(List<AppConfigurationDO> appConfigurationList, UserSessionKey... userSessionKey) throws NoSuchObjectException {
		User user = authenticationService.getCurrentUserPOJO();//TODO: Pass user session key
		for(AppConfigurationDO appConfigDO : appConfigurationList) {
			appConfigurationRepository.updateAppConfiguration(smRootProjectId, appConfigDO.getApplication(), appConfigDO.getName(), appConfigDO.getValue(), user.getId());
		}
	}
	
	public void setAppConfiguration(String name,  Object value, UserSessionKey... userSessionKey) throws NoSuchObjectException {
		// Called only for its NoSuchObjectException when the name is not stored; the returned
		// entity is discarded.
		appConfigurationRepository.findAppConfigurationByName(smRootProjectId, name);
		AppConfigurationDO origConfigDO = smNameDataMap.get(name);
		User user = authenticationService.getCurrentUserPOJO();//TODO: Pass user session key
		// The application comes from the cached metadata. A null value is stored as an empty
		// string, and any other value as its toString result.
		appConfigurationRepository.updateAppConfiguration(smRootProjectId, origConfigDO.getApplication(), name, value == null ? "" : value.toString(), user.getId());
	}
	
	/**
	 * Builds a name-to-value map of all stored entries. If the lookup throws NoSuchObjectException
	 * the map stays empty, and start then treats every field as new.
	 */
	private Map<String, String> getAppConfigurationMap(){
		Map<String, String> appConfigMap = new HashMap<String, String>();
		try {
			Iterable<AppConfiguration> appConfigList = appConfigurationRepository.findAppConfigurationByProject(smRootProjectId);
			for (AppConfiguration appConfig : appConfigList) {
			    appConfigMap.put(appConfig.getName(), appConfig.getValue());
            }
		} catch (NoSuchObjectException e) {}
		return appConfigMap;
	}

}
