/*
 * Removes the current project from each category the user selected in a list, then returns to the
 * categorization tab with a success message. Access needs the project's MANAGE_MEMBERSHIP
 * permission. When the configuration restricts managing project categories, it also needs a super
 * user, which matches the canManageCategorization flag that ProjectCategoriesController gives the
 * view.
 */
package com.jalvinex.sf.client.apps.categorization;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for project's categories removal.
 *
 */
public class RemoveCategoryAction extends AbstractAction {

    // Implementation of method from AbstractAction
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException {

        UserSessionKey sessionKey = getSessionKey();
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();

        checkGeneralPermission(getProjectPath(), ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP);
        // The restriction is checked after the ordinary permission, so with the restriction set
        // even a holder of MANAGE_MEMBERSHIP is refused unless a super user.
        if (sfConfig.getRestrictManageProjectCategory() && !isSuperUser()) {
            throw new RBACPermissionDeniedException();
        }

        // Each selected value is used as a category key string; with nothing selected the loop
        // does no work, but the success message is still added.
        String[] checkedValues = ListSelectUtil.getSelectedItems(httpServletRequest);
        ProjectKey projectKey = getProjectKey();

        CategorizationService catApi = ServiceUtil.getCategorizationService();
        for (int i = 0; i < checkedValues.length; i++) {
            try {
                catApi.removeProjectFromCategory(projectKey, new CategoryKey(checkedValues[i]),
                        new UserSessionKey[]{getSessionKey()});
            } catch (NoSuchObjectException e) {
                // A category that does not exist aborts the loop with a system error, after the
                // removals for earlier selections have already been requested.
                throw new SfSystemException(e);
            }
        }

        SessionMessages.addSessionMessage(httpServletRequest, "categorization", "message.category.removed.success");

        Map params = new HashMap();
        // The selectedTab parameter sends the user back to the categorization tab.
        params.put("selectedTab", "categorization");
        return findForward(actionMapping, "success", params);
    }
}
