/*
 * Declares the storage contract for application packages, each tied to an application, environment
 * and release folder with a status, description and lock flag. Lookups go by id, by name within a
 * project, by project or by application, and isFieldUsedForPackage reports whether any package
 * attribute uses a field.
 */
package com.galroto.ctf.releasemanagement.domain;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.common.server.application.domain.ApplPackage;
import com.galroto.ctf.common.server.application.domain.SimpleApplPackageDO;
import com.galroto.ctf.core.model.Item;

import java.util.List;

public interface ApplPackageRepository extends BaseRepository<ApplPackage>	{

	public ApplPackage create(String applicationId, String environmentId, String releaseFolderId, String status, String description, boolean isLocked);
	public ApplPackage findApplPackageById(String packageId);
	public List<String> listApplPackagesByProject(String projectId);
	public Item isValidApplPackage(String packageId);
	public String findApplPackageIdByName(String name,String projectId);
	public List<SimpleApplPackageDO> getApplPackagesforApplication(String applicationId);
	public boolean isFieldUsedForPackage(String fieldId);
}
