/*
 * Declares the persistence operations for application configuration entries. Every lookup is
 * scoped to a project key and then narrowed by entry name, application name, or both. Lookups that
 * expect a row declare NoSuchObjectException, while the list lookup by application does not.
 */
package com.galroto.ctf.configuration.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.configuration.model.AppConfiguration;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.List;

public interface AppConfigurationRepository extends BaseRepository<AppConfiguration> {
	
	
	/**
	 * Returns all entries stored under the given project.
	 */
	Iterable<AppConfiguration> findAppConfigurationByProject(ProjectKey projectId) throws NoSuchObjectException;
	
	/**
	 * Identifies the row by project, application and name, then overwrites its value.
	 */
	void updateAppConfiguration(ProjectKey projectId, String application, String name,  String value, String currentUserId) throws NoSuchObjectException;
	
	AppConfiguration findAppConfigurationByName(ProjectKey projectId,  String name) throws NoSuchObjectException;
	
	AppConfiguration createAppConfiguration(ProjectKey projectId, String application, String name, String value, String currentUserId);

	/**
	 * Declares no checked exception, so an application with no stored entries yields an empty list
	 * rather than a failure.
	 */
	List<AppConfiguration> findAppConfigurationsByApp(ProjectKey projectId, String application);
}
