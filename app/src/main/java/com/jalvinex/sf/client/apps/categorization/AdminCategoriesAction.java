/*
 * Serves the category administration page and handles its two submit actions: switching
 * categorization on or off site-wide, and updating one category's title, description and version.
 * Viewing needs the site-wide list permission, and any submit also needs edit permission, which is
 * checked before the submitted value is looked at. Except when a title clash returns early, every
 * path ends by filling the request with admin, create and delete permission flags and the enabled
 * state, then returns to the input page. findCategoryTitle is public so that category creation can
 * reuse the same duplicate-title test.
 */
package com.jalvinex.sf.client.apps.categorization;

import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.categorization.CategorizationServiceConstants;
import com.jalvinex.sf.server.services.categorization.CategoryDO;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.services.categorization.CategoryRow;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.CategoryType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AdminCategoriesAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        CategorizationService catApi = ServiceUtil.getCategorizationService();
        UserSessionKey sessionKey = getSessionKey();

        // Checked first, so a user without list permission gets no data and no chance to submit.
        checkGeneralSiteWidePermission(CategoryType.CATEGORY_VIEW.LIST);
        FolderPath path = RequestUtil.getFolderPath(request);
        // A missing folder path falls back to the category root and is stored on the request for
        // the view.
        if (path == null) {
            path = CategorizationServiceConstants.ROOT_CATEGORY_FOLDER_PATH;
            RequestProcessor.setFolderPath(request, path);
        }

        if (isSubmitted()) {
            //check for edit permission
            checkGeneralSiteWidePermission(CategoryType.CATEGORY_EDIT.EDIT);
            if ("updateEnable".equals(getSubmittedValue())) {
                // Boolean.valueOf is true only for the text true, ignoring case; a missing or any
                // other value switches categorization off.
                boolean state = Boolean.valueOf(request.getParameter("enabledState")).booleanValue();
                catApi.setCategorizationEnabled(state, new UserSessionKey[]{getSessionKey()});
                if (state) {
                    SessionMessages.addSessionMessage(request, "categorization", "categorization.enable.success");
                } else {
                    SessionMessages.addSessionMessage(request, "categorization", "categorization.disable.success");
                }

            } else if ("update".equals(getSubmittedValue())) {
                RenameCategoryForm form = (RenameCategoryForm) actionForm;

                // The current folder is the category being renamed; its stored data is loaded so
                // that fields not on the form survive the save.
                CategoryDO categoryData = catApi.getCategoryData((CategoryKey) getFolderKey(),
                        new UserSessionKey[]{sessionKey});
                //when the parent is a category, a changed title must not clash with a sibling's title
                if (CategoryType.getType().equals(categoryData.getParentFolderId().getObjectType())) {
                    CategoryList siblings = catApi.listSubcategories((CategoryKey) categoryData.getParentFolderId(), false,
                            new UserSessionKey[]{sessionKey});
                    // Keeping the current title never counts as a clash. For example, renaming
                    // Bugs to Tasks fails when a sibling is titled Tasks: the user returns to the
                    // input page and nothing is saved.
                    if (!categoryData.getTitle().equals(form.getTitle()) && findCategoryTitle(form.getTitle(), siblings)) {
                        SessionMessages.addSessionMessage(request, "error.category-already-exists");
                        return findInputForward(actionMapping);
                    }
                }
                categoryData.setTitle(form.getTitle());
                categoryData.setDescription(form.getDescription());
                // The form's version goes with the update, which is how the service can detect an
                // edit made against stale data and throw VersionMismatchException.
                categoryData.setVersion(form.getVersion());

                try {
                    catApi.setCategoryData(categoryData, new UserSessionKey[]{getSessionKey()});
                    SessionMessages.addSessionMessage(request, "categorization", "rename_category.success");
                } catch (VersionMismatchException e) {
                    // Version and missing-object failures become common session messages, and the
                    // page is shown again instead of the request failing.
                    SessionMessages.addCommonSessionMessage(request, "error.version.mismatch.message");
                } catch (NoSuchObjectException e) {
                    SessionMessages.addCommonSessionMessage(request, "error.no-such-object.message");
                }
            }
        }

        // Populated on every path, after a submit as well, so the page can show or hide its admin,
        // create and delete controls.
        AccessControl.populateSiteWidePermissionMapGeneral(request, CategoryType.CATEGORY_ADMIN.ADMIN);
        AccessControl.populateSiteWidePermissionMapGeneral(request, CategoryType.CATEGORY_CREATE.CREATE);
        AccessControl.populateSiteWidePermissionMapGeneral(request, CategoryType.CATEGORY_DELETE.DELETE);
        //check if categorization is enabled or not
        request.setAttribute("isEnabled", catApi.isCategorizationEnabled(new UserSessionKey[]{getSessionKey()}));
        return findInputForward(actionMapping);
    }

    /**
     * Compares title exactly and case-sensitively against each row, returning true on the first
     * match and false for an empty list. A null title throws NullPointerException once the list
     * has at least one row.
     */
    public static boolean findCategoryTitle(String title, CategoryList list) {
        for (int i = 0; i < list.size(); i++) {
            CategoryRow row = list.get(i);
            if (title.equals(row.getTitle())) {
                return true;
            }
        }
        return false;
    }

}
