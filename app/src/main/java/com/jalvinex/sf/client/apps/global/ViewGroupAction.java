package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.group.service.GroupService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.group.IlLegalGroupMemberAddException;
import com.jalvinex.sf.server.services.group.InvalidGroupnameException;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action shows a group
 */
public class ViewGroupAction extends AbstractAction {

    /**
     * Shows the details of the requested group.
     *
     * @param mapping the action mapping
     * @param actionForm the action form
     * @param request the request
     * @param response the response
     * @return the "list" forward
     * @throws NoSuchObjectException if the group does not exist or is a system group
     * @throws RBACPermissionDeniedException if the user may not view groups
     * @throws VersionMismatchException declared by the action
     * @throws IlLegalGroupMemberAddException declared by the action
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException, RBACPermissionDeniedException, VersionMismatchException, IlLegalGroupMemberAddException {
        // Passed on only when present, so the page can link back to where the user came from.
        String returnUrlKey = request.getParameter("returnUrlKey");
        if (!StringUtil.isEmpty(returnUrlKey)) {
            request.setAttribute("returnUrlKey", returnUrlKey);
        }
        // View permission is checked before the group is looked up, so a user without it gets a
        // permission error rather than a lookup result.
        checkGeneralSiteWidePermission(GroupType.CATEGORY_VIEW.VIEW);
        // Must run before setGroupInfo so the protected group's data is never put on the request.
        assertNotSystemGroup(request);
        // Records whether the user may edit groups, for the page to use.
        AccessControl.populateSiteWidePermissionMapGeneral(request, GroupType.CATEGORY_EDIT.EDIT);
        setGroupInfo(request);
        return findForward(mapping, "list");
    }

    /**
     * Obtain the Group information.
     *
     * @param request Request
     * @throws NoSuchObjectException If object does not exist
     */
    protected void setGroupInfo(HttpServletRequest request) throws NoSuchObjectException {
        GroupService groupService = ServiceUtil.getGroupService();
        UserSessionKey sessionKey = getSessionKey();
        GroupKey group = null;
        // An unreadable group name is reported as a missing group.
        try {
            group = RequestUtil.getViewedGroupKey(request);
        } catch (InvalidGroupnameException e) {
            throw new NoSuchObjectException("Could not locate the group");
        }
        // Obtain group information
        GroupDO groupData = groupService.getGroupData(group, new UserSessionKey[]{sessionKey});
        // Set the group data to the response object
        request.setAttribute("groupData", groupData);
    }

    /**
     * Assert that the group represented by the request is not a system group.
     */
    protected void assertNotSystemGroup(HttpServletRequest request) throws NoSuchObjectException {
        GroupService groupService = ServiceUtil.getGroupService();
        GroupKey group = null;
        //if the requested group is system group, redirect to "No such object" page.
        try {
            group = RequestUtil.getViewedGroupKey(request);
            // Looked up by name on each call and compared by GUID with the requested group.
            GroupDO groupDO = groupService.getGroupData("All Users", new UserSessionKey[]{getSessionKey()});
            if (group.getGuid().equals(groupDO.getId().getGuid())) {
                // Not caught by the catch below, so it reaches the caller.
                throw new NoSuchObjectException("Could not locate the group");
            }
        } catch (InvalidGroupnameException e) {
            // An unreadable group name is reported the same way as the system group.
            throw new NoSuchObjectException("Could not locate the group");
        }
    }
}
