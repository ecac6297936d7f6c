/*
 * Lists the projects visible to the session, optionally narrowed to those whose title contains a
 * given text. View permission on the request's project path is checked first. Each service row
 * becomes a ProjectDetail holding GUID, title and path string. The outcome is always reported
 * through the response type instead of by returning null.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ViewProjectPermission;
import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetProjectList implements
        Command<GetProjectListRequest, GetProjectResponse> {

    @Inject
    private CoreService coreService;

    @Inject
    private ViewProjectPermission mViewProjectPermission;

    @Override
    public Class<GetProjectListRequest> getInputClass() {
        return GetProjectListRequest.class;
    }

    @Override
    public GetProjectResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, GetProjectListRequest input,
            Session session) {

        GetProjectResponse response = new GetProjectResponse();
        // A denied check sets ProjectViewPermissionDenied and skips the query, leaving the detail
        // list null.
        boolean hasViewPermission = mViewProjectPermission.get(sessionKey,
                currentUserData, input.getProjectPath());
        if (!hasViewPermission) {
            response.setResponseType(ReportsResponseType.ProjectViewPermissionDenied);
        } else {
            Filter filter = null;
            // Without filter text the service receives a null filter. With text it receives a
            // title contains filter, so "ops" matches a title like "devops team".
            if (input.getFilter() != null) {
                filter = StringFilter.newContainsFilter(ProjectListFilter.TITLE,
                        input.getFilter());

            }
            try {
                ProjectList<ProjectRow> projectList = coreService
                        .getNoDetailProjectList(filter,
                                new UserSessionKey[] { sessionKey });
                List<ProjectDetail> projectDetailList = new ArrayList<ProjectDetail>();
                for (ProjectRow projectRow : projectList) {
                    ProjectDetail projectDetail = new ProjectDetail();
                    projectDetail.setProjectId(projectRow.getId().getGuid());
                    projectDetail.setProjectName(projectRow.getTitle());
                    projectDetail.setProjectPath(projectRow
                            .getProjectPathString());
                    projectDetailList.add(projectDetail);
                }
                // Success and the list are set only after the loop has converted every row.
                response.setResponseType(ReportsResponseType.Success);
                response.setProjectDetailList(projectDetailList);
            } catch (SearchQuerySyntaxException e) {
                // A query syntax error in the filter yields Error and no list, rather than an
                // exception reaching the caller.
                response.setResponseType(ReportsResponseType.Error);
            }
        }
        return response;
    }

}
