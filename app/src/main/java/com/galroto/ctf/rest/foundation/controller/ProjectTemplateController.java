/*
 * Serves a GET endpoint that returns a paged list of project templates whose status is ACTIVE. The
 * sort column is validated first, through SortableUserList.checkSortBy, so an invalid column fails
 * before any template lookup. The declared response for that case is 500. Templates are then
 * fetched from TemplateService with an equals filter on the status field and sorted by the chosen
 * column in SortableProjectList. GetProjectsEntity pages the result by offset and count, tagged
 * with the request's resource version. Defaults are sortby dateCreated, offset 0 and count 25, so
 * a bare request returns up to the first 25 active templates.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.foundation.SortableProjectList;
import com.galroto.ctf.rest.foundation.SortableUserList;
import com.galroto.ctf.rest.foundation.entities.GetProjectsEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.template.service.TemplateService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.core.ProjectStatus;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

/**
 * A {@code ProjectTemplateController} serves as a REST endpoint to get list of Template
 *
 */
@Api("Project Templates")
@Path("/projecttemplates")
public class ProjectTemplateController extends FoundationController {

    /**
     * The container injects this field before any request is handled. Only getItems uses it, to
     * list templates under the caller's session key, which leaves the visibility of each template
     * to the service.
     */
    @Inject
    TemplateService templateService;

    /**
     * Get paginated project template list
     * @param sortby Sort by column name
     * @param offset Offset
     * @param count  Max. number of project templates to be returned in one call
     * @return {@link GetProjectsEntity}
     * @throws SfApplicationException {@link SfApplicationException}
     */
    @GET
    @ApiOperation(
            value = "Gets paginated project template list.",
            response = GetProjectsEntity.class,
            nickname = "getProjectTemplates"
    )
    @ApiResponses(
            value =
                    {@ApiResponse(code = 500, message = "Invalid sort by column name")}
    )
    public GetProjectsEntity getItems(@ApiParam(
            value = "Sort by column name",
            required = false,
            allowableValues = "id, title, dateCreated"
    )
                                      @DefaultValue("dateCreated")
                                      @QueryParam("sortby")
                                      String sortby,

                                      @ApiParam(
                                              value = "Offset",
                                              required = false
                                      )
                                      @DefaultValue("0")
                                      @QueryParam("offset")
                                      int offset,

                                      @ApiParam(
                                              value = "Max. number of project templates to be returned in one call",
                                              required = false
                                      )
                                      @DefaultValue("25")
                                      @QueryParam("count")
                                      int count,
                                      @Context
                                      UserSessionKey sessionKey,
                                      @Context
                                      UserDO userDO,
                                      @Context
                                      ResourceSpace resourceSpace) throws SfApplicationException {

        // check sort by column name
        SortableUserList.checkSortBy(sortby);

        // prepare filter
        Filter filter = StringFilter.newEqualsFilter(ProjectListFilter.STATUS, ProjectStatus.ACTIVE.getValue());

        // get project list
        ProjectList rmiList = templateService.listTemplates(filter, sessionKey);

        // sort list
        SortableProjectList sortableList = new SortableProjectList(sortby, false, rmiList);

        // build paged result
        return GetProjectsEntity.fromProjectList(sortableList, offset, count, resourceSpace.getVersionNumber(), true);
    }
}
