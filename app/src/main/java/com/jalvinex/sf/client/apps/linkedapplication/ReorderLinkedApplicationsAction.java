package com.jalvinex.sf.client.apps.linkedapplication;

import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction;
import com.jalvinex.sf.client.apps.sfmain.ReorderObjectsForm;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationRow;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Reorder linked applications action.
 */
public class ReorderLinkedApplicationsAction extends ReorderObjectsAction {

    /**
     * @see com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction#getReorderFormAction
     */
    public String getReorderFormAction() {
        return "reorderLinkedApplications";
    }

    /**
     * @see com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction#getReorderModule
     */
    public String getReorderModule() {
        return "linkedapplication";
    }

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#getApplicationBundle
     */
    @Override
    public String getApplicationBundle() {
        return "linkedapplication";
    }

    /**
     * @see com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction#getTitleKey
     */
    public String getTitleKey() {
        return "reorder_linked_applications.title";
    }

    /**
     * @see com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction#getSelectTitleKey
     */
    public String getSelectTitleKey() {
        // Returns null so that no select screen is shown.
        return null;
    }

    /**
     * @see com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction#getInsufficientObjectsErrorKey
     */
    public String getInsufficientObjectsErrorKey() {
        return "reorder_linked_applications.error.insufficient_groups";
    }

    /**
     * @see com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction#checkPermissions
     */
    @Override
    public void checkPermissions(HttpServletRequest request) throws RBACPermissionDeniedException {
        // Reordering requires project admin permission
        AccessControl.checkPermission(request, ProjectType.CATEGORY_ADMIN.ADMIN);
    }

    /**
     * @see com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction#getParentInformation
     */
    public ParentInformation getParentInformation(HttpServletRequest request) {
        // LinkedApplications have no parent hierarchy of their own
        return null;
    }

    /**
     * @see ReorderObjectsAction#showAlphabetize
     */
    public boolean showAlphabetize() {
        return false;
    }

    /**
     * @see com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction#getObjectList
     */
    public CustomDataList getObjectList() throws RBACPermissionDeniedException {
        // This is the same project-scoped listing the list page uses, so the reorder screen sees
        // exactly the rows the caller may see.
        LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();
        return linkedApplications.listLinkedApplications(getProjectKey(),
                                                         new UserSessionKey[] { getSessionKey() });
    }

    /**
     * @see com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction#reorderObjects
     */
    public void reorderObjects(ReorderObjectsForm form, CustomDataList objectList) {
        // The number of positions the form supplied. Form positions are zero-based, so with 3
        // positions the form fills indexes 0, 1 and 2. A row the form did not place takes the next
        // index after those: 3, then 4.
        int missedGroupPosition = form.getObjectPositions().size();
        LinkedApplicationKey[] linkedAppKeys = new LinkedApplicationKey[missedGroupPosition];
        // For each group in the current project...
        Iterator iterator = objectList.iterator();
        while (iterator.hasNext()) {
            LinkedApplicationRow appRow = (LinkedApplicationRow) iterator.next();
            // Determine the desired position of the current group
            String appIdStr = appRow.getId().getGuid();
            // Form positions are keyed by the GUID string of each row's id.
            Integer formGroupPosition = form.getObjectPosition(appIdStr);
            int groupPosition;
            // A null here means the form gave this row no position.
            if (formGroupPosition != null) {
                // We have a position for this group from the form, start at zero
                groupPosition = formGroupPosition.intValue();
            } else {
                // Need to append this group to the end of the list, so start at the
                // missedGroupPosition, we are guaranteed that this number can never already be in
                // use.  This is because the size of the form positions will tell us how many groups
                // have positions prespecified in the form.
                groupPosition = missedGroupPosition++;
                if (groupPosition >= linkedAppKeys.length) {
                    linkedAppKeys = Arrays.copyOf(linkedAppKeys, groupPosition + 1);
                }
            }
            // The form position is used directly as the array index. Each row id must be a
            // LinkedApplicationKey, or the cast fails.
            linkedAppKeys[groupPosition] = appRow.getId();
        }

        LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();
        // The whole key array is sent as the new display order for the project, so its index order
        // becomes the display order.
        linkedApplications.setLinkedApplicationDisplayOrder(getProjectKey(), linkedAppKeys
                , new UserSessionKey[] {getSessionKey()});
    }
}
