/*
 * Builds one page of tag entities from an iterable of domain tags. It clamps the requested offset
 * and count to the number of tags and converts each selected tag with GetTagEntity.fromTagDomain
 * at the requested resource version. It then adds self, next and previous links, each built by
 * getLink as the ProjectTagsController path plus offset and count query parameters.
 */
package com.galroto.ctf.rest.tag.entities;

import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.galroto.ctf.rest.tag.controller.ProjectTagsController;
import com.google.common.collect.Iterables;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

@ApiModel(description = "Model for showing list of tags in a project", value = "GetTagsList")
@EntityVersion(1)
@SuppressWarnings({"checkstyle:MissingJavadocMethod",
                   "common-java:DuplicatedBlocks",
                   "checkstyle:MagicNumber" })
public class GetTagsEntity extends PagedEntityCollection<GetTagEntity> {

    public GetTagsEntity(Collection<GetTagEntity> getTagEntities,
            int offset,
            int pageSize,
            int total) {
        super(getTagEntities, offset, pageSize, total);
    }

    public static GetTagsEntity fromTagsList(
            Iterable<Tag> tagList, String projectId,
            int offset, int count, int resourceVersion) {

        List<GetTagEntity> tags = new ArrayList<>();

        // A null iterable counts as empty, so the page comes back with no tags, total 0 and only a
        // self link.
        int total = tagList == null ? 0 : Iterables.size(tagList);

        // A negative count means "everything", so it is replaced by the total before clamping.
        if (count < 0) {
            count = total;
        }

        // Offset is clamped to [0, total] and count to what remains after it: with total 10,
        // offset 7 and count 5 give useOffset 7 and useCount 3, while offset 12 gives useOffset 10
        // and useCount 0.
        int useOffset = offset < 0 ? 0 : offset >= total ? total : offset;
        int useCount = count > total - useOffset ? total - useOffset : count;

        // get actual tags
        if (useCount > 0) {
            final int startIndex = useOffset;
            final int endIndex = useOffset + useCount;

            for (int i = startIndex; i < endIndex; i++) {
                // Tags are fetched by position with Iterables.get, since the input is only an
                // Iterable.
                Tag row = Iterables.get(tagList, i);

                // A resourceVersion other than 1 makes this throw, so the whole page fails rather
                // than skipping the tag.
                GetTagEntity entity = GetTagEntity.fromTagDomain(row, resourceVersion);
                tags.add(entity);
            }
        }

        GetTagsEntity tagsEntity = new GetTagsEntity(
                tags,
                useOffset,
                useCount,
                total);

        // construct links
        final UriBuilder linkBuilder = UriBuilder.fromResource(ProjectTagsController.class);
        final Link selfLink = getLink(linkBuilder, projectId, useOffset, useCount);
        tagsEntity.getLinks().addSelf(selfLink);

        // construct next link if applicable
        final boolean hasNextLink = useCount > 0 && useOffset + useCount < total;

        if (hasNextLink) {
            final int nextOffset = useOffset + useCount;
            final int nextCount = useCount;
            final Link nextLink = getLink(linkBuilder, projectId, nextOffset, nextCount);
            tagsEntity.getLinks().add("next", nextLink);
        }
        final boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // The previous page steps back by the requested count, not by useCount; if that goes
            // below zero it starts at 0 and covers only the tags before this page. For example,
            // offset 3 with count 5 gives previous offset 0 and count 3.
            int prevOffset = useOffset - count;
            int prevCount = count;
            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }
            final Link prevLink = getLink(linkBuilder, projectId, prevOffset, prevCount);
            tagsEntity.getLinks().add("previous",prevLink);
        }

        return tagsEntity;
    }

    // Expands the controller's path template with projectId, keeps only the path, adds offset and
    // count as query parameters and prefixes the result with "~".
    private static Link getLink(final UriBuilder linkBuilder, String projectId, int offset, int count) {
        UriBuilder uriBuilder = UriBuilder.fromPath(linkBuilder.build(projectId).getPath())
                .queryParam("offset", offset)
                .queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());
    }
}
