/*
 * Fills the request for the project's categories tile. It loads the categories the current project
 * belongs to through the categorization service. It stores them as request attributes for the
 * view, together with a flag saying whether the user may change that membership. The flag follows
 * the same rule that RemoveCategoryAction enforces before removing categories.
 */
package com.jalvinex.sf.client.apps.categorization;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller class for project's categories list tile.
 *
 */
public class ProjectCategoriesController implements Controller {

    // Implementation of method from Controller
    public void perform(ComponentContext tileContext, HttpServletRequest request,
                        HttpServletResponse response, ServletContext servletContext)
            throws ServletException, IOException {

        // A null tiles context is treated as a system error before any service call is made.
        if (tileContext == null) {
            throw new SfSystemException();
        }

        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        CategorizationService catApi = ServiceUtil.getCategorizationService();
        CategoryList projectCategoryList;
        try {
            projectCategoryList = catApi.getProjectCategories(RequestUtil.getProjectKey(request),
                    new UserSessionKey[]{sessionKey});
        } catch (NoSuchObjectException e) {
            // A project key that does not resolve to a project becomes an unchecked system error
            // instead of an empty list.
            throw new SfSystemException(e);
        }

        request.setAttribute("projectCategoryList", projectCategoryList);

        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();

        // Permission alone is not enough when the configuration restricts managing project
        // categories, since then only a super user qualifies. For example, restricted=true and not
        // a super user gives false even with MANAGE_MEMBERSHIP.
        boolean canManage = AccessControl.hasPermission(request, ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP)
                && !(sfConfig.getRestrictManageProjectCategory() && !AbstractAction.isSuperUser());


        request.setAttribute("canManageCategorization", canManage);

    }

}
