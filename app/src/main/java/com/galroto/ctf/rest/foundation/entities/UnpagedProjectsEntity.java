/*
 * Builds an unpaged collection of project entities from a SortableProjectList for two listings:
 * the projects of a user and the subprojects of a project. Both factory methods turn every
 * ProjectRow into a GetProjectEntity at the requested version and wrap the results. They then call
 * getLink to rebuild the request URL, including the list's hierarchy and sort settings, and add it
 * as the self link.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.SortableProjectList;
import com.galroto.ctf.rest.foundation.controller.ProjectController;
import com.galroto.ctf.rest.foundation.controller.UserProjectMembershipController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "Collection of projects")
@EntityVersion(1)
public class UnpagedProjectsEntity extends UnpagedEntityCollection<GetProjectEntity> {

    public UnpagedProjectsEntity(Collection<GetProjectEntity> items) {
        super(items);
    }

    public static UnpagedProjectsEntity getUserProjectsEntity(String forUsername,
                                                              SortableProjectList list,
                                                              int version) {

        Collection<GetProjectEntity> projects = new ArrayList<>();
        ProjectList rmiList = list.getProjectList(null);
        // The list is iterated as raw objects and each one is cast, so any element that is not a
        // ProjectRow raises ClassCastException. The entities keep the list's order.
        for (Object prjObj : rmiList) {
            ProjectRow prjRow = (ProjectRow) prjObj;
            GetProjectEntity entity = GetProjectEntity.fromProjectRow(prjRow, version);
            projects.add(entity);
        }

        UnpagedProjectsEntity result = new UnpagedProjectsEntity(projects);
        UriBuilder uriBuilder = UriBuilder.fromMethod(
                UserProjectMembershipController.class, "getProjectsByUsername");
        // The self link points back at UserProjectMembershipController.getProjectsByUsername, with
        // forUsername filled into that method's path.
        Link selfLink = getLink(uriBuilder, "/users", forUsername, list);
        result.getLinks().addSelf(selfLink);
        return result;
    }

    public static UnpagedProjectsEntity getSubprojectsEntity(String forProjectId,
                                                             SortableProjectList list,
                                                             int version) {

        Collection<GetProjectEntity> projects = new ArrayList<>();
        ProjectList rmiList = list.getProjectList(null);
        for (Object prjObj : rmiList) {
            ProjectRow prjRow = (ProjectRow) prjObj;
            GetProjectEntity entity = GetProjectEntity.fromProjectRow(prjRow, version);
            projects.add(entity);
        }

        UnpagedProjectsEntity result = new UnpagedProjectsEntity(projects);
        UriBuilder uriBuilder = UriBuilder.fromMethod(ProjectController.class,
                "getSubprojects");
        // Follows the same link pattern, aimed at ProjectController.getSubprojects, with the
        // project id as the path value.
        Link selfLink = getLink(uriBuilder, "/projects", forProjectId, list);
        result.getLinks().addSelf(selfLink);
        return result;
    }

    private static Link getLink(UriBuilder pathBuilder,
                                String api,
                                String parameter,
                                SortableProjectList prjList) {
        UriBuilder uriBuilder = UriBuilder.fromPath(api + pathBuilder
                .build(parameter).getPath())
                .queryParam("fetchHierarchyPath",
                        prjList.isFetchHierarchyPath())
                .queryParam("sortby", prjList.getSortby());
        return new Link("~" + uriBuilder.build().toString());
    }
}
