/*
 * Declares the storage contract for a project's environments, each with a title, description,
 * display order and environment type id. Environments are created, updated and flagged deleted
 * under the acting user's id, and are looked up by id, detached by id, by project or by
 * environment type.
 */
package com.galroto.ctf.releasemanagement.domain;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.common.server.application.domain.Environment;

public interface EnvironmentRepository extends BaseRepository<Environment> {

	public Environment create(String projectId, String title,
			String description, int displayOrder, String envrTypeId,
			String currentUserId);

	public Environment findEnvironmentById(String envrId);

	public void deleteEnvironment(Environment environment, String currentUserId);

	public Environment findEnvironmentByIdDetached(String envrId);

	public void setEnvironmentData(Environment environment, String title, String description,
			int displayOrder, String envrTypeId, String currentUserId);

	public Iterable<Environment> findEnvironmentsForProject(String projectId);

	public Iterable<Environment> findEnvironmentsForEnvironmentType(String envrTypeId);

}
