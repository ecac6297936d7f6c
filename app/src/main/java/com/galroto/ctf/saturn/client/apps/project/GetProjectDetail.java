/*
 * Looks up a project by id string, checks through its path that the caller may view it, and
 * returns its title, path and id with a result code. Denied access and a missing project are
 * reported through the response type, ProjectViewPermissionDenied or InValidReport, rather than by
 * returning null.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ViewProjectPermission;
import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * GetProjectDetail
 * 
 */
@Dependent
public class GetProjectDetail implements
        Command<String, GetProjectDetailResponse> {

    @Inject
    private CoreService mCoreService;

    @Inject
    private ViewProjectPermission mViewProjectPermission;

    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public GetProjectDetailResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, String input, Session session) {

        // Created before the try so the catch can still set its type and return it.
        GetProjectDetailResponse projectDetailResponse = new GetProjectDetailResponse();

        try {
            // The path must be fetched first because view permission is checked by path string,
            // not by key; NoSuchObjectException from any lookup becomes InValidReport.
            ProjectKey projectKey = new ProjectKey(input);

            // get project path for permissions check
            String projectPath = mCoreService.getProjectPath(projectKey,
                    sessionKey).getProjectPathString();

            // check if has ViewProjectPermission
            boolean hasViewPermission = mViewProjectPermission.get(sessionKey,
                    currentUserData, projectPath);

            // if has ViewProjectPermission grab project details, otherwise bail
            // out and return
            if (!hasViewPermission) {
                // On denial no detail is set, so the caller sees a null project detail.
                projectDetailResponse.setResponseType(ReportsResponseType.ProjectViewPermissionDenied);
                return projectDetailResponse;
            } else {
                // get project from core service
                Project project = mCoreService.getProjectLocal(projectKey);

                // populate project detail
                ProjectDetail projectDetail = new ProjectDetail();
                // getProjectLocal takes no session key, so it is reached only after the permission
                // check has passed.
                projectDetail.setProjectName(project.getTitle());
                projectDetail.setProjectPath(project.getPath());
                projectDetail.setProjectId(project.getId());

                projectDetailResponse.setProjectDetail(projectDetail);
                projectDetailResponse.setResponseType(ReportsResponseType.Success);
            }
        } catch (NoSuchObjectException e1) {
            projectDetailResponse.setResponseType(ReportsResponseType.InValidReport);
        }
        return projectDetailResponse;
    }

}
