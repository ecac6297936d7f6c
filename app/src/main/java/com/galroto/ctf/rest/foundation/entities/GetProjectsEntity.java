package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.SortableProjectList;
import com.galroto.ctf.rest.foundation.controller.ProjectController;
import com.galroto.ctf.rest.foundation.controller.ProjectTemplateController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

/**
 * Entity containing projects {@link GetProjectEntity} details. Project
 * Details will contains project links
 */
@ApiModel(value = "Projects", description = "Project collection")
@EntityVersion(1)
public class GetProjectsEntity extends PagedEntityCollection<GetProjectEntity> {

    /**
     * This is added to every paging link, so following next or previous keeps the same hierarchy
     * path setting.
     */
    public static final String PARAMETER_FETCH_HIERARCHY_PATH = "fetchHierarchyPath";

    public GetProjectsEntity(Collection<GetProjectEntity> projects,
            int offset, int pageSize, int total) {
        super(projects, offset, pageSize, total);
    }

    /**
     * Transforms project list into {@link GetProjectsEntity}
     *
     * @param list
     *            The sortable project list
     * @param offset
     *            The requested offset, clamped to the list bounds
     * @param count
     *            The requested page size, negative for all
     * @param version
     *            The resource version
     * @param templates
     *            Whether the list holds project templates
     * @return {@link GetProjectsEntity}
     */
    public static GetProjectsEntity fromProjectList(SortableProjectList list,
            int offset, int count, int version, boolean templates) {
        Collection<GetProjectEntity> projects = new ArrayList<GetProjectEntity>();
        int useOffset, useCount;
        ProjectList rmiList = list.getProjectList(null);
        int total = rmiList.size();
        if (count < 0) {
            count = total;
        }
        // The offset is clamped to the range 0 to total, so an offset past the end gives an empty
        // page instead of an index error.
        useOffset = offset < 0 ? 0 : ((offset >= total) ? total : offset);
        // The page shrinks to what remains. For example, total 25, offset 20 and count 10 give
        // useCount 5.
        useCount = (count > total - useOffset) ? total - useOffset : count;
        if (useCount > 0) {
            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                ProjectRow prjRow = (ProjectRow) rmiList.get(i);
                GetProjectEntity entity = GetProjectEntity.fromProjectRow(
                        prjRow, version);
                projects.add(entity);
            }
        }
        GetProjectsEntity result = new GetProjectsEntity(projects, useOffset,
                useCount, total);
        // Templates and ordinary projects page through different resource paths. Both self and
        // paging links use the one chosen here.
        UriBuilder uriBuilder = UriBuilder.fromResource(templates ?
                ProjectTemplateController.class : ProjectController.class);
        // The self link carries the clamped offset and count with the list's sort and hierarchy
        // flag, so it reproduces exactly this page.
        Link selfLink = getLink(uriBuilder, list, useOffset, useCount);
        result.getLinks().addSelf(selfLink);
        // The create link is offered only for ordinary projects and always targets
        // ProjectController.
        if(!templates) {
            Link postLink = Link.to(ProjectController.class);
            result.getLinks().add("create", postLink.getHref(), "POST");
        }
        // The useCount guard stops a zero count from linking to the same offset again. For
        // example, total 25, offset 10 and count 10 give next offset 20, count 10.
        boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(uriBuilder, list, nextOffset, nextCount);
            result.getLinks().add("next", nextLink);
        }
        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // The previous page uses the requested count. If that would start before zero, it
            // covers only the items before this page. For example, offset 3 and count 10 give
            // offset 0, count 3.
            int prevOffset = useOffset - count;
            int prevCount = count;
            if (prevOffset < 0) {

                prevOffset = 0;
                prevCount = useOffset;

            }
            Link prevLink = getLink(uriBuilder, list, prevOffset, prevCount);
            result.getLinks().add("previous", prevLink);
        }
        return result;
    }

    /**
     * Utility method to build a paging link.
     *
     * @param pathBuilder
     *            The URI builder from which the path to reuse is taken
     * @param prjList
     *            The project list supplying the hierarchy path flag and sort order
     * @param offset
     *            The offset
     * @param count
     *            The count
     * @return a link with the path of the pathBuilder and the
     *         query parameters and query parameter values used to specify the
     *         request parameters.
     */
    private static Link getLink(UriBuilder pathBuilder, SortableProjectList prjList,
            int offset, int count) {
        // Every link repeats the sort order and hierarchy flag, so moving between pages keeps the
        // same ordering.
        UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build()
                .getPath())
                .queryParam(PARAMETER_FETCH_HIERARCHY_PATH, prjList.isFetchHierarchyPath())
                .queryParam("sortby", prjList.getSortby())
                .queryParam("offset", offset)
                .queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());
    }
}
