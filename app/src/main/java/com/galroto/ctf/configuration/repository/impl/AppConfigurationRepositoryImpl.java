/*
 * Implements the configuration repository with JPA named queries run through the entity manager
 * supplied by BaseRepositoryImpl. Project keys are reduced to their GUID before being bound as
 * query parameters. Single-row lookups convert JPA's NoResultException into NoSuchObjectException,
 * and the update path relies on the entity returned by such a lookup being managed.
 */
package com.galroto.ctf.configuration.repository.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.configuration.model.AppConfiguration;
import com.galroto.ctf.configuration.repository.AppConfigurationRepository;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Date;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * Dependent scope gives each injection point its own instance; the class keeps no per-call state.
 */
@Dependent
public class AppConfigurationRepositoryImpl extends BaseRepositoryImpl<AppConfiguration>
		implements AppConfigurationRepository {

	public AppConfigurationRepositoryImpl() {
		// Gives the base repository the entity class, which it uses for its generic operations.
		super(AppConfiguration.class);
	}

	private static final Logger smLogger = Logger.getLogger(AppConfigurationRepositoryImpl.class);

	/**
	 * Builds a new row with the creator also recorded as last modifier. Both timestamps come from
	 * a single getCurrentDate call, so a fresh row always has equal created and modified dates.
	 */
	public AppConfiguration createAppConfiguration(ProjectKey projectId, String appName, String name, String value,  String createdById) {
		AppConfiguration appConfiguration = new AppConfiguration();
		appConfiguration.setProjectId(projectId.getGuid());
		appConfiguration.setApplication(appName);
		appConfiguration.setName(name);
		appConfiguration.setValue(value);
		appConfiguration.setCreatedBy(createdById);
		appConfiguration.setLastModifiedBy(createdById);
		Date now = getCurrentDate();
		appConfiguration.setDateCreated(now);
		appConfiguration.setDateLastModified(now);
		super.create(appConfiguration);
		// Reloads the entity's state from the database after it is persisted, so the returned
		// object reflects what was actually stored.
		getEntityManager().refresh(appConfiguration);
		return appConfiguration;
	}

	/**
	 * No merge or save call is made. The queried entity is managed, so the setter changes are
	 * written when the persistence context flushes within the caller's transaction.
	 */
	public void updateAppConfiguration(ProjectKey projectId, String appName, String name, String value, String currentUserId)
			throws NoSuchObjectException {
		AppConfiguration appConfiguration = findAppConfigurationByAppAndName(projectId, appName, name);
		appConfiguration.setValue(value);
		Date now= getCurrentDate();
		appConfiguration.setDateLastModified(now);
		appConfiguration.setLastModifiedBy(currentUserId);

	}

	public AppConfiguration findAppConfigurationByName(ProjectKey projectId, String name) throws NoSuchObjectException {
		try {
			TypedQuery<AppConfiguration> query = null;
			query = getEntityManager().createNamedQuery("findAppConfigurationByName", AppConfiguration.class);
			query.setParameter("projectId", projectId.getGuid());
			query.setParameter("name", name);
			// getSingleResult throws NoResultException on zero rows, which is converted below. It
			// throws NonUniqueResultException on more than one row, and that is not caught here.
			return query.getSingleResult();
		}
		catch (NoResultException nre) {
			throw new NoSuchObjectException("No configuration found with name: " + name);
		}
	}

	/**
	 * Same single-row lookup as findAppConfigurationByName, additionally filtered by application.
	 * The not-found message names only the entry.
	 */
	private AppConfiguration findAppConfigurationByAppAndName(ProjectKey projectId, String appName, String name) throws NoSuchObjectException {
		try {
			TypedQuery<AppConfiguration> query = null;
			query = getEntityManager().createNamedQuery("findAppConfigurationByAppAndName", AppConfiguration.class);
			query.setParameter("projectId", projectId.getGuid());
			query.setParameter("application", appName);
			query.setParameter("name", name);
			return query.getSingleResult();
		}
		catch (NoResultException nre) {
			throw new NoSuchObjectException("No configuration found with name: " + name);
		}
	}

	@Override
	public List<AppConfiguration> findAppConfigurationsByApp(ProjectKey projectId, String appName) {
		TypedQuery<AppConfiguration> query = getEntityManager().createNamedQuery("findAppConfigurationsByApp", AppConfiguration.class);
		query.setParameter("projectId",  projectId.getGuid());
		query.setParameter("application", appName);
		// getResultList returns an empty list when nothing matches and does not throw.
		return query.getResultList();
	}
	
	@Override
    public Iterable<AppConfiguration> findAppConfigurationByProject(ProjectKey projectId) throws NoSuchObjectException{
        try {
            TypedQuery<AppConfiguration> query = null;
            query = getEntityManager().createNamedQuery("findAppConfigurationByProject", AppConfiguration.class);
            query.setParameter("projectId", projectId.getGuid());
            // The list is wrapped in IterableAdapter to match the Iterable return type. A project
            // with no rows gives an empty iterable.
            return new IterableAdapter(query.getResultList());
        }catch (NoResultException nre){
            throw new NoSuchObjectException("No configuration found for project: " + projectId.getGuid());
        }
    }

}
