/*
 * Cuts one page out of an artifact dependency list, converts each row into a dependency entity and
 * wraps the page with its paging numbers and hypermedia links. The offset and count are clamped to
 * the list before slicing. The same clamped values drive the self, next and previous links, which
 * all point at the getChildren path with offset and count query parameters. Fixed links for
 * creating and reading parents and children are added on every call.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.galroto.ctf.rest.tracker.controller.ArtifactDependenciesController;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "ListDependentArtifacts", description = "Model to describe about list of dependent Artifacts")
@EntityVersion(1)
public class ListArtifactDependentEntity extends PagedEntityCollection<GetArtifactDependencyEntity> {

    public ListArtifactDependentEntity(Collection<GetArtifactDependencyEntity> items, int offset, int pageSize,
            int total) {
        super(items, offset, pageSize, total);
    }

    public static ListArtifactDependentEntity fromDependentList(
            ArtifactDependencyList<ArtifactDependencyRow> list, String artifactId, int offset, int count,
            boolean isParent, int version) {
        Collection<GetArtifactDependencyEntity> artifacts = new ArrayList<GetArtifactDependencyEntity>();
        int total = list.size();
        // A negative count means the whole list: with total 10, count -1 becomes 10.
        if (count < 0) {
            count = total;
        }
        // Clamps offset into 0..total. An offset of -3 becomes 0, and 15 with total 10 becomes 10,
        // which leaves useCount at 0 and the page empty.
        int useOffset = offset < 0 ? 0 : (offset >= total ? total : offset);

        // Trims the count to what remains after the offset. Total 10, offset 8 and count 5 give
        // useCount 2, so rows 8 and 9 are converted.
        int useCount = count > total - useOffset ? (total - useOffset) : count;
        if (useCount > 0) {
            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                ArtifactDependencyRow row = list.get(i);
                GetArtifactDependencyEntity entity = GetArtifactDependencyEntity.fromArtifactDependencyRow(row,
                        isParent);
                artifacts.add(entity);
            }
        }
        ListArtifactDependentEntity listEntity = new ListArtifactDependentEntity(artifacts, useOffset, useCount, total);

        // add self link
        Link link = getLink(artifactId, useOffset, useCount);
        listEntity.getLinks().addSelf(link);

        // add parents link
        link = Link.toMethod(ArtifactDependenciesController.class, "createParent", artifactId);
        // The createParent href serves both the POST and the GET relation, so getParent and
        // createParent share one URL.
        listEntity.getLinks().add("createParent", link.getHref(), "POST");
        listEntity.getLinks().add("getParent", link.getHref(), "GET");

        // add children link
        link = Link.toMethod(ArtifactDependenciesController.class, "createChildren", artifactId);
        listEntity.getLinks().add("createChildren", link.getHref(), "POST");
        listEntity.getLinks().add("getChildren", link.getHref(), "GET");

        // add next/previous
        boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(artifactId, nextOffset, nextCount);
            listEntity.getLinks().add("next", nextLink);
        }

        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // Steps back by the requested count, using the count after a negative value was
            // rewritten to total. Offset 8 with count 5 gives a previous link at offset 3, count
            // 5. Offset 3 with count 5 is cut to offset 0, count 3.
            int prevOffset = useOffset - count;
            int prevCount = count;
            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }

            Link prevLink = getLink(artifactId, prevOffset, prevCount);
            listEntity.getLinks().add("previous", prevLink);
        }

        return listEntity;
    }

    /**
     * Builds the getChildren path of ArtifactDependenciesController with artifactId filled in and
     * adds offset and count as query parameters. The result is prefixed with a tilde. Every paging
     * link of this entity therefore targets getChildren, whatever the value of isParent.
     */
    private static Link getLink(String artifactId, int offset, int count) {
        UriBuilder uriBuilder = UriBuilder.fromResource(ArtifactDependenciesController.class)
                .path(ArtifactDependenciesController.class, "getChildren").queryParam("offset", offset)
                .queryParam("count", count);
        return new Link("~" + uriBuilder.build(artifactId).toString());

    }

}
