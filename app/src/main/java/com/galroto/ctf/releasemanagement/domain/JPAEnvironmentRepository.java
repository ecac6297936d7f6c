/*
 * Implements the environment repository on JPA. create builds and persists a JPAEnvironment
 * through the base repository, lookups run named queries on the entity manager, and update and
 * delete only set fields on the environment passed in, which are saved when the persistence
 * context flushes. The detached lookup reuses findEnvironmentById and detaches its result, so
 * edits to it are not saved. List lookups wrap the query results in IterableAdapter to return them
 * as Iterable<Environment>.
 */
package com.galroto.ctf.releasemanagement.domain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.common.server.application.domain.Environment;
import com.galroto.ctf.server.application.jpa.JPAEnvironment;

import java.util.Date;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

public class JPAEnvironmentRepository extends BaseRepositoryImpl<Environment>
implements EnvironmentRepository {

	public JPAEnvironmentRepository() {
		super(Environment.class);
	}

	private static final Logger mLogger = Logger.getLogger(JPAEnvironmentRepository.class);

	public Environment create(String projectId, String title,
			String description, int displayOrder, String envrTypeId,
			String currentUserId) {
		// Creator and last modifier are both currentUserId and both dates one timestamp; the
		// environment starts not deleted, with version 99.
		Date date = new Date();
		final JPAEnvironment environment = new JPAEnvironment();
		environment.setProjectId(projectId);
		environment.setTitle(title);
		environment.setDescription(description);
		environment.setDisplayOrder(displayOrder);
		environment.setEnvrTypeId(envrTypeId);
		environment.setCreatedById(currentUserId);
		environment.setLastModifiedById(currentUserId);
		environment.setIsDeleted(false);
		environment.setDateCreated(date);
		environment.setDateLastModified(date);
		environment.setVersion(99);
		super.create(environment);
		return environment;
	}

	public JPAEnvironment findEnvironmentById(String envrId) {
		TypedQuery<JPAEnvironment> query = null;
		query = getEntityManager().createNamedQuery(
				"findEnvironmentById",
				JPAEnvironment.class);
		query.setParameter("envrId", envrId);

		// A missing environment is logged as a warning and returned as null rather than thrown.
		try {
			return query.getSingleResult();

		} catch (NoResultException e) {
			mLogger.warn("No matching environment found for envrTypeId:"
					+ envrId);
			return null;
		}
	}

	/**
	 * Deletion only flags the row and stamps the modifier; nothing is removed.
	 */
	public void deleteEnvironment(Environment environment, String currentUserId) {
		environment.setIsDeleted(true);
		environment.setDateLastModified(new Date());
		environment.setLastModifiedById(currentUserId);

	}

	public Environment findEnvironmentByIdDetached(String envrId) {
		Environment environment = findEnvironmentById(envrId);
		// A null result is passed through without calling detach.
		if (environment != null) {
			getEntityManager().detach(environment);
		}
		return environment;
	}

	/**
	 * Overwrites every editable field, so callers must pass the current values for fields they are
	 * not changing.
	 */
	public void setEnvironmentData(Environment environment, String title,
			String description, int displayOrder, String envrTypeId,
			String currentUserId) {
		environment.setTitle(title);
		environment.setDescription(description);
		environment.setDisplayOrder(displayOrder);
		environment.setEnvrTypeId(envrTypeId);
		environment.setDateLastModified(new Date());
		environment.setLastModifiedById(currentUserId);

	}

	public Iterable<Environment> findEnvironmentsForProject(String projectId) {
		TypedQuery<JPAEnvironment> query = null;
		query = getEntityManager().createNamedQuery(
				"findAllEnvironmentsByProjectId",
				JPAEnvironment.class);
		query.setParameter("projectId", projectId);
		return new IterableAdapter(query.getResultList());
	}

	public Iterable<Environment> findEnvironmentsForEnvironmentType(
			String envrTypeId) {
		TypedQuery<JPAEnvironment> query = null;
		query = getEntityManager().createNamedQuery(
				"findEnvironmentsByEnvrTypeId",
				JPAEnvironment.class);
		query.setParameter("envrTypeId", envrTypeId);

		return new IterableAdapter(query.getResultList());
	}

}
