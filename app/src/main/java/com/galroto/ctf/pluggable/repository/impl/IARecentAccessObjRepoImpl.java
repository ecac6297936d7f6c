/*
 * Persists one recently accessed item, using the recent access key's guid as its id and cutting
 * the title to fit a length limit.
 */
package com.galroto.ctf.pluggable.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.pluggable.model.IARecentAccessObj;
import com.galroto.ctf.pluggable.repository.IARecentAccessObjRepo;
import com.jalvinex.sf.server.types.RecentAccessKey;

/**
 * To store the data about the current recent viewed item.
 */
public class IARecentAccessObjRepoImpl extends BaseRepositoryImpl<IARecentAccessObj>
    implements IARecentAccessObjRepo {

    public IARecentAccessObjRepoImpl() {
        super(IARecentAccessObj.class);
    }

    public IARecentAccessObj create(RecentAccessKey recentAccessKey, String title) {
        IARecentAccessObj iRA = new IARecentAccessObj();
        iRA.setId(recentAccessKey.getGuid());
        if (title != null) {
            // Titles over 255 characters become their first 250 characters plus "...", so a
            // 300-character title becomes 253 characters. A title of exactly 255 characters is
            // kept, and null is stored as null.
            if (title.length() > 255) {
                title = title.substring(0, 250) + "...";
            }
        }
        iRA.setTitle(title);
        super.create(iRA);

        return iRA;
    }
}
