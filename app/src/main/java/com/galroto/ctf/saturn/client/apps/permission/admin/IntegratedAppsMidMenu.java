/*
 * Decides whether the integrated-apps admin menu is shown: super users always get true, other
 * users need at least one pluggable component listed for their session plus the admin permission
 * from ButtonBar, and a null user or a permission denial gives false.
 */
package com.galroto.ctf.saturn.client.apps.permission.admin;

import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.client.uiframework.ButtonBar;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class IntegratedAppsMidMenu implements DisplayComponent<Boolean, Void> {

    /**
     * No input is used, so no input type is given.
     */
    public Class<Void> getInputType() {
        return null;
    }


    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void ignore) {
        boolean hasIntegratedApp;
        PluggableService plugComponents = ServiceUtil.getPluggableService();

        if (currentUser != null) {

            // super users always see the menu
            if (currentUser.getIsSuperUser()) {
                return true;
            } else {
                try {
                    // Components are listed first, and && skips the permission check when that
                    // list is empty.
                    hasIntegratedApp = !plugComponents.listPluggableComponents(sessionKey).isEmpty();
                    return hasIntegratedApp && ButtonBar.hasIntegratedAppAdminPermission(sessionKey, false);

                } catch (RBACPermissionDeniedException e) {
                    // A permission denial from either call means the menu is hidden.
                    return false;
                }
            }
        }
        return false;
    }

}
