/*
 * Builds one paged list entity of detailed artifacts from either of two row list types. Arranged
 * rows get links to TrackerArtifactController, and detail rows get links to
 * PlanningFolderArtifactController. Both overloads clamp the offset into the list, slice out the
 * requested rows and convert each one with the version. Each then adds a createArtifact POST link
 * to the resource path and a list link to the listArtifacts method. Neither overload adds self,
 * next or previous links.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.galroto.ctf.rest.tracker.controller.PlanningFolderArtifactController;
import com.galroto.ctf.rest.tracker.controller.TrackerArtifactController;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailArrangedList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailArrangedRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "ListArtifacts", description = "Model to describe about list of Artifacts")
@EntityVersion(1)
public class ListArtifactEntity extends PagedEntityCollection<GetDetailedArtifactEntity> {

    public ListArtifactEntity(Collection<GetDetailedArtifactEntity> items, int offset, int pageSize, int total) {
        super(items, offset, pageSize, total);
    }

    public static ListArtifactEntity fromArtifactList(ArtifactDetailArrangedList<ArtifactDetailArrangedRow> list,
            String sourceId, int offset, int count, int version) {
        Collection<GetDetailedArtifactEntity> artifacts = new ArrayList<GetDetailedArtifactEntity>();
        int total = list.size();
        // A negative count asks for everything from the offset on. A count of zero stays zero and
        // gives an empty page.
        if (count < 0) {
            count = total;
        }
        int useOffset = offset < 0 ? 0 : (offset >= total ? total : offset);

        // Total 10, offset 7 and count 5 give useCount 3, so rows 7 to 9 are converted.
        int useCount = count > total - useOffset ? (total - useOffset) : count;
        if (useCount > 0) {
            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                ArtifactDetailArrangedRow row = list.get(i);
                GetDetailedArtifactEntity entity = GetDetailedArtifactEntity.fromArtifactRow(row, version);
                artifacts.add(entity);
            }
        }
        ListArtifactEntity listEntity = new ListArtifactEntity(artifacts, useOffset, useCount, total);

        // Link to create an artifact
        Link link = new Link("~" + UriBuilder.fromResource(TrackerArtifactController.class).build(sourceId).getPath()
                .toString());
        listEntity.getLinks().add("createArtifact", link.getHref(), "POST");

        // Link to list artifacts
        link = Link.toMethod(TrackerArtifactController.class, "listArtifacts", sourceId);
        listEntity.getLinks().add("list", link.getHref(), "POST");

        return listEntity;
    }

    /**
     * Unlike the arranged overload, this one treats a count of zero like a negative one. Any count
     * of 0 or less sets useCount to total, even when the offset is above 0.
     */
    public static ListArtifactEntity fromArtifactList(ArtifactDetailList<ArtifactDetailRow> list, String sourceId,
            int offset, int count, int version) {
        Collection<GetDetailedArtifactEntity> artifacts = new ArrayList<GetDetailedArtifactEntity>();
        int total = list.size();
        int useOffset = offset < 0 ? 0 : (offset >= total ? total : offset);

        int useCount;
        if (count <= 0) {
            useCount = total;
        }
        else {
            useCount = count > total - useOffset ? (total - useOffset) : count;
        }

        if (useCount > 0) {
            int startIndex = useOffset;
            // Caps the loop end at total, which keeps the index inside the list when useCount is
            // total and the offset is above 0.
            int endIndex = useOffset + useCount >= total ? total : useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                ArtifactDetailRow row = list.get(i);
                GetDetailedArtifactEntity entity = GetDetailedArtifactEntity.fromArtifactDetailRow(row, version);
                artifacts.add(entity);
            }
        }
        ListArtifactEntity listEntity = new ListArtifactEntity(artifacts, useOffset, useCount, total);

        // Link to create an artifact
        Link link = new Link("~" + UriBuilder.fromResource(PlanningFolderArtifactController.class)
                .build(sourceId).getPath().toString());
        listEntity.getLinks().add("createArtifact", link.getHref(), "POST");

        // Link to list artifacts
        link = Link.toMethod(PlanningFolderArtifactController.class, "listArtifacts", sourceId);
        listEntity.getLinks().add("list", link.getHref(), "POST");

        return listEntity;
    }

}
