/*
 * Reports ALM and SCM license usage next to the registered totals, but only for callers who hold
 * the create-user permission; others receive null. The used counts come from the user service,
 * keyed by the session's guid. The registered counts are parsed from the license provider's string
 * map.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.CreateUserPermission;
import com.galroto.ctf.saturn.common.LicenseProvider;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetLicensesUsage implements Command<Void, GetLicensesUsageResponse> {

    @Inject
    private CreateUserPermission mCreateUserPermission;

    @Inject
    private UserService userService;

    @Inject
    private LicenseProvider mLicenseProvider;

    @Override
    public Class<Void> getInputClass() {
        // Returns null rather than Void.class; the command takes no input.
        return null;
    }

    @Override
    public GetLicensesUsageResponse execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session) {
        if (!mCreateUserPermission.get(sessionKey, currentUserData, null)) {
            return null;
        }
        Map<String, String> enteredLicenseMap =  mLicenseProvider.getLicenseMap();
        GetLicensesUsageResponse response = new GetLicensesUsageResponse();
        response.setUsedALMLicenses(userService.getAlmUserCount(sessionKey.getGuid()));
        response.setUsedSCMLicenses(userService.getScmUserCount(sessionKey.getGuid()));
        // The registered totals are stored as strings. If a key is absent or its value is not
        // numeric, Integer.parseInt throws NumberFormatException, which this method does not
        // catch.
        response.setAvailableALMLicenses(Integer.parseInt(enteredLicenseMap.get("RegisteredNumAlmUsers")));
        response.setAvailableSCMLicenses(Integer.parseInt(enteredLicenseMap.get("RegisteredNumScmUsers")));
        return response;
    }

}
