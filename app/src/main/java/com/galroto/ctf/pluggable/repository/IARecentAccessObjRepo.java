package com.galroto.ctf.pluggable.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.pluggable.model.IARecentAccessObj;
import com.jalvinex.sf.server.types.RecentAccessKey;

/**
 * Only creation is declared here. Each stored object pairs a RecentAccessKey with the id of the
 * accessed object.
 */
public interface IARecentAccessObjRepo extends BaseRepository<IARecentAccessObj> {

    /**
     * Creates an object that stores the recently linked artifact that is
     * dependent on recent access key association.
     *
     * @param name - The recent access key
     * @param objectId - The object that has to be stored for recently accessed.
     * @return object - {@link IARecentAccessObj} model that stores recent access info
     */
    IARecentAccessObj create(RecentAccessKey name, String objectId);
}
