/*
 * Wraps a list of artifact entities as an unpaged collection. fromArtifactList converts each row
 * with GetArtifactEntity.fromArtifactRow using one shared entity version, keeping iteration order,
 * and setLinks attaches collection-level links afterwards.
 */
package com.galroto.ctf.rest.frs.entities;

import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;

import java.util.ArrayList;
import java.util.Collection;

public class GetArtifactsEntity extends UnpagedEntityCollection<GetArtifactEntity> {
    public GetArtifactsEntity(Collection<GetArtifactEntity> items) {
        super(items);
    }

    public void setLinks(LinkMap links) {
        this.links = links;
    }

    /**
     * An empty list yields an empty collection without calling fromArtifactRow, so an unsupported
     * entityVersion throws only when at least one row exists.
     */
    public static GetArtifactsEntity fromArtifactList(
            ArtifactList<ArtifactRow> artifactList,
            int entityVersion) {
        Collection<GetArtifactEntity> entities = new ArrayList<>();
        for (ArtifactRow artifactRow : artifactList) {
            GetArtifactEntity entity = GetArtifactEntity.fromArtifactRow(artifactRow, entityVersion);
            entities.add(entity);
        }
        return new GetArtifactsEntity(entities);
    }
}
