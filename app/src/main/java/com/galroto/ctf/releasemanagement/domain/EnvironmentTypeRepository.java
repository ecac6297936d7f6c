/*
 * Declares the storage operations for environment types: creating one, finding by id, name or
 * project, checking whether a name is taken or an id has relations, updating and deleting, with
 * the acting user's id passed to every write.
 */
package com.galroto.ctf.releasemanagement.domain;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.common.server.application.domain.EnvironmentType;

public interface EnvironmentTypeRepository extends
		BaseRepository<EnvironmentType> {

	/**
	 * The creating user is passed in explicitly.
	 */
	public EnvironmentType create(String projectId, String envTypeName,
			String environmentTypeClass, int displayOrder, String iconFileId,
			String currentUserId);

	/**
	 * The name check takes a project id along with the name.
	 */
	public boolean isEnvironmentTypeNameExits(String envrTypeName, String projectId);

	public EnvironmentType findEnvironmentTypeById(String envrTypeId);

	public void deleteEnvironmentType(EnvironmentType environmentType,
			String currentUserId);

	/**
	 * Receives the entity to change plus its new values.
	 */
	void setEnvironmentTypeData(EnvironmentType envrType, String envrTypeName, String envrTypeClass, int displayOrder,
                               String iconFileId,String currentUserId);

	/**
	 * The name lookup also takes the project id.
	 */
	public String findEnvironmentTypeIdByName(String name, String projectId);

	public EnvironmentType findEnvironmentTypeByIdDetached(String envrTypeId);

    boolean isEnvironmentTypeIdHasRelation(String envrTypeId);

    Iterable<EnvironmentType> findEnvironmentTypesForProject(String projectId);
}
