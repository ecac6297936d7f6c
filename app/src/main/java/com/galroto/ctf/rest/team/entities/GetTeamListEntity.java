/*
 * Paged list of team summaries for one project, with self, next and previous links. fromTeamList
 * clamps the requested window to the TeamList and converts each row in it with
 * GetSimpleTeamEntity.fromTeamRow. It builds links from the ProjectTeamController resource path,
 * filling in the project id and adding offset and count as query parameters.
 */
package com.galroto.ctf.rest.team.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.galroto.ctf.rest.team.controller.ProjectTeamController;
import com.jalvinex.sf.server.services.team.TeamList;
import com.jalvinex.sf.server.services.team.TeamRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

@ApiModel(description = "Model for showing list of teams in a project", value = "GetTeamList")
@EntityVersion(1)
public class GetTeamListEntity extends PagedEntityCollection<GetSimpleTeamEntity> {

    public GetTeamListEntity(Collection<GetSimpleTeamEntity> items, int offset, int pageSize, int total) {
        super(items, offset, pageSize, total);
    }

    /**
     * A negative count means the whole list. The offset is clamped to 0..total and the count to
     * the items that remain. For example, total 10, offset 8 and count 5 give useOffset 8 and
     * useCount 2.
     */
    public static GetTeamListEntity fromTeamList(TeamList list, String projectId, int offset, int count, int version) {
        Collection<GetSimpleTeamEntity> teams = new ArrayList<GetSimpleTeamEntity>();

        int total = list.size();
        if (count < 0) {
            count = total;
        }

        int useOffset = offset < 0 ? 0 : offset >= total ? total : offset;
        int useCount = count > total - useOffset ? total - useOffset : count;

        if (useCount > 0) {
            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                // The cast expects every element in the window to be a TeamRow; any other type
                // throws ClassCastException.
                TeamRow teamRow = (TeamRow) list.get(i);
                GetSimpleTeamEntity entity = GetSimpleTeamEntity.fromTeamRow(teamRow,version);
                teams.add(entity);
            }
        }
        GetTeamListEntity result = new GetTeamListEntity(teams, useOffset, useCount, total);

        UriBuilder uriBuilder = UriBuilder.fromResource(ProjectTeamController.class);
        
        // self
        Link selfLink = getLink(uriBuilder, projectId, useOffset, useCount);
        result.getLinks().addSelf(selfLink);

        // next
        boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(uriBuilder, projectId, nextOffset, nextCount);
            result.getLinks().add("next", nextLink);
        }
        // previous
        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // The previous page steps back by the requested count and is clipped at 0, covering
            // only the items before useOffset. For example, offset 2 and count 4 give previous
            // offset 0 and count 2.
            int prevOffset = useOffset - count;
            int prevCount = count;

            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }

            Link prevLink = getLink(uriBuilder, projectId, prevOffset, prevCount);
            result.getLinks().add("previous", prevLink);
        }

        return result;
    }

    /**
     * Expands the resource template with the project id and keeps only its path. It then adds
     * offset and count as query parameters and prefixes the resulting URI with ~.
     */
    private static Link getLink(UriBuilder pathBuilder, String projectId, int offset, int count) {
        UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build(projectId).getPath())
                .queryParam("offset", offset)
                .queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());
    }

}
