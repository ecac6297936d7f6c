package com.galroto.ctf.core.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Preference;

public interface PreferenceRepository extends BaseRepository<Preference> {

	/**
	 * Four lookups, from the most specific to the least: application with user and folder, with
	 * folder only, with user only, or alone.
	 */
	Preference findByAll(String application, String user, String folder, String name);

    Preference findByFolder(String application, String folder, String name);

	Preference findByUser(String application, String user, String name);

	Preference findByApplication(String application, String name);

}
