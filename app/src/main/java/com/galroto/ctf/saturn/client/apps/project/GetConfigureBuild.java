/*
 * Reads three BuildAndTest preferences stored on a project's root folder and returns them in a
 * SetConfigureBuildTestResponse, after checking project admin menu permission for the given path.
 * Each preference is read in its own try, so one that fails with InvalidUsernameException leaves
 * its field unset while the others are still filled.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdminMenu;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Retrieves an existing BuildAndTest configuration for the given project
 */
@Dependent
public class GetConfigureBuild implements
        Command<String, SetConfigureBuildTestResponse> {

    @Inject
    private ProjectAdminMenu mProjectAdminMenu;

    @Inject
    private CoreService coreService;

    /* (non-Javadoc)
     * @see com.galroto.ctf.saturn.client.apps.common.Command#getInputClass()
     */
    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.saturn.client.apps.common.Command#execute(com.jalvinex.sf.server.types.UserSessionKey, com.jalvinex.sf.server.services.user.UserDO, java.lang.Object, com.galroto.ctf.saturn.client.apps.common.Session)
     */
    @Override
    public SetConfigureBuildTestResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, String projectPathStr, Session session) {

        // Permission is checked against the raw path string before it is parsed; a denied caller
        // gets null, not an empty response.
        if (!mProjectAdminMenu.get(sessionKey, currentUserData, projectPathStr)) {
            return null;
        }

        SetConfigureBuildTestResponse response = new SetConfigureBuildTestResponse();
        // The input must be a path string that ProjectPath.fromMercury parses; all three
        // preferences are looked up on the root folder derived from it.
        ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);

        FolderKey projectRootFolderKey = coreService.getFolderKey(
                projectPath.getRootFolderPath(), sessionKey);
        try {
        // An InvalidUsernameException from this lookup is swallowed, leaving the override URL
        // unset while later lookups still run.
        response.setOverrideUrl((String)coreService.getPreferenceValue(ProjectType.getType(),
                        null, projectRootFolderKey,
                        "BuildAndTestOverride", sessionKey));
        } catch (InvalidUsernameException ex) {}
        try {
        response.setOverrideUrlAppType((String)coreService.getPreferenceValue(ProjectType.getType(),
                        null, projectRootFolderKey,
                        "BuildAndTestAppType", sessionKey));
        } catch (InvalidUsernameException ex) {}
        try {
        // The stored value is read as a string; Boolean.valueOf gives true only for "true" in any
        // case, so null or any other value such as "yes" gives false.
        response.setSsoEditable(Boolean.valueOf((String)coreService.getPreferenceValue(ProjectType.getType(),
                        null, projectRootFolderKey,
                        "BuildAndTestSingleSignOn", sessionKey)));
        } catch (InvalidUsernameException ex) {}
        return response;
    }
}
