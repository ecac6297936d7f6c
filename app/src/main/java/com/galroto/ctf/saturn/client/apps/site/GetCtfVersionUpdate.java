/*
 * Reports an available product version update, with the configured help topic path, to users
 * allowed to see it. Permission is first looked up in a UserDisplayPermissionCache under the key
 * admin_licenseInfoMidMenu and, only when that yields null, asked of the injected
 * GetCtfVersionUpdatePermission; a denied permission or an absent new version both give a null
 * response.
 */
package com.galroto.ctf.saturn.client.apps.site;

import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.site.GetCtfVersionUpdatePermission;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetCtfVersionUpdate implements Command<Void, GetCtfVersionUpdateResponse> {

    @Inject
    private GetCtfVersionUpdatePermission mVersionUpdate;

    @Inject
    private CoreService coreService;

    @Override
    public Class<Void> getInputClass() {
        return null;
    }

    @Override
    public GetCtfVersionUpdateResponse execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session) {
        Boolean versionUpdatePermission = null;
        UserDisplayPermissionCache userDisplayPermissionCache = new UserDisplayPermissionCache();
        versionUpdatePermission = userDisplayPermissionCache.hasPermission(currentUserData, "admin_licenseInfoMidMenu");
        // Null means the cache gave no answer for this user, so the permission bean decides; the
        // unboxing in the next check needs a non-null result.
        if (versionUpdatePermission == null) {
            versionUpdatePermission = mVersionUpdate.get(sessionKey, currentUserData, input);
        }
        if (!versionUpdatePermission) {
            return null;
        }

        String newVersion = coreService.getCtfNewVersion(sessionKey);
        // No new version means nothing to report, so the client gets null rather than a response
        // with an empty version.
        if (newVersion == null) {
            return null;
        }

        String helpTopicPath = SfConfiguration.getConfiguration().getHelpTopicPath();
        return new GetCtfVersionUpdateResponse(helpTopicPath, newVersion);
    }

}
