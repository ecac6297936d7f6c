/*
 * Handles cut and paste requests for category folders in the site-wide categorization tree. After
 * a site-wide category edit permission check, it reads the moveAction request parameter. A cut
 * hands the selected category folder to ClipboardUtil with the category operations. A paste asks
 * ClipboardUtil to paste the clipboard contents, requiring edit and create permissions. Both paths
 * end on the success forward.
 */
package com.jalvinex.sf.client.apps.categorization;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.CategoryType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ProjectPath;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Category move action.
 *
 */

public class MoveCategoryAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException {
        // Runs before any clipboard work, so a user without category edit permission gets
        // RBACPermissionDeniedException and nothing is cut or pasted.
        checkGeneralSiteWidePermission(CategoryType.CATEGORY_EDIT.EDIT);

        // get project categorization root
        FolderPath baseTarget = new FolderPath(ProjectPath.PROJECTS_BRANCH, "categorization.root");

        getFolderPath();

        String action = httpServletRequest.getParameter("moveAction");

        // A missing or empty moveAction skips both branches and just forwards to success; matching
        // is exact and case-sensitive, so "cut" does nothing.
        if (!StringUtil.isEmpty(action)) {

            if (action.equals("Cut")) {
                ClipboardUtil.doCutFolder((FolderType) CategoryType.getType(),
                        new CategoriesClipboardOperations(),
                        httpServletRequest, CategoryType.CATEGORY_EDIT.EDIT,
                        "message.category.cut.success", "categorization", null);

            } else if (action.equals("Paste")) {
                ClipboardUtil.doPaste(httpServletRequest, CategoryType.CATEGORY_EDIT.EDIT,
                        CategoryType.CATEGORY_EDIT.EDIT, CategoryType.CATEGORY_CREATE.CREATE,
                        "message.category.paste.success", "categorization", null);
            }
        }

        return findForward(actionMapping, "success");
    }


}
