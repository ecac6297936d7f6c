/*
 * A Tiles controller that prepares a category-map view by putting the full category list, the
 * current category's data and the cut, paste and delete clipboard attributes on the request. The
 * current folder comes from the request and defaults to the categorization root under the projects
 * branch. isRoot becomes true only when the path string matches that root. A missing tile context,
 * or a category that cannot be found, is turned into SfSystemException.
 */
package com.jalvinex.sf.client.apps.categorization;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.categorization.CategoryDO;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.CategoryType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AdminCategoryMapController implements Controller {

    public AdminCategoryMapController() {
        super();
    }

    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws ServletException,
            IOException {
        if (tileContext != null) {
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
            CategorizationService catApi = ServiceUtil.getCategorizationService();

            CategoryList categoryList = catApi.listCategories(new UserSessionKey[]{sessionKey});
            request.setAttribute("categoryList", categoryList);
            // Starts false and is switched to true below only when the current folder is the root.
            request.setAttribute("isRoot", false);

            FolderPath path = RequestUtil.getFolderPath(request);
            FolderPath rootFolderPath = new FolderPath(ProjectPath.PROJECTS_BRANCH, "categorization.root");
            if (path == null) {
                path = rootFolderPath;
                RequestProcessor.setFolderPath(request, path);
            }
            // Compared by path string, so any FolderPath with the same string counts as the root.
            if (path.getPathString().equals(rootFolderPath.getPathString())) {
                request.setAttribute("isRoot", true);
            }
            CategoryDO categoryDO = null;
            try {
                // The path is resolved to a folder key through the core service and cast to
                // CategoryKey, so the folder at that path, the root included, is read as a
                // category.
                categoryDO = catApi.getCategoryData((CategoryKey) getCoreService().getFolderKey(path, new UserSessionKey[]{sessionKey}),
                        new UserSessionKey[]{sessionKey});
            } catch (NoSuchObjectException e) {
                // A category that cannot be found here is treated as a system failure, not as a
                // user message.
                throw new SfSystemException(e);
            }

            // The same delete permission is passed for both permission arguments, and the root
            // folder path is passed along.
            ClipboardUtil.setCutPasteDeleteFolderClipboardAttributes(request,
                    CategoryType.CATEGORY_DELETE.DELETE, CategoryType.CATEGORY_DELETE.DELETE, rootFolderPath);

            request.setAttribute("category", categoryDO);

        } else {
            // A call without a tile context is a system error.
            throw new SfSystemException();
        }
    }

    /*
    *  Gives you the implementation of the core service.
    */
    private CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}
