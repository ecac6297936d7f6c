/*
 * Declares the storage contract for attribute values attached to an application package. It covers
 * creating an attribute, finding attributes by package, by id or by application, changing a value,
 * and flagging attributes deleted under the acting user's id.
 */
package com.galroto.ctf.releasemanagement.domain;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.common.server.application.domain.ApplPackageAttribute;
import com.galroto.ctf.server.application.jpa.JPAApplPackageAttribute;

import java.util.List;

public interface ApplPackageAttributeRepository extends
		BaseRepository<ApplPackageAttribute> {

	public ApplPackageAttribute create(String attrTypeId, String attrTypeValue, String createdById, String packageId);
	public List<JPAApplPackageAttribute> findAttributesByPkgId(String packageId);
	/**
	 * Returns the same rows as findAttributesByPkgId, but detached, so later changes to them are
	 * not written back.
	 */
	public List<JPAApplPackageAttribute> findAttributesByPkgIdDetached(String packageId);
	public void setApplPackageAttributeData(ApplPackageAttribute packageAttribute, String attrTypeValue, String currentUserId);
	public void deleteApplPackageAttributes(String packageId, String currentUserId);
	public ApplPackageAttribute findPkgAttributeById(String pkgAttrId);
	public void deleteApplPackageAttributeById(ApplPackageAttribute pkgAttribute, String currentUserId);
	public List<JPAApplPackageAttribute> getApplPackageAttributesForApplication(String applicationId);
}
