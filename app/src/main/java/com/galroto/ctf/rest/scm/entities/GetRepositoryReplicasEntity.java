/*
 * Turns a RepositoryReplicaServerList into an unpaged collection of replica entities, sorting rows
 * by whether they have a status. A row with an empty status counts as unused and one with a status
 * as used. The two flags pick which kinds are kept, and each kept row is converted at the given
 * version with no apiEndpoint, in the order the list yields them.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerList;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection of repository replicas.
 */
@ApiModel("Collection of repository replicas")
public class GetRepositoryReplicasEntity extends UnpagedEntityCollection<GetRepositoryReplicaEntity> {
    public GetRepositoryReplicasEntity(Collection<GetRepositoryReplicaEntity> items) {
        super(items);
    }

    public static GetRepositoryReplicasEntity fromRepositoryReplicaServerList(String repoId,
                                                                              RepositoryReplicaServerList rows,
                                                                              boolean includeUsed,
                                                                              boolean includeUnused,
                                                                              int resourceVersion) {
        List<GetRepositoryReplicaEntity> replicaList = new ArrayList<>();
        // With both flags false the rows are never iterated and the result is an empty collection.
        if (includeUnused || includeUsed) {
            for (Object rRowObj : rows) {
                // The list yields Object, so each element is cast; an element of another type
                // throws ClassCastException.
                RepositoryReplicaServerRow rRow = (RepositoryReplicaServerRow) rRowObj;
                // A replica without a status is unused
                if ((StringUtil.isEmpty(rRow.getStatus()) && includeUnused) ||
                        (!StringUtil.isEmpty(rRow.getStatus()) && includeUsed)) {
                    GetRepositoryReplicaEntity entity = GetRepositoryReplicaEntity
                        .fromRepositoryReplicaServerRow(rRow, null, resourceVersion);
                    replicaList.add(entity);
                }
            }
        }
        return new GetRepositoryReplicasEntity(replicaList);
    }
}
