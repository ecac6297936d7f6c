/*
 * Creates a category under the current folder for a user with site-wide create permission. On
 * submit, the title is first checked against the folder's existing subcategories. It is then
 * turned into a valid folder name made unique within the folder, and only after that is the
 * category created with the form's title and description. A duplicate title or a name conflict
 * sends the user back with a session message, invalid-name and permission errors during creation
 * become system errors, and a request that is not a submit just shows the create page.
 */
package com.jalvinex.sf.client.apps.categorization;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.CategoryType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A user can create a category from the administration --> categories folder
 */
public class CreateCategoryAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(
        ActionMapping actionMapping, ActionForm actionForm,
        HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        throws RBACPermissionDeniedException, ObjectAlreadyExistsException, NoSuchObjectException {

        // make sure the user may create categories
        checkGeneralSiteWidePermission(CategoryType.CATEGORY_CREATE.CREATE);
        // The current folder is the parent of the new category and is cast to CategoryKey for the
        // service calls.
        FolderKey categoryId = getFolderKey();

        // handle the submit
        if (isSubmitted()) {
            CategorizationService catApi = ServiceUtil.getCategorizationService();
            UserSessionKey sessionKey = getSessionKey();
            CreateCategoryForm form = (CreateCategoryForm) actionForm;

            // The shared helper compares titles exactly and case-sensitively, so Bugs and bugs can
            // both exist under one parent.
            CategoryList children = catApi.listSubcategories((CategoryKey) getFolderKey(), false,
                new UserSessionKey[]{sessionKey});
            if (AdminCategoriesAction.findCategoryTitle(form.getTitle(), children)) {
                SessionMessages.addSessionMessage(httpServletRequest, "error.category-already-exists");
                return findInputForward(actionMapping);
            }
            // When the conversion yields null, the unique-name step is skipped and null is passed
            // as the folder name to createCategory.
            String folderName = SfNameHandler.convertToValidSfName(form.getTitle());
            if (folderName != null) {
                try {
                    // The core service adjusts the name so it does not collide with existing
                    // folders under the parent; if that fails it throws
                    // ObjectAlreadyExistsException, which is reported with a message from the
                    // common bundle.
                    folderName = getCoreService().makeUniqueFolderName(categoryId,
                            folderName, new UserSessionKey[]{getSessionKey()});
                } catch (ObjectAlreadyExistsException e) {
                    SessionMessages.addSessionMessage(httpServletRequest, new BundledActionMessage("error.folder_name.retryCount", "common"));
                    return findForward(actionMapping, "create");
                }
            }

            try {
                catApi.createCategory(
                    (CategoryKey) categoryId,
                    folderName, form.getTitle(),
                    form.getDescription(),
                    new UserSessionKey[]{sessionKey});
            } catch (ObjectAlreadyExistsException e) {
                // A clash the service reports despite the earlier title check gets the same
                // already-exists message, followed by a return to the create page.
                SessionMessages.addSessionMessage(httpServletRequest, "error.category-already-exists");
                return findForward(actionMapping, "create");
            } catch (InvalidNameException e) {
                // Invalid-name and permission errors raised here are treated as system failures
                // rather than shown to the user.
                throw new SfSystemException(e);
            } catch (RBACPermissionDeniedException e) {
                throw new SfSystemException(e);
            }

            SessionMessages.addSessionMessage(httpServletRequest, "message.category.created.success");

            return findForward(actionMapping, "success");
        } else {
            return findForward(actionMapping, "create");
        }
    }
}
