/*
 * Declares the storage contract for package components, each tying an application component id to
 * package data. It covers creating one, finding them by package, by id or by application,
 * replacing the data, and flagging them deleted under the acting user's id.
 */
package com.galroto.ctf.releasemanagement.domain;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.common.server.application.domain.ApplPackageComponent;
import com.galroto.ctf.server.application.jpa.JPAApplPackageComponent;

import java.util.List;

public interface ApplPackageComponentRepository extends
		BaseRepository<ApplPackageComponent> {

	public ApplPackageComponent create(String applCompId, String packageData, String createdById, String packageId);
	public List<JPAApplPackageComponent> findComponentsByPkgId(String packageId);
	/**
	 * Detached variant of findComponentsByPkgId; edits to the returned objects are not written
	 * back.
	 */
	public List<JPAApplPackageComponent> findComponentsByPkgIdDetached(String packageId);
	public void setApplPackageComponentData(ApplPackageComponent packageComponent, String packageData, String currentUserId);
	public void deleteComponentByPkgId(String pkgId, String currentUserId);
	public ApplPackageComponent findPkgComponentById(String pkgCompId);
	public void deleteApplPackageComponentById(ApplPackageComponent pkgComp, String currentUserId);
	public List<JPAApplPackageComponent> getApplPackageComponentsForApplication(String applicationId);
}
