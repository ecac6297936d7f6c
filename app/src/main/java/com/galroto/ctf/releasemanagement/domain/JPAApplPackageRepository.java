/*
 * Implements the application package repository on JPA through named queries run on the entity
 * manager, with create persisting a new entity through the base repository. Single-result lookups
 * map NoResultException to null, so a missing package, id or existence row reads as null.
 */
package com.galroto.ctf.releasemanagement.domain;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.common.server.application.domain.ApplPackage;
import com.galroto.ctf.common.server.application.domain.SimpleApplPackageDO;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.server.application.jpa.JPAApplPackage;
import com.galroto.ctf.server.application.jpa.JPAApplPackageAttribute;

import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class JPAApplPackageRepository extends BaseRepositoryImpl<ApplPackage>	implements ApplPackageRepository {

	public JPAApplPackageRepository()	{
		super(ApplPackage.class);
	}

	public ApplPackage create(String applicationId, String environmentId, String
			releaseFolderId, String status, String description, boolean isLocked){
		JPAApplPackage pkg = new JPAApplPackage();
		pkg.setStatus(status);
		pkg.setApplicationId(applicationId);
		pkg.setEnvironmentId(environmentId);
		pkg.setDescription(description);
		pkg.setReleaseFolderId(releaseFolderId);
		pkg.setIsLocked(isLocked);
		super.create(pkg);
		return pkg;
	}

	public ApplPackage findApplPackageById(String packageId){
		TypedQuery<JPAApplPackage> query=null;
		try	{
			query = getEntityManager()
					.createNamedQuery("findApplPackageById",
							JPAApplPackage.class);
			query.setParameter("packageId", packageId);
			return (ApplPackage) query.getSingleResult();
		}	catch	(NoResultException e)	{
			return null;
		}
	}

	/**
	 * The named query is untyped, so the result is cast unchecked to a list of strings; its
	 * element type depends on what the query selects.
	 */
	public List<String> listApplPackagesByProject(String projectId)	{
		try	{
			Query query = getEntityManager()
					.createNamedQuery("listApplPackagesByProjectId");
			query.setParameter("projectId", projectId);
			return (List<String>) query.getResultList();
		}	catch	(NoResultException e)	{
			return null;
		}
	}

	/**
	 * Returns the Item the doesApplPackageExists query selects for the id, or null when no row
	 * matches, so callers test for null rather than a boolean.
	 */
	public Item isValidApplPackage(String packageId){
		try	{
			TypedQuery<Item> query = getEntityManager()
					.createNamedQuery(
							"doesApplPackageExists",
							Item.class);
			query.setParameter("id", packageId);
			return query.getSingleResult();
		}	catch	(NoResultException e){
			return null;
		}
	}

	/**
	 * The name is looked up within one project; null means no match, and more than one match
	 * raises an exception from getSingleResult.
	 */
	public String findApplPackageIdByName(String name, String projectId){
		TypedQuery<String> query=null;
		query = getEntityManager().createNamedQuery(
				"findApplPackageIdByName", String.class);
		query.setParameter("name", name);
		query.setParameter("projectId", projectId);
		try {
			return query.getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	}

	/**
	 * The untyped query's raw result list is returned as SimpleApplPackageDO objects without a
	 * check, so the query has to select that type.
	 */
	public List<SimpleApplPackageDO> getApplPackagesforApplication(String applicationId){
		Query query = getEntityManager().createNamedQuery("getApplPackageDetailsForApplication");
		query.setParameter("applicationId", applicationId);
		return query.getResultList();
	}

	@Override
	public boolean isFieldUsedForPackage(String fieldId) {
		TypedQuery<JPAApplPackageAttribute> query;
		query = getEntityManager().createNamedQuery("isFieldUsedApplPackage", JPAApplPackageAttribute.class);
		query.setParameter("fieldId", fieldId);
		// True when the isFieldUsedApplPackage query yields at least one attribute row for the
		// field; an empty list gives false.
		return query.getResultList().size() > 0;
	}
}
