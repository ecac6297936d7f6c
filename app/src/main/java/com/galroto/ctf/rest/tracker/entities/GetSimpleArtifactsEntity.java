/*
 * Builds one page of artifacts from a service ArtifactList for a paged REST response.
 * fromArtifactList clamps the requested offset and count to the list size and converts each row in
 * that window through GetSimpleArtifactEntity.fromArtifactRow. When a UriBuilder is given, it adds
 * self, next and previous links whose query parameters describe neighbouring windows. Optional
 * icon and folder maps are set separately and omitted from the JSON when empty.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

public class GetSimpleArtifactsEntity extends PagedEntityCollection<GetSimpleArtifactEntity> {
   
    private LinkMap trackerIcons;
    private Map<String, FilterArtifactsResponseEntity.TfObjectInfo> folders;
    
    public GetSimpleArtifactsEntity(Collection<GetSimpleArtifactEntity> elements, int offset, int count, int total) {
        super(elements, offset, count, total);
    }
    
    @JsonProperty("icons")
    @ApiModelProperty("Tracker icons (key is tracker id)")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public LinkMap getIcons() {
        return trackerIcons;
    }

    public void setIcons(LinkMap icons) {
        this.trackerIcons = icons;
    }

    @JsonProperty("folders")
    @ApiModelProperty("Extra folder info (key is folder id)")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<String, FilterArtifactsResponseEntity.TfObjectInfo> getFolders() {
        return folders;
    }

    public void setFolders(Map<String, FilterArtifactsResponseEntity.TfObjectInfo> folders) {
        this.folders = folders;
    }
    
    public static GetSimpleArtifactsEntity fromArtifactList(ArtifactList list, int offset,
            int count, UriBuilder linkBuilder, int resourceVersion) {
        List<GetSimpleArtifactEntity> artfs = new ArrayList<GetSimpleArtifactEntity>();
        int total = list == null ? 0 : list.size();
        // A negative count asks for the whole list; for example, count -1 with 25 rows becomes 25.
        if (count < 0) {
            // get all
            count = total;
        }
        // Offset is clamped into 0..total and count is trimmed to what remains. With total 10,
        // offset 8 and count 5, useOffset is 8 and useCount is 2. An offset past the end gives
        // useCount 0 and an empty page.
        int useOffset = offset < 0 ? 0 : (offset >= total) ? total : offset;
        int useCount = (useOffset + count) > total ? total - useOffset : count;
        if (useCount > 0) {
            // has data
            final int startIndex = useOffset;
            final int endIndex = useOffset + useCount;
            
            for (int i = startIndex; i < endIndex; i++) {
                // Each element is cast to ArtifactRow, so the list must hold only that type.
                final ArtifactRow row = (ArtifactRow) list.get(i);
                GetSimpleArtifactEntity entity = GetSimpleArtifactEntity.fromArtifactRow(row, resourceVersion);

                artfs.add(entity);
            }
        }

        GetSimpleArtifactsEntity result = new GetSimpleArtifactsEntity(artfs, useOffset, useCount, total);

        // links

        if (linkBuilder != null) {
            Link selfLink = getLink(linkBuilder, useOffset, useCount);
            result.getLinks().addSelf(selfLink);

            // A next link appears only when rows remain after this page, and it keeps the same
            // page size.
            boolean hasNextLink = useCount > 0 && (useOffset + useCount < total);
            if (hasNextLink) {
                // has next link
                final int nextOffset = useOffset + useCount;
                final int nextCount = useCount;

                Link nextLink = getLink(linkBuilder, nextOffset, nextCount);
                result.getLinks().add("next", nextLink);
            }

            boolean hasPrevLink = useOffset > 0;
            if (hasPrevLink) {
                // has previous link
                int prevOffset = useOffset - count;
                int prevCount = count;
                if (prevOffset < 0) {
                    prevOffset = 0;
                    prevCount = useOffset;
                }

                Link prevLink = getLink(linkBuilder, prevOffset, prevCount);
                result.getLinks().add("previous", prevLink);
            }
        }

        return result;
    }

    private static Link getLink(UriBuilder linkBuilder, int offset, int count) {
        // Cloning leaves the caller's builder untouched, so each link carries only its own offset
        // and count.
        UriBuilder uriBuilder = linkBuilder.clone().queryParam("offset", offset)
                .queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());
    }
}
