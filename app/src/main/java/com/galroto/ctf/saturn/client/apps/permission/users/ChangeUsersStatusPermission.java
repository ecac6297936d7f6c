/*
 * Decides whether the current user may move users into a given status. Each supported status maps
 * to one RBAC operation, and that operation is checked at the root project with licensing ignored.
 * Statuses outside the map are refused. isStatusAllowed reads the same map, so callers can test
 * support without a session.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.galroto.ctf.saturn.client.apps.users.Status;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ChangeUsersStatusPermission implements DisplayComponent<Boolean, Status> {
    @Inject
    private AccessControlService accessControlService;

    /**
     * The map is filled once in the static block. Active, Disabled and Removed are the only
     * statuses this class can ever grant.
     */
    private static final Map<Status, Operation> RBAC_OPERATIONS;

    static {
        RBAC_OPERATIONS = new HashMap<Status, Operation>();
        RBAC_OPERATIONS.put(Status.Active, UserType.CATEGORY_EDIT.ACTIVATE);
        RBAC_OPERATIONS.put(Status.Disabled, UserType.CATEGORY_EDIT.DISABLE);
        RBAC_OPERATIONS.put(Status.Removed, UserType.CATEGORY_DELETE.DELETE);
    }

    public static Boolean isStatusAllowed(Status status) {
        return RBAC_OPERATIONS.containsKey(status);
    }

    @Override
    public Class<Status> getInputType() {
        return Status.class;
    }

    @Override
    public Boolean get(UserSessionKey userSessionKey, UserDO currentUser, Status input) {
        // A null or unmapped status fails containsKey and returns false without calling the
        // service. For example, Status.Disabled maps to the DISABLE edit operation, which is then
        // checked.
        if (RBAC_OPERATIONS.containsKey(input)) {
            return accessControlService.hasGeneralPermissionIgnoringLicense(
                    ProjectPath.ROOT_PROJECT_PATH,
                    RBAC_OPERATIONS.get(input), userSessionKey);
        }
        return false;
    }
}
