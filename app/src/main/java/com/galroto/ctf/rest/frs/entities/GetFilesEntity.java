/*
 * Wraps a list of file entities as an unpaged collection, with null properties left out by the
 * NON_NULL rule. fromFrsFileList converts each row through GetFileEntity.fromFrsFileRow with one
 * shared entity version, in iteration order, so each item has version -1, no planning folder or
 * team, and generated file links.
 */
package com.galroto.ctf.rest.frs.entities;

import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.frs.FrsFileList;
import com.jalvinex.sf.server.services.frs.FrsFileRow;

import java.util.ArrayList;
import java.util.Collection;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)

public class GetFilesEntity extends UnpagedEntityCollection<GetFileEntity> {
    public GetFilesEntity(Collection<GetFileEntity> items) {
        super(items);
    }

    public void setLinks(LinkMap links) {
        this.links = links;
    }

    /**
     * An empty list returns an empty collection and never checks entityVersion.
     */
    public static GetFilesEntity fromFrsFileList(
            FrsFileList<FrsFileRow> fileList,
            int entityVersion) {
        Collection<GetFileEntity> entities = new ArrayList<>();
        for (FrsFileRow fileRow : fileList) {
            GetFileEntity entity = GetFileEntity.fromFrsFileRow(fileRow, entityVersion);
            entities.add(entity);
        }
        return new GetFilesEntity(entities);
    }
}
