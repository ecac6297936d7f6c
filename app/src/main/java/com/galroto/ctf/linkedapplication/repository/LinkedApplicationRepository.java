/*
 * Persistence contract for linked applications: the generic base repository operations plus one
 * factory method that builds and stores an entity from typed keys.
 */
package com.galroto.ctf.linkedapplication.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.linkedapplication.model.LinkedApplication;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.StoredFileKey;

public interface LinkedApplicationRepository extends BaseRepository<LinkedApplication> {

    /**
     * In the implementation, iconKey may be null, and the new entity is returned after it is
     * stored.
     */
    LinkedApplication create(LinkedApplicationKey id, Folder folder, String title, String applicationUrl, String applicationType,
               StoredFileKey iconKey, int displayOrder, boolean ssoEnabled, boolean visibility, String toolType);
    
}
