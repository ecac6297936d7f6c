/*
 * Adds or removes a project category filter, then redirects back to the category page being
 * browsed. If categorization is turned off it redirects to the base categorization URL and does
 * nothing else. Otherwise the category parameter is resolved under the projects branch to a
 * CategoryKey, and CategoryFilterUtil applies the add or remove for the request. The browse path
 * is then resolved in the same way, and its key becomes the cat parameter of the redirect. Each
 * path sends a redirect or throws, and the method returns null.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.apps.categorization.CategoryFilterUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddRemoveCategoryFilterAction extends AbstractAction {

    private static final String ADD = "add";

    private static final String REMOVE = "remove";

    private static final String CATEGORY = "category";

    private static final String BROWSE = "browse";

    /**
     * This URL already has a query string, so extra parameters are appended with "&".
     */
    public static final String CATEGORIZATION_BASE_URL = "/sf/sfmain/do/myProjects?selectedTab=projectcategories";

    
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException, IOException {
        String browsePathString = request.getParameter(BROWSE);

        if(StringUtil.isEmpty(browsePathString))
        {
            // With no browse parameter, the redirect goes back to the category at this path under
            // the projects branch.
            browsePathString = "categorization.root";
        }

        CategorizationService catApi = ServiceUtil.getCategorizationService();
        // This check comes before the category parameter is validated, so a disabled feature
        // redirects even when the URL has no category.
        if (!catApi.isCategorizationEnabled(getSessionKey())) {
            response.sendRedirect(CATEGORIZATION_BASE_URL);
            return null;
        }

        String categoryPathString = request.getParameter(CATEGORY);
        if (StringUtil.isEmpty(categoryPathString)) {
            // Without a category to filter on, the URL is rejected rather than silently
            // redirected.
            throw new InvalidUrlException(request.getRequestURI());
        }

        FolderPath categoryPath = new FolderPath(ProjectPath.PROJECTS_BRANCH, categoryPathString);
        // The cast assumes that the folder at this path under the projects branch is a category.
        CategoryKey categoryKey = (CategoryKey) getCoreService().getFolderKey(categoryPath, getSessionKey());

        String action = request.getParameter("action");
        // An action value other than "add" or "remove", including none at all, leaves the filters
        // unchanged but still redirects.
        if (ADD.equals(action)) {
            CategoryFilterUtil.addCategoryFilter(request, categoryKey);
        } else if (REMOVE.equals(action)) {
            CategoryFilterUtil.removeCategoryFilter(request, categoryKey);
        }
        
        // Redirect back to the category being browsed
        categoryKey = (CategoryKey) getCoreService().getFolderKey(
                new FolderPath(ProjectPath.PROJECTS_BRANCH, browsePathString), getSessionKey());
        
        // By now categoryKey has been reassigned to the browsed category, so with browse empty the
        // cat value is the key of the categorization.root path.
        response.sendRedirect(CATEGORIZATION_BASE_URL + "&cat=" + categoryKey);

        // The redirect has already been sent, so null tells Struts not to forward anywhere.
        return null;

    }
}
