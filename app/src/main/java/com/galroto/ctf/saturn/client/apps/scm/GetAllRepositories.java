/*
 * Builds, for a caller with project view permission, a list that pairs each project from the core
 * service with the repositories that belong to it. execute first checks the permission and then
 * reads the project list. It turns each row into a ProjectDetail and collects that row's key. The
 * keys feed a single cross-project repository query in getRepositoryDetail, and getAllRepositories
 * then matches the resulting summaries back to projects by title. Failures are reported through
 * the response type rather than thrown.
 */
package com.galroto.ctf.saturn.client.apps.scm;

import com.galroto.ctf.base.util.Pair;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ViewProjectPermission;
import com.galroto.ctf.saturn.client.apps.permission.scm.ViewRepositoryPermission;
import com.galroto.ctf.saturn.client.apps.project.ProjectDetail;
import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * This command gets the repository details of all projects visible to the user, grouped by project.
 *
 */
@Dependent
public class GetAllRepositories implements Command<String
        , GetAllRepositoriesResponse> {

    @Inject
    private CoreService coreService;

    @Inject
    private ScmService scm;

    @Inject
    private ViewProjectPermission projectViewPermission;

    @Inject
    private ViewRepositoryPermission repositoryViewPermission;

    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public GetAllRepositoriesResponse execute(final UserSessionKey sessionKey,
                                              final UserDO currentUserData,
                                              final String projectPath,
                                              final Session session) {
        GetAllRepositoriesResponse response = new GetAllRepositoriesResponse();
        // The permission is checked against projectPath only; that path is not used again, so the
        // listing below is not limited to it.
        boolean hasProjectViewPermission = projectViewPermission.get(sessionKey,
                currentUserData, projectPath);

        if (!hasProjectViewPermission) {
            response.setResponseType(ReportsResponseType.InSufficientPermission);
            return response;
        }

        try {
            // Called with null as the first argument. Each returned row supplies both a key for
            // the repository query and a ProjectDetail, and the two lists are filled in the same
            // order.
            ProjectList<ProjectRow> projectList = coreService.getProjectList(null, sessionKey);
            List<ProjectKey> projectKeyList = new ArrayList<>();
            List<ProjectDetail> projectDetailList = new ArrayList<>();
            for (ProjectRow projectRow : projectList) {
                projectKeyList.add(projectRow.getId());
                ProjectDetail projectDetail = new ProjectDetail();

                projectDetail.setProjectId(projectRow.getId().getGuid());
                projectDetail.setProjectName(projectRow.getTitle());
                projectDetail.setProjectPath(projectRow.getProjectPathString());
                projectDetailList.add(projectDetail);
            }

            // The repository query runs once, after the loop has collected every project key,
            // rather than once per project. An exception from either service call skips both
            // setters, so the repository list stays null and only the response type is set.
            response.setAllRepositoryList(getAllRepositories(projectDetailList, getRepositoryDetail(projectKeyList, sessionKey)));
            response.setResponseType(ReportsResponseType.Success);
        } catch (SearchQuerySyntaxException | NoSuchObjectException e) {
            response.setResponseType(ReportsResponseType.Error);
        } catch (RBACPermissionDeniedException e) {
            response.setResponseType(ReportsResponseType.InSufficientPermission);
        }

        return response;
    }

    /**
     * Converts the cross-project rows into RepositorySummary objects in the service's order. A
     * null result from the service yields an empty list, so every project in the grouped result
     * then gets an empty repository list.
     */
    private List<RepositorySummary> getRepositoryDetail(List<ProjectKey> projectKeyList, UserSessionKey sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException, SearchQuerySyntaxException, NoSuchObjectException {
        List<RepositorySummary> repositoryDetailList = new ArrayList<>();
        RepositoryList<RepositoryRow> repositoryList = scm
                .listCrossProjectRepositorySummary(projectKeyList, sessionKey);
        if (repositoryList != null) {
            for (RepositoryRow repositoryRow : repositoryList) {
                RepositorySummary repositoryDetail = new RepositorySummary();
                repositoryDetail.setRepositoryId(repositoryRow.getId().getGuid());
                repositoryDetail.setRepositoryName(repositoryRow.getTitle());
                // The path is the folder path string of the row's path. The project title is
                // stored as the project name, which getAllRepositories uses as the grouping key.
                repositoryDetail.setRepositoryPath(repositoryRow.getPath()
                        .getFolderPathString());
                repositoryDetail.setProjectName(repositoryRow.getProjectTitle());
                repositoryDetailList.add(repositoryDetail);
            }
        }
        return repositoryDetailList;
    }

    /**
     * Groups summaries under projects by comparing names, so the work grows as projects times
     * repositories. For projects A and B, with r1 and r2 in A and r3 in C, the result is (A, [r1,
     * r2]) and (B, []). r3 is dropped because no project carries its name, and projects that share
     * a title each receive every repository of that title.
     */
    private List<Pair<ProjectDetail, List<RepositorySummary>>> getAllRepositories(List<ProjectDetail> projectDetails,
                                                                                  List<RepositorySummary> repositoryDetails) {
        List<Pair<ProjectDetail, List<RepositorySummary>>> allRepositories = new ArrayList<>();
        for (ProjectDetail project : projectDetails) {
            // filter repositories based on the project name
            List<RepositorySummary> projectRepositories = new ArrayList<>();
            for (RepositorySummary repository : repositoryDetails) {
                // equals is called on the repository's project name, so a summary with a null
                // project name throws NullPointerException here.
                if (repository.getProjectName().equals(project.getProjectName())) {
                    projectRepositories.add(repository);
                }
            }
            // Every project gets a pair even when its list is empty, and the pairs follow the
            // project list's order.
            allRepositories.add(new Pair<>(project, projectRepositories));
        }
        return allRepositories;
    }
}
