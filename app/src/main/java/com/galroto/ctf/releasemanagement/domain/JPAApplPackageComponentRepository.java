/*
 * Implements the package component repository on JPA and fills in display names on the components
 * returned by its package and id lookups. findComponentsByPkgId resolves the package through
 * ApplPackageRepository to get its application id, then matches names by component id against
 * ApplicationComponentRepository's components for that application. findPkgComponentById looks up
 * a single name the same way. create persists through the base repository, while updates and
 * deletes only set fields on the entity passed in; those fields are written when the persistence
 * context flushes.
 */
package com.galroto.ctf.releasemanagement.domain;

import com.galroto.ctf.application.domain.ApplicationComponentRepository;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.common.server.application.domain.ApplPackage;
import com.galroto.ctf.common.server.application.domain.ApplPackageComponent;
import com.galroto.ctf.common.server.application.domain.ApplicationComponent;
import com.galroto.ctf.server.application.jpa.JPAApplPackageComponent;
import com.galroto.ctf.server.application.jpa.JPAApplicationComponent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

public class JPAApplPackageComponentRepository extends BaseRepositoryImpl<ApplPackageComponent>
		implements ApplPackageComponentRepository {

	public JPAApplPackageComponentRepository(){
		super(ApplPackageComponent.class);
	}
	/**
	 * Both repositories are field-injected and are unset until the container injects them; both
	 * name-resolving lookups depend on them.
	 */
	@Inject
	ApplicationComponentRepository applicationComponentRepository;
	@Inject
	ApplPackageRepository applPackageRepository;

	/**
	 * Both user fields take createdById and both dates take one timestamp; the component starts
	 * not deleted, with version 99, before the base create persists it.
	 */
	public ApplPackageComponent create(String applCompId, String packageData, String createdById, String packageId){
		ApplPackageComponent packageComponent = new JPAApplPackageComponent();
		Date date = new Date();
		packageComponent.setApplCompId(applCompId);
		packageComponent.setApplPackageData(packageData);
		packageComponent.setCreatedById(createdById);
		packageComponent.setLastModifiedById(createdById);
		packageComponent.setDateCreated(date);
		packageComponent.setDateLastModified(date);
		packageComponent.setIsDeleted(false);
		packageComponent.setApplPackageId(packageId);
		packageComponent.setVersion(99);
		super.create(packageComponent);
		return packageComponent;
	}

	public List<JPAApplPackageComponent> findComponentsByPkgId(String packageId)	{
		TypedQuery<JPAApplPackageComponent> query;
		query = getEntityManager().createNamedQuery("findPkgComponentsByPkgId", JPAApplPackageComponent.class);
		query.setParameter("pkgId", packageId);
		List<JPAApplPackageComponent> packageComponents = query.getResultList();
		// Example: package P of application A has components with applCompId c1 and c9, and A's
		// components map c1 to "web"; c1 gets the name "web", while c9 is left without a name
		// being set.
		ApplPackage applPackage = applPackageRepository.findApplPackageById(packageId);
		List<JPAApplicationComponent> applicationComponents = applicationComponentRepository.findComponentsByApplId(applPackage.getApplicationId());
		Map<String, String> applComponentMap = getApplCompKeyValue(applicationComponents);
		for(JPAApplPackageComponent packageComponent: packageComponents) {
			if(applComponentMap.containsKey(packageComponent.getApplCompId())){
				packageComponent.setComponentName(applComponentMap.get(packageComponent.getApplCompId()));
			}
		}
		return packageComponents;
	}

	/**
	 * Names are filled in before detaching, so the returned components carry them, while later
	 * edits are not saved.
	 */
	public List<JPAApplPackageComponent> findComponentsByPkgIdDetached(String packageId)	{
		List<JPAApplPackageComponent> pckgComponents;
		pckgComponents = findComponentsByPkgId(packageId);
		for(JPAApplPackageComponent pckgComponent: pckgComponents){
			getEntityManager().detach(pckgComponent);
		}
		return pckgComponents;
	}

	/**
	 * Unlike the attribute repository, this does not flush; the change is written with the next
	 * flush or commit.
	 */
	public void setApplPackageComponentData(ApplPackageComponent packageComponent, String packageData, String currentUserId){
		Date date = new Date();
		packageComponent.setApplPackageData(packageData);
		packageComponent.setLastModifiedById(currentUserId);
		packageComponent.setDateLastModified(date);
	}

	public void deleteComponentByPkgId(String pkgId, String currentUserId){
		TypedQuery<JPAApplPackageComponent> query;
		// Uses findPkgCompsByPkgIdNoCheck, a different named query from the lookup's
		// findPkgComponentsByPkgId, and does no name resolution, since the rows are only flagged
		// deleted.
		query = getEntityManager().createNamedQuery("findPkgCompsByPkgIdNoCheck", JPAApplPackageComponent.class);
		query.setParameter("pkgId", pkgId);
		List<JPAApplPackageComponent> jpaPkgComponents = query.getResultList();

		Date modifiedDate = new Date();
		for(JPAApplPackageComponent jpaPkgComponent: jpaPkgComponents){
			jpaPkgComponent.setIsDeleted(true);
			jpaPkgComponent.setDateLastModified(modifiedDate);
			jpaPkgComponent.setLastModifiedById(currentUserId);
		}
	}

	public ApplPackageComponent findPkgComponentById(String pkgCompId){
		TypedQuery<JPAApplPackageComponent> query;
		query = getEntityManager().createNamedQuery("findPkgComponentById", JPAApplPackageComponent.class);
		query.setParameter("pkgCompId", pkgCompId);
		try {
			JPAApplPackageComponent component = query.getSingleResult();
			// The name is set only when the linked application component is found; otherwise the
			// component is returned without one. No match at all yields null.
			if(component != null){
				ApplicationComponent appComponent = applicationComponentRepository.findApplComponentById(component.getApplCompId());
				if(appComponent != null){
					component.setComponentName(appComponent.getComponentName());
				}
			}
			return component;
		} catch (NoResultException e) {
			return null;
		}
	}

	public void deleteApplPackageComponentById(ApplPackageComponent pkgComp, String currentUserId) {
		pkgComp.setIsDeleted(true);
		pkgComp.setLastModifiedById(currentUserId);
		pkgComp.setDateLastModified(new Date());
	}

	public List<JPAApplPackageComponent> getApplPackageComponentsForApplication (String applicationId) {
		TypedQuery<JPAApplPackageComponent> query;
		query = getEntityManager().createNamedQuery("getApplPackageComponentsForApplication", JPAApplPackageComponent.class);
		query.setParameter("applicationId", applicationId);
		return query.getResultList();
	}


	/**
	 * Builds an id-to-name map from the application components; if two share an id, the later
	 * one's name wins.
	 */
	private Map<String, String> getApplCompKeyValue (List<JPAApplicationComponent> components) {
		Map<String, String> applIdNameMap = new HashMap<String, String>();
		for(JPAApplicationComponent component: components) {
			applIdNameMap.put(component.getId(),component.getComponentName());
		}
		return applIdNameMap;
	}
}
