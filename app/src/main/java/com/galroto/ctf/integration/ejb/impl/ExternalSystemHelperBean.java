/*
 * Manages external systems, each stored through ExternalSystemRepository with its name/value
 * parameters in ExternalSystemParameterRepository. Each system is reached through an
 * IntegrationAdapter obtained from AdapterHelperBean and initialized with the system's key,
 * adapter name, category and parameters. Creating and updating write the stored rows first, then
 * build an adapter, verify the external system, initialize it with the parameters and finally fire
 * integration events. getExternalSystemData combines the stored entity with the adapter
 * definition's parameter types. Deletion goes through IntegrationService and ScmService: the
 * adapter deletes the external side, each repository listed for the system is removed, then the
 * entity itself.
 */
package com.galroto.ctf.integration.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.integration.model.ExternalSystemParameter;
import com.galroto.ctf.integration.repository.ExternalSystemParameterRepository;
import com.galroto.ctf.integration.repository.ExternalSystemRepository;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.scm.service.ExternalIntegrationUpdateEvent;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.sfmain.integration.ExternalSystemDOFactory;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.fields.sfmain.ExternalSystemFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.integration.AdapterDO;
import com.jalvinex.sf.server.services.integration.ExternalIntegrationEvent;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.ExternalSystemList;
import com.jalvinex.sf.server.services.integration.ExternalSystemRow;
import com.jalvinex.sf.server.services.integration.ExternalSystemStatusList;
import com.jalvinex.sf.server.services.integration.ExternalSystemStatusRow;
import com.jalvinex.sf.server.services.integration.IntegrationAdapter;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ExternalSystemHelperBean {

	@Inject
	private Logger mLogger;
	@Inject
	private AdapterHelperBean adapterHelper;
	@Inject
	private ExternalSystemRepository externalSystemReposiotry;
	@Inject
	private ExternalSystemParameterRepository externalSystemParameterRepository;

	@EJB
	private IntegrationService integrationService;

	@EJB
	private ScmService scmService;

	/**
	 * Creates the system row, then one parameter row per NamedValue. A parameter whose create
	 * throws ObjectAlreadyExistsException is skipped and left out of the list. The list is
	 * attached to the entity before getConnection so the adapter is initialized from it.
	 */
	public ExternalSystemDO addExternalSystem(String title, String description, String adapterName, String adapterCategory, NamedValue[] params) throws ExternalSystemInvalidException {

		try {
			ExternalSystem externalSystem = externalSystemReposiotry.create(title, description, adapterName, adapterCategory);
			List<ExternalSystemParameter> paramList = new ArrayList<ExternalSystemParameter>();
			if(params != null) {
				for(int i=0; i<params.length; i++) {
					NamedValue param = params[i];
					String name = param.getName();
					String value = param.getValue();
					try {
						ExternalSystemParameter paramObject = externalSystemParameterRepository.create(externalSystem, name, value);
						paramList.add(paramObject);
					}catch(ObjectAlreadyExistsException e) {
					}
				}
			}
			externalSystem.setExternalSystemParameter(paramList);

			IntegrationAdapter adapter = getConnection(externalSystem);
			adapter.verifyExternalSystem();
			// Receives the caller's original array rather than the stored list, so skipped entries
			// are still included, and the argument is null when params was null.
			adapter.initializeExternalSystem(params);
			// Re-reads the system by key so that the returned object and the create event also
			// carry the adapter's parameter types.
			ExternalSystemDO externalSystemData = getExternalSystemData(new ExternalSystemKey(externalSystem.getId()));
			ExternalIntegrationEvent.notifyCreate(externalSystemData);

			if (mLogger.isInfoEnabled()) {
				mLogger.info("External system created, Id: "
						+ externalSystemData.getId() + ", Title: "
						+ externalSystemData.getTitle() + ", Name:"
						+ externalSystemData.getAdapterName() + ", Category: "
						+ externalSystemData.getAdapterCategory());
			}
			return externalSystemData;
		}catch(NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Loads the stored data first, so the adapter receives its parameters sorted by name. Each
	 * call returns a new adapter instance.
	 */
	public IntegrationAdapter getConnection(ExternalSystemKey systemId) throws NoSuchObjectException, ExternalSystemInvalidException {
		ExternalSystemDO systemData = getExternalSystemData(systemId);
		IntegrationAdapter adapter = adapterHelper.getAdapterInstance(systemData.getAdapterName());
		adapter.initializeAdapter(systemData.key(),
				systemData.getAdapterName(), systemData.getAdapterCategory(),
				systemData.getAdapterParams());
		return adapter;
	}

	/**
	 * Works from an entity already in hand, with no repository lookup. If the entity's parameter
	 * collection is null, the adapter gets null parameters.
	 */
	public IntegrationAdapter getConnection(ExternalSystem systemLocal) throws NoSuchObjectException, ExternalSystemInvalidException {
		IntegrationAdapter adapter = adapterHelper.getAdapterInstance(systemLocal.getAdapterName());
		adapter.initializeAdapter(new ExternalSystemKey(systemLocal.getId()), systemLocal.getAdapterName(), systemLocal.getAdapterCategory(), getNamedValuesFromExternalSystemParameters(systemLocal.getExternalSystemParameter()));
		return adapter;
	}

	public List<ExternalSystem> listExternalSystems(String adapterCategory) {
		return externalSystemReposiotry.listExternalSystems(adapterCategory);
	}

	/**
	 * A null adapterCategory adds no category condition and a null filter adds nothing, so (null,
	 * null) lists every system. A filter the query rejects becomes SfSystemException.
	 */
	public ExternalSystemList listExternalSystems(String adapterCategory, Filter filter) {
		ExternalSystemFields externalSystemFields = new ExternalSystemFields();
		Query query = ExternalSystemList.getBaseQuery(externalSystemFields);

		if (adapterCategory != null)
			query.addWhere(new EqualityClause(query.getFieldElement("adapterCategory"), EqualityClause.EQUALS, adapterCategory));
		if (filter != null) {
			try {
				query.addFilter(filter);
			}catch(SearchQuerySyntaxException e) {
				throw new SfSystemException(e);
			}
		}
		return (ExternalSystemList) query.execute(new ExternalSystemList());
	}

	/**
	 * Verifies the systems one after another, building a fresh adapter for each. An invalid system
	 * is logged and marked "invalid" while the loop continues, but a missing system aborts the
	 * whole call.
	 */
	public ExternalSystemStatusList getExternalSystemStatus() {
		ExternalSystemList systemList = listExternalSystems(null, null);
		ExternalSystemStatusList systemStatusList = new ExternalSystemStatusList();
		Iterator i = systemList.iterator();
		while (i.hasNext()) {
			ExternalSystemRow systemRow = (ExternalSystemRow) i.next();
			ExternalSystemStatusRow systemStatusRow = new ExternalSystemStatusRow();
			systemStatusRow.setId(systemRow.getId());
			systemStatusRow.setTitle(systemRow.getTitle());
			systemStatusRow.setDescription(systemRow.getDescription());
			systemStatusRow.setAdapterName(systemRow.getAdapterName());
			systemStatusRow.setAdapterCategory(systemRow.getAdapterCategory());
			try {
				verifyExternalSystem(systemRow.getId());
				systemStatusRow.setStatus("valid");
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				mLogger.error("Failed to verify status for '"
						+ systemRow.getTitle() + "' integration", e);
				systemStatusRow.setStatus("invalid");
			}
			systemStatusList.add(systemStatusRow);
		}
		return systemStatusList;
	}


	/**
	 * The adapter name selects the concrete data object type from ExternalSystemDOFactory.
	 * Parameter values and types are set only when the entity has a parameter collection;
	 * otherwise both stay unset.
	 */
	public ExternalSystemDO getExternalSystemData(ExternalSystemKey systemKey) throws NoSuchObjectException {
		ExternalSystem externalSystem = externalSystemReposiotry.findById(systemKey.getGuid());
		AdapterDO adapterData = adapterHelper.getAdapterData(externalSystem.getAdapterName());
		ExternalSystemDO systemData = ExternalSystemDOFactory.getExternalSystemDO(adapterData.getAdapterName());
		systemData.setId(systemKey);
		systemData.setTitle(externalSystem.getTitle());
		systemData.setDescription(externalSystem.getDescription());
		systemData.setAdapterName(externalSystem.getAdapterName());
		systemData.setAdapterCategory(externalSystem.getAdapterCategory());

		Collection externalSystemParameters = externalSystem.getExternalSystemParameter();
		if(externalSystemParameters != null) {
			NamedValues params = getNamedValuesFromExternalSystemParameters(externalSystemParameters);
			systemData.setAdapterParams(params);
			systemData.setAdapterParamTypes(new NamedValues(adapterData.getAdapterParamTypes()));
		}
		return systemData;
	}

	/**
	 * Returns the parameters as NamedValues ordered by name; for example, stored {url=x, port=1}
	 * yields [port=1, url=x]. If two entries share a name, the map keeps the later value and the
	 * name appears twice, both times with that value. A null collection gives null.
	 */
	private NamedValues getNamedValuesFromExternalSystemParameters(Collection externalSystemParameters) {
		if(externalSystemParameters != null) {
			List paramNames = new ArrayList(externalSystemParameters.size());
			Map paramMap = new HashMap();
			Iterator iterator = externalSystemParameters.iterator();
			while(iterator.hasNext()) {
				ExternalSystemParameter externalSystemParameter = (ExternalSystemParameter) iterator.next();
				paramNames.add(externalSystemParameter.getName());
				paramMap.put(externalSystemParameter.getName(), externalSystemParameter.getValue());
			}
			Collections.sort(paramNames);
			NamedValue[] namedParams = new NamedValue[paramNames.size()];
			int i = 0;
			Iterator iterator1 = paramNames.iterator();
			while(iterator1.hasNext()) {
				String paramName = (String) iterator1.next();
				String paramValue = (String) paramMap.get(paramName);
				NamedValue namedParam = new NamedValue(paramName, paramValue);
				namedParams[i++] = namedParam;
			}
			return new NamedValues(namedParams);
		}
		return null;
	}


	public void setExternalSystemData(ExternalSystemDO systemData) throws NoSuchObjectException, ExternalSystemInvalidException {
		// Captured before any change so that the update events can compare the old data with the
		// new.
		ExternalSystemDO originalData = getExternalSystemData(systemData.key());
		ExternalSystem externalSystem = externalSystemReposiotry.findById(systemData.key().getGuid());
		// Maps each name to its stored parameter entity, so existing rows can be removed or
		// updated in place.
		Map activeParams = getExternalSystemParameterMap(externalSystem);

		externalSystem.setTitle(systemData.getTitle());
		externalSystem.setDescription(systemData.getDescription());

		NamedValues params = systemData.getAdapterParams();
		// A null parameter set is treated as empty, which makes the loop below delete every stored
		// parameter.
		if (params == null)
			params = new NamedValues();

		/* Delete any parameters that are no longer needed */
		Set activeParamNames = activeParams.keySet();
		// Removes parameters the new data no longer names; for example, stored {a, b} with new {b,
		// c} removes a.
		Iterator iterator = activeParamNames.iterator();
		while(iterator.hasNext()) {
			String activeParamName = (String) iterator.next();
			if (!params.containsKey(activeParamName)) {
				ExternalSystemParameter externalSystemParameterLocal = (ExternalSystemParameter)activeParams.get(activeParamName);
				externalSystemParameterRepository.remove(externalSystemParameterLocal);
			}
		}

		/* Update existing or create new as needed */
		Set paramKeys = params.keySet();
		// Names already stored get their value overwritten in place. New names get a new row that
		// is also added to the entity's collection, so with the earlier example b is updated and c
		// is created.
		Iterator iterator1 = paramKeys.iterator();
		while(iterator1.hasNext()) {
			String paramName = (String) iterator1.next();
			if (activeParamNames.contains(paramName)) {
				ExternalSystemParameter externalSystemParameterLocal = (ExternalSystemParameter)activeParams.get(paramName);
				externalSystemParameterLocal.setValue(params.get(paramName));
			} else {
				try {
					ExternalSystemParameter param = externalSystemParameterRepository.create(externalSystem, paramName, params.get(paramName));
					externalSystem.getExternalSystemParameter().add(param);
				}catch(ObjectAlreadyExistsException e) {
					throw new SfSystemException(e);
				}
			}
		}

		// Runs only after the stored rows have changed. A verification failure propagates as
		// ExternalSystemInvalidException, and no events are then sent.
		IntegrationAdapter adapter = getConnection(systemData.key());
		adapter.verifyExternalSystem();
		// Receives the new parameter set as an alphabetized array rather than the stored rows.
		adapter.initializeExternalSystem(params
				.toAlphabetizedArray());
		
		// Both event types receive the same old and new data objects.
		ExternalIntegrationEvent.notifyUpdate(originalData, systemData);
		ExternalIntegrationUpdateEvent.notifyUpdate(originalData, systemData);
	}

	/**
	 * A later entry with the same name replaces an earlier one. A null collection gives an empty
	 * map.
	 */
	private Map getExternalSystemParameterMap(ExternalSystem externalSystem) {
		Collection params = externalSystem.getExternalSystemParameter();
		Map paramMap = new HashMap();
		if(params != null) {
			Iterator iterator = params.iterator();
			while(iterator.hasNext()) {
				ExternalSystemParameter externalSystemParameterLocal = (ExternalSystemParameter)iterator.next();
				paramMap.put(externalSystemParameterLocal.getName(), externalSystemParameterLocal);
			}
		}
		return paramMap;
	}

	public void verifyExternalSystem(ExternalSystemKey systemId) throws NoSuchObjectException, ExternalSystemInvalidException {
		IntegrationAdapter adapter = getConnection(systemId);
		adapter.verifyExternalSystem();
	}

	/**
	 * The order matters: the adapter first deletes the external side, then each repository listed
	 * for the system is deleted, and only then is the stored system removed. The service calls
	 * pass an empty UserSessionKey array.
	 */
	public void deleteExternalSystem(ExternalSystemKey systemKey) {
		try {
			IntegrationAdapter adapter = integrationService.getConnection(systemKey, new UserSessionKey[0]);
			adapter.deleteExternalSystem();

			RepositoryList list = null;
			try {
				list = scmService.listRepositories(systemKey, new UserSessionKey[0]);
			}catch(RBACPermissionDeniedException e) {
				throw new SfSystemException(e);
			}
			Iterator i = list.iterator();

			while(i.hasNext()) {
				RepositoryRow row = (RepositoryRow)i.next();
				scmService.deleteRepositoryReal((RepositoryKey)row.getId(), new UserSessionKey[0]);
			}

			ExternalSystem externalSystem = externalSystemReposiotry.findById(systemKey.getGuid());
			externalSystemReposiotry.remove(externalSystem);
			mLogger.info("External system with id "+ systemKey.getGuid() +" is removed.");
		}catch(ExternalSystemInvalidException e) {
			throw new SfSystemException(e);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}
}
