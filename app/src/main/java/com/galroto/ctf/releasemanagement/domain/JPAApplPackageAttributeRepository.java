/*
 * Implements the package attribute repository on JPA. create fills a new entity and persists it
 * through the base repository, lookups run named queries on the entity manager, and the update and
 * delete methods set fields on the entity passed in. Nothing is removed: deletion sets the deleted
 * flag plus the audit fields. These reach the database when the persistence context flushes, so
 * they take effect only on managed entities, not on ones returned by
 * findAttributesByPkgIdDetached.
 */
package com.galroto.ctf.releasemanagement.domain;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.common.server.application.domain.ApplPackageAttribute;
import com.galroto.ctf.server.application.jpa.JPAApplPackageAttribute;

import java.util.Date;
import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

public class JPAApplPackageAttributeRepository extends BaseRepositoryImpl<ApplPackageAttribute> implements ApplPackageAttributeRepository {

	public JPAApplPackageAttributeRepository()	{
		super(ApplPackageAttribute.class);
	}

	/**
	 * Creator and last modifier both get createdById, and both dates get one timestamp, so a new
	 * attribute looks unmodified; it starts not deleted, with version 99, before the base create
	 * persists it.
	 */
	public ApplPackageAttribute create(String attrTypeId, String attrTypeValue, String createdById, String packageId){
		JPAApplPackageAttribute packageAttribute = new JPAApplPackageAttribute();
		Date date = new Date();
		packageAttribute.setAttrTypeId(attrTypeId);
		packageAttribute.setAttrValue(attrTypeValue);
		packageAttribute.setCreatedById(createdById);
		packageAttribute.setLastModifiedById(createdById);
		packageAttribute.setDateCreated(date);
		packageAttribute.setDateLastModified(date);
		packageAttribute.setIsDeleted(false);
		packageAttribute.setApplPackageId(packageId);
		packageAttribute.setVersion(99);
		super.create(packageAttribute);
		return packageAttribute;
	}

	public List<JPAApplPackageAttribute> findAttributesByPkgId(String packageId){
		TypedQuery<JPAApplPackageAttribute> query;
		query = getEntityManager().createNamedQuery("findPkgAttrByPkgId", JPAApplPackageAttribute.class);
		query.setParameter("pkgId", packageId);
		return query.getResultList();
	}

	/**
	 * Detaches each result after the query, so the caller can change the returned objects without
	 * those changes being written at the next flush.
	 */
	public List<JPAApplPackageAttribute> findAttributesByPkgIdDetached(String packageId){
		List<JPAApplPackageAttribute> pckgAttributes;
		pckgAttributes = findAttributesByPkgId(packageId);

		for(JPAApplPackageAttribute pckgAttr: pckgAttributes){
			getEntityManager().detach(pckgAttr);
		}
		return pckgAttributes;
	}

	public void setApplPackageAttributeData(ApplPackageAttribute packageAttribute, String attrTypeValue, String currentUserId){
		Date date = new Date();
		packageAttribute.setAttrValue(attrTypeValue);
		packageAttribute.setDateLastModified(date);
		packageAttribute.setLastModifiedById(currentUserId);
		// Flushes at once, so the new value and audit fields are written, and any database error
		// surfaces, inside this call rather than at commit.
		getEntityManager().flush();
	}

	/**
	 * Flags every attribute of the package with one shared timestamp; an empty result changes
	 * nothing.
	 */
	public void deleteApplPackageAttributes(String packageId, String currentUserId){
		TypedQuery<JPAApplPackageAttribute> query;
		query = getEntityManager().createNamedQuery("findPkgAttrByPkgId", JPAApplPackageAttribute.class);
		query.setParameter("pkgId", packageId);
		List<JPAApplPackageAttribute> jpaPkgAttributes = query.getResultList();

		Date modifiedDate = new Date();
		for(JPAApplPackageAttribute jpaPkgAttr: jpaPkgAttributes){
			jpaPkgAttr.setIsDeleted(true);
			jpaPkgAttr.setDateLastModified(modifiedDate);
			jpaPkgAttr.setLastModifiedById(currentUserId);
		}
	}

	public ApplPackageAttribute findPkgAttributeById(String pkgAttrId){
		TypedQuery<JPAApplPackageAttribute> query;
		query = getEntityManager().createNamedQuery("findPkgAttrById", JPAApplPackageAttribute.class);
		query.setParameter("pkgAttrId", pkgAttrId);
		try {
			// getSingleResult throws when nothing matches, which is mapped to null; more than one
			// match still raises an exception to the caller.
			return (ApplPackageAttribute) query.getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	}

	public void deleteApplPackageAttributeById(ApplPackageAttribute pkgAttribute, String currentUserId){
		pkgAttribute.setIsDeleted(true);
		pkgAttribute.setLastModifiedById(currentUserId);
		pkgAttribute.setDateLastModified(new Date());
	}

	public List<JPAApplPackageAttribute> getApplPackageAttributesForApplication (String applicationId){
		TypedQuery<JPAApplPackageAttribute> query;
		query = getEntityManager().createNamedQuery("getApplPackageAttributesForApplication", JPAApplPackageAttribute.class);
		query.setParameter("applicationId", applicationId);
		return query.getResultList();
	}
}
