/*
 * Finds the project that owns an arbitrary object and returns a brief ProjectInfo for it. The id
 * string becomes a typed key, and the key's runtime type decides how the owning project path is
 * found. Item, folder and search or filter keys give a path whose project part is taken, and a
 * project key gives the project path directly. Report, team, environment, application and package
 * keys first load the object, then turn its project id into a path. After that, view permission,
 * project key and project data are read as in a direct lookup. An unsupported key type, a denied
 * permission and the four caught exceptions all yield null.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.InvalidReportException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.application.domain.Environment;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.releasemanagement.service.ApplPackageService;
import com.galroto.ctf.releasemanagement.service.EnvironmentService;
import com.galroto.ctf.releasemanagement.service.RelMgmtApplicationService;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.application.ApplPackageDO;
import com.jalvinex.sf.server.services.application.ApplicationDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ApplPackageKey;
import com.jalvinex.sf.server.types.ApplicationKey;
import com.jalvinex.sf.server.types.EnvironmentKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReportKey;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetProjectInfoFromObjectId implements Command<String, ProjectInfo> {

    @Inject
    CoreService coreService;
    @Inject
    AccessControlService accessControlService;


    @Override
    public Class<String> getInputClass() {
        return String.class;
    }


    @Override
    public ProjectInfo execute(UserSessionKey sessionKey, UserDO currentUserData, String objectId, Session session) {
        try {
            // The key's concrete class drives the branch chain below, while the report branch
            // passes the raw id string to its service instead of the key.
            ObjectKey objectKey = ReservedParams.getSpecifiedObjectKey(sessionKey, objectId);
            SearchService search = ServiceUtil.getSearchService();

            ProjectPath projectPathObject = null;
            // A report is fetched by the original id string and the session GUID. Its project id
            // is then wrapped in a ProjectKey to ask the core service for the path.
            if ((Object) objectKey instanceof ReportKey) {
                ReportService reportService = ServiceUtil.getReportService();
                Report report = reportService.getReportById(objectId, new String[] { sessionKey.getGuid() });
                projectPathObject = coreService.getProjectPath(new ProjectKey(report.getProjectId()),
                        new UserSessionKey[] { sessionKey });

            } else if (objectKey instanceof ItemKey) {
                // Item and folder paths already contain the project, so no separate project lookup
                // is needed. Only the project part of the returned path is kept.
                projectPathObject = (coreService.getItemPath((ItemKey) objectKey, new UserSessionKey[] { sessionKey }))
                        .getProjectPath();
            } else if (objectKey instanceof FolderKey) {
                projectPathObject = (coreService.getFolderPath((FolderKey) objectKey, new UserSessionKey[] { sessionKey }))
                        .getProjectPath();
            } else if (objectKey instanceof ProjectKey) {
                projectPathObject = (coreService.getProjectPath((ProjectKey) objectKey, new UserSessionKey[] { sessionKey }));
            } else if ((Object) objectKey instanceof SearchOrFilterKey) {
                // Search and filter keys resolve through the search service to a folder path, and
                // the project path is taken from it the same way.
                projectPathObject = search.getSearchOrFilterFolderPath((SearchOrFilterKey) (Object) objectKey,
                        new UserSessionKey[] { sessionKey }).getProjectPath();
            } else if ((Object) objectKey instanceof TeamKey) {
                TeamService teamService = ServiceUtil.getTeamService();
                // Team, environment, application and package lookups use the key's GUID rather
                // than the raw id string. Each one needs the loaded object's project id to build
                // the path.
                Team teamData = teamService.getTeamData(objectKey.getGuid(), new String[] { sessionKey.getGuid() });
                projectPathObject = coreService.getProjectPath(new ProjectKey(teamData.getProjectId()),
                        new UserSessionKey[] { sessionKey });

            } else if ((Object) objectKey instanceof EnvironmentKey) {
                EnvironmentService envService = ServiceUtil.getEnvironmentService();
                Environment envr = envService.getEnvironment(objectKey.getGuid(), new UserSessionKey[] { sessionKey });
                projectPathObject = coreService.getProjectPath(new ProjectKey(envr.getProjectId()),
                        new UserSessionKey[] { sessionKey });

            } else if ((Object) objectKey instanceof ApplicationKey) {
                RelMgmtApplicationService applnService = ServiceUtil.getApplicationService();
                ApplicationDO applnData = applnService.getApplicationData(objectKey.getGuid(), new UserSessionKey[] {});
                projectPathObject = coreService.getProjectPath(new ProjectKey(applnData.getProjectId()),
                        new UserSessionKey[] { sessionKey });

            } else if ((Object) objectKey instanceof ApplPackageKey) {
                ApplPackageService pkgService = ServiceUtil.getApplPackageService();
                ApplPackageDO pkgData = pkgService.getApplPackageData(objectKey.getGuid(), new UserSessionKey[] {});
                projectPathObject = coreService.getProjectPath(new ProjectKey(pkgData.getProjectId()),
                        new UserSessionKey[] { sessionKey });
            } else {
                // Any key type not matched above ends here with null, before any permission check
                // or project read.
                return null;
            }
            // Permission is checked on the resolved project, not on the object itself, so the
            // caller needs view rights on the owning project.
            if (!accessControlService.hasPermission(projectPathObject, ProjectType.CATEGORY_VIEW.VIEW,
                    projectPathObject, new UserSessionKey[] { sessionKey })) {
                return null;
            }

            ProjectKey projectKey = coreService.getProjectKey(projectPathObject, new UserSessionKey[] { sessionKey });
            ProjectDO projectData = coreService.getProjectData(projectKey, false, false,
                    new UserSessionKey[] { sessionKey });
            return getProjectInfo(projectData);
        } catch (NoSuchObjectException nse) {

        } catch (InvalidReportException ire) {

        } catch (InvalidPathException ipe) {

        } catch (PermissionDeniedException pde) {

        }

        // Reached only after one of the four caught exceptions. Other runtime exceptions, such as
        // a NullPointerException, pass to the caller instead.
        return null;

    }


    /**
     * Sets only lock state, title and short project name. Id, parents and path separator stay
     * unset, unlike in the path-based lookup.
     */
    private ProjectInfo getProjectInfo(ProjectDO projectData) {
        ProjectInfo result = new ProjectInfo();
        result.setLocked(projectData.getLocked());
        result.setTitle(projectData.getTitle());
        result.setPath(projectData.getPath().getProjectName());
        return result;
    }

}
