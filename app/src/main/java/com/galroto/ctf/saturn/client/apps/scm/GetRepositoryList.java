/*
 * Lists the repositories of one project, given as a project path string, for a caller with
 * repository view permission. Each repository row from the SCM service becomes a
 * RepositorySummary, and the list is returned with Success. A permission denied by the service
 * itself turns into InSufficientPermission instead.
 */
package com.galroto.ctf.saturn.client.apps.scm;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.scm.ViewRepositoryPermission;
import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetRepositoryList implements
        Command<String, GetRepositoryResponse> {

    @Inject
    private ViewRepositoryPermission mRepositoryPermission;

    @Inject
    private ScmService scm;

    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public GetRepositoryResponse execute(UserSessionKey sessionKey,
                                         UserDO currentUserData, String input, Session session) {
        // The same input string is used for the permission check and, through
        // ProjectPath.fromMercury, for the listing.
        boolean hasViewPermission = mRepositoryPermission.get(sessionKey, currentUserData, input);
        GetRepositoryResponse response = new GetRepositoryResponse();
        if (!hasViewPermission) {
            response.setReponseType(ReportsResponseType.InSufficientPermission);
            return response;
        }

        try {
            RepositoryList<RepositoryRow> repositoryList = scm.listRepositories(ProjectPath.fromMercury(input), sessionKey);
            List<RepositorySummary> repositoryDetailList = new ArrayList<RepositorySummary>();
            // Rows keep the service's order in the summary list.
            for (RepositoryRow repositoryRow : repositoryList) {
                RepositorySummary repositoryDetail = new RepositorySummary();
                repositoryDetail.setRepositoryId(repositoryRow.getId().getGuid());
                repositoryDetail.setRepositoryName(repositoryRow.getTitle());
                // Here the path comes from getRepositoryPath, whereas GetAllRepositories uses the
                // folder path string of getPath, so the two commands fill repositoryPath from
                // different row accessors.
                repositoryDetail.setRepositoryPath(repositoryRow.getRepositoryPath());
                repositoryDetail.setProjectName(repositoryRow.getProjectTitle());
                repositoryDetailList.add(repositoryDetail);
            }

            // The repository list is set only on this path; both permission failures leave it
            // null.
            response.setReponseType(ReportsResponseType.Success);
            response.setRepositoryList(repositoryDetailList);
            return response;
        } catch (RBACPermissionDeniedException e) {
            response.setReponseType(ReportsResponseType.InSufficientPermission);
        }
        // Reached only when the listing throws RBACPermissionDeniedException. The caller then
        // receives an InSufficientPermission response.
        return response;
    }
}
