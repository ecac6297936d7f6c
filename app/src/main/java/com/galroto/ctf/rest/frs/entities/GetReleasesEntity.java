/*
 * Wraps a list of release rows as one unpaged JSON collection of GetReleaseEntity items,
 * converting each row in iteration order. Links on the collection itself are left for callers to
 * set.
 */
package com.galroto.ctf.rest.frs.entities;

import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.frs.ReleaseList;
import com.jalvinex.sf.server.services.frs.ReleaseRow;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Leaves any null property, such as unset collection links, out of the serialized collection.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetReleasesEntity extends UnpagedEntityCollection<GetReleaseEntity> {

    public GetReleasesEntity(Collection<GetReleaseEntity> items) {
        super(items);
    }

    /**
     * Overwrites the inherited collection links; the factory leaves them untouched.
     */
    public void setLinks(LinkMap links) {
        this.links = links;
    }

    /**
     * With an empty list, entityVersion is never checked and an empty collection is returned. With
     * any rows, a version other than 1 throws on the first conversion.
     */
    public static GetReleasesEntity fromReleaseList(ReleaseList<ReleaseRow> releaseList, int entityVersion) {
        Collection<GetReleaseEntity> entities = new ArrayList<GetReleaseEntity>();
        for (ReleaseRow releaseRow : releaseList) {
            GetReleaseEntity entity = GetReleaseEntity.fromReleaseRow(releaseRow, entityVersion);
            entities.add(entity);
        }
        return new GetReleasesEntity(entities);
    }

}
