/*
 * Stores a project's build and test override as three preferences on the project's root folder:
 * the URL, its app type, and the single sign-on flag as "true" or "false". The caller's project
 * admin rights are checked first, and then a non-empty URL must pass validation. Only after both
 * checks is the root folder key resolved and the writes made. After the writes, the display
 * permission cache is cleared and a success message is stored in the session, with its id returned
 * in the response.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdminMenu;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.struts.action.ActionMessage;

/**
 * Command to store the Build and Test override settings of a given project.
 */
@Dependent
public class SetConfigureBuild
        implements Command<SetConfigureBuildTestRequest, SetConfigureBuildTestResponse> {

    /** project admin menu instance */
    @Inject
    private ProjectAdminMenu mProjectAdminMenu;

    @Inject
    private CoreService coreService;

    /**
     * Returns the input SetConfigureBuildTestRequest class which is used to execute the SetConfigureBuild
     *
     * @return <code>Class</code> to be of type SetConfigureBuildTestRequest
     */
    public Class<SetConfigureBuildTestRequest> getInputClass() {
        return SetConfigureBuildTestRequest.class;
    }

    public SetConfigureBuildTestResponse
            execute(UserSessionKey sessionKey, UserDO currentUserData, SetConfigureBuildTestRequest input,
                    Session session) {

        SetConfigureBuildTestResponse response = new SetConfigureBuildTestResponse();

        // This check runs before validation, so a caller without admin rights gets
        // PermissionDenied even for a malformed URL.
        if (!mProjectAdminMenu.get(sessionKey, currentUserData, input.getProjectPath())) {
            response.setType(SetConfigureBuildTestResponseType.ConfigureBuildTestPermissionDenied);
            return response;
        }
        // A URL that StringUtil.isEmpty accepts skips the format check and is written as given. A
        // non-empty value that isValidURL rejects ends the command before anything is written.
        if (!StringUtil.isEmpty(input.getOverrideUrl()) && !StringUtil.isValidURL(input.getOverrideUrl())) {

            response.setType(SetConfigureBuildTestResponseType.ConfigureBuildTestUrlInvalid);
            return response;
        }

        try {
            // Preferences are keyed by folder, so the path is parsed and its root folder key
            // looked up first.
            ProjectPath projectPath = ProjectPath.fromMercury(input.getProjectPath());
            FolderKey projectRootFolderKey = coreService.getFolderKey(projectPath.getRootFolderPath(),
                    new UserSessionKey[]{sessionKey});
            //Set Build and Test Override Url to preference
            coreService.setPreference(ProjectType.getType(), null, projectRootFolderKey, "BuildAndTestOverride",
                    input.getOverrideUrl(), new UserSessionKey[]{sessionKey});
            //Set Build and Test Override Url AppType to preference
            coreService.setPreference(ProjectType.getType(), null, projectRootFolderKey, "BuildAndTestAppType",
                    input.getOverrideUrlAppType(), new UserSessionKey[]{sessionKey});
            //Set Build and Test SSOEditable to preference
            coreService.setPreference(ProjectType.getType(), null, projectRootFolderKey,
                    "BuildAndTestSingleSignOn", Boolean.valueOf(input.isSsoEditable()).toString(),
                    new UserSessionKey[]{sessionKey});
            // This is reached only after all three writes return, so a failure part-way skips both
            // the cache clear and the success message.
            UserDisplayPermissionCache.clear();
            response.setType(SetConfigureBuildTestResponseType.ConfigureBuildTestOk);
            response.setMessageId(SessionMessages.storeSessionMessage(session,
                    new ActionMessage("configure_build_and_test.message.success")));
            return response;
        } catch (InvalidUsernameException e) {
            // An InvalidUsernameException from the core service calls becomes an unchecked system
            // error instead of a response type.
            throw new SfSystemException(e);
        }

    }
}
