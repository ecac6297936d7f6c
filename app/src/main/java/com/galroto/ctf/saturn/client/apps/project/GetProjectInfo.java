/*
 * Resolves a project path string to a ProjectInfo for the caller's session. It parses the path,
 * checks view permission, and then reads the configuration, the project's data and its primary
 * parents through the core service. Selected fields from those are copied into the result. Null
 * comes back when permission is denied or when the path or project cannot be found.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetProjectInfo implements Command<String, ProjectInfo> {


    @Inject
    private ConfigurationHelperBean configurationHelperBean;
    @Inject
    private AccessControlService accessControlService;
    @Inject
    private CoreService coreService;


    @Override
    public Class<String> getInputClass() {
        return String.class;
    }


    @Override
    public ProjectInfo execute(UserSessionKey sessionKey, UserDO currentUserData, String projectPath,
            Session session) {
        try {
            // The path is lowercased with the default locale before parsing, so mixed-case input
            // reaches the same project. A null path throws NullPointerException here, which none
            // of the catch blocks handles.
            ProjectPath projectPathObject = ProjectPath.fromMercury(projectPath.toLowerCase());
            // Permission is checked before any project data is read, so a caller without view
            // rights gets null and nothing else about the project.
            if (!accessControlService.hasPermission(projectPathObject, ProjectType.CATEGORY_VIEW.VIEW,
                    projectPathObject, new UserSessionKey[] { sessionKey })) {
                return null;
            }

            ConfigurationDO configDO = configurationHelperBean.getConfiguration();
            ProjectKey projectKey = coreService.getProjectKey(projectPathObject, new UserSessionKey[] { sessionKey });
            ProjectDO projectData = coreService.getProjectData(projectKey, true, false,
                    new UserSessionKey[] { sessionKey });
            // Parents are looked up by the GUID from the key fetched just above, so this call
            // depends on getProjectKey having succeeded.
            List<ProjectDO> projects = coreService.getPrimaryParents(projectKey.getGuid(),
                    new UserSessionKey[] { sessionKey });
            List<ProjectInfo.ParentProjectInfo> parentProjects = new ArrayList<ProjectInfo.ParentProjectInfo>();
            // A null or empty parent list leaves parentProjects empty rather than null, so the
            // result always carries a list.
            if (projects != null && projects.size() > 0) {
                for (int i = 0; i < projects.size(); i++) {
                    ProjectInfo.ParentProjectInfo parentProject = new ProjectInfo.ParentProjectInfo();
                    ProjectDO parentProjectData = projects.get(i);
                    parentProject.setTitle(parentProjectData.getTitle());
                    // Drops the first nine characters, the length of "projects.", so a parent path
                    // string "projects.alpha" becomes "alpha". Every parent path string is
                    // expected to begin with that prefix.
                    parentProject.setPath(((parentProjectData.getPath()).getProjectPathString()).substring("projects.".length()));
                    parentProjects.add(parentProject);
                }

            }

            return getProjectInfo(projectData, configDO, parentProjects);
        } catch (NoSuchObjectException nse) {

        } catch (InvalidPathException ipe) {

        }
        // Reached only after NoSuchObjectException or InvalidPathException, so both map to null,
        // the same as a permission denial.
        return null;
    }


    /**
     * Copies lock state, title, short project name, GUID and the configured path separator onto a
     * new ProjectInfo, and attaches the prepared parent list as it is.
     */
    private ProjectInfo getProjectInfo(ProjectDO projectData, ConfigurationDO configDO,
            List<ProjectInfo.ParentProjectInfo> parentProjects) {
        ProjectInfo result = new ProjectInfo();
        result.setParentProjects(parentProjects);
        result.setLocked(projectData.getLocked());
        result.setTitle(projectData.getTitle());
        result.setPath(projectData.getPath().getProjectName());
        result.setId(projectData.getId().getGuid());
        result.setProjectPathSeperator(configDO.getProjectPathSeparator());
        return result;
    }

}
