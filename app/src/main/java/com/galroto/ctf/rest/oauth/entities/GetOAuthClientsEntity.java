/*
 * Wraps one page of client entities and adds self, next and previous links that carry offset and
 * count query parameters. fromClientsList builds the page and then derives each link from the
 * controller's resource path through getLink.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.galroto.ctf.rest.oauth.controller.OAuthClientController;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

/**
 * Represents collection of  oauth clients entities.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetOAuthClientsEntity extends PagedEntityCollection<GetOAuthClientEntity> {
   
    public GetOAuthClientsEntity( Collection<GetOAuthClientEntity> items, int offset, int pageSize, int total) {
        super(items, offset, pageSize, total);
    }

    public static GetOAuthClientsEntity fromClientsList(Collection<GetOAuthClientEntity> client,
                                                      int count, int useCount, int useOffset, int total) {
        
        GetOAuthClientsEntity result = new GetOAuthClientsEntity(client, useOffset, useCount, total);

        UriBuilder uriBuilder = UriBuilder.fromResource(OAuthClientController.class);
        Link selfLink = getLink(uriBuilder, useOffset, useCount);
        result.getLinks().addSelf(selfLink);

        // A next link exists only when the page size is positive and more items remain. With
        // offset 20, count 10 and total 45, the next link is offset 30, count 10; with a total of
        // 30 there is none.
        boolean hasNextLink = useCount > 0 && ((useOffset + useCount) < total);
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(uriBuilder, nextOffset, nextCount);
            result.getLinks().add("next", nextLink);
        }
        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // The previous page uses count rather than useCount and is clamped at zero: offset 5
            // with count 10 gives offset 0 and count 5.
            int prevOffset = useOffset - count;
            int prevCount = count;
            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }
            Link prevLink = getLink(uriBuilder, prevOffset, prevCount);
            result.getLinks().add("previous", prevLink);
        }
        return result;
    }

    private static Link getLink(UriBuilder pathBuilder, int offset, int count) {
        // Only the resource's path is kept, so the query holds just offset and count.
        UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build().getPath())
            .queryParam("offset", offset).queryParam("count",  count );
        return new Link("~" + uriBuilder.build().toString());
    }
}
