/*
 * Looks up one Preference by object type and name, narrowed by user, by folder or by both, or else
 * by application and name.
 */
package com.galroto.ctf.core.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Preference;

public interface PreferenceRepository extends BaseRepository<Preference> {

	Preference findByAll(String objectType, String preferenceName, String userId, String folderId);

    Preference findByFolder(String objectType, String preferenceName, String folderId);

	Preference findByUser(String objectType, String preferenceName, String userId);

	Preference findByApplication(String application, String name);

}
