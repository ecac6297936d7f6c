/*
 * Builds one page of repository entities from a repository list, with optional self, next and
 * previous links that repeat the sort field and carry page offsets and counts. The offset and
 * count are first clamped to the list size. The rows in that range are then converted to entities.
 * The links are derived from the clamped values.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "Collection of repositories")
@EntityVersion(1)
public class GetRepositoriesEntity extends PagedEntityCollection<GetSimpleRepositoryEntity> {

    /**
     * Arrays.asList gives a fixed-size list whose elements can still be replaced through set,
     * which is the mutable-collection warning suppressed here.
     */
    @SuppressFBWarnings(value = "MS_MUTABLE_COLLECTION")
    public static final List<String> REPOSITORIES_SORTING_ALLOWED_FIELDS = Arrays.asList(
            "id", "title",
            "description", "commitsThisWeek");

    public GetRepositoriesEntity(Collection<GetSimpleRepositoryEntity> items, int offset, int pageSize,
            int total) {
        super(items, offset, pageSize, total);
    }

    public static GetRepositoriesEntity fromRepositoryList(UriBuilder uriBuilder,
            RepositoryList repoList, boolean addLinks, String sortby, int offset, int count,
            boolean detail, int resourceVersion) {
        final List<GetSimpleRepositoryEntity> repoEntities = new ArrayList<>();
        final int total = repoList == null ? 0 : repoList.size();
        // The offset is clamped to the range 0 to total, so an offset past the end gives an empty
        // page instead of an index error.
        final int useOffset = offset < 0 ? 0 : offset >= total ? total : offset;
        // A negative count means all rows; this adjusted count is also the step size for the
        // previous link.
        if (count < 0) {
            count = total;
        }
        // Example: total 10, offset 8, count 5 gives useOffset 8 and useCount 2, so rows 8 and 9
        // are returned.
        final int useCount = count > total - useOffset ? total - useOffset : count;
        if (useCount > 0) {
            final int startIndex = useOffset;
            final int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                // Each element of the list is cast to RepositoryRow, so any other element type
                // fails with ClassCastException.
                final RepositoryRow rRow = (RepositoryRow) repoList.get(i);
                final GetSimpleRepositoryEntity repoEntity = GetSimpleRepositoryEntity
                        .fromRepositoryRow(rRow, detail, resourceVersion);
                repoEntities.add(repoEntity);
            }
        }
        final GetRepositoriesEntity result = new GetRepositoriesEntity(repoEntities, useOffset, useCount, total);
        if (addLinks) {
            final Link selfLink = getLink(uriBuilder, sortby, useOffset, useCount);
            result.getLinks().addSelf(selfLink);

            // A next link is added only if rows remain after this page; in the example, 8 + 2 = 10
            // is not below 10, so there is none.
            final boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
            if (hasNextLink) {
                final int nextOffset = useOffset + useCount;
                final int nextCount = useCount;
                final Link nextLink = getLink(uriBuilder, sortby, nextOffset, nextCount);
                result.getLinks().add("next", nextLink);
            }

            final boolean hasPrevLink = useOffset > 0;
            if (hasPrevLink) {
                // The step back uses the requested count, not the clamped one. In the example the
                // previous page is offset 3, count 5. With offset 2 and count 5, the offset would
                // be -3, so it becomes 0 with count 2.
                int prevOffset = useOffset - count;
                int prevCount = count;
                if (prevOffset < 0) {
                    prevOffset = 0;
                    prevCount = useOffset;
                }
                final Link prevLink = getLink(uriBuilder, sortby, prevOffset, prevCount);
                result.getLinks().add("previous", prevLink);
            }
        }
        return result;
    }

    private static Link getLink(UriBuilder pathBuilder, String sortby, int offset, int count) {
        // The builder is cloned so that the query parameters of one link do not build up in the
        // caller's builder across the self, next and previous links.
        final UriBuilder uriBuilder = pathBuilder.clone()
                .queryParam("sortby", sortby)
                .queryParam("offset", offset)
                .queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());
    }

}
