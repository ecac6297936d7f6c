/*
 * Lets a logged-in user pick groups in a popup for the folder named by the objectIdMonitored
 * parameter. The folder's forum decides which view operation a group needs. Groups holding that
 * permission on the forum path are listed, always without "All Users", and narrowed by the form's
 * name text on a find. Selected ids arrive as a comma-separated groupids parameter. On ok, they
 * are appended with the object id and tab to a returnTo path, which must pass isLocalPath before
 * the popup forwards there.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupListFilter;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Allows user to pick a group
 *
 */
public class GroupPickerAction
        extends AbstractPopupAction {
    /**
     * Request parameter carrying the chosen group ids joined by commas; getSavedGroupIds reads it,
     * and it is written back onto the returnTo URL.
     */
    public static final String PARAMETER_GROUPIDS = "groupids";


    @Override
    public ActionForward executePopup(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        if (!isLoggedIn()) {
            throw new RBACPermissionDeniedException();
        }

        getProjectPath();

        GroupPickerForm groupPickerForm = (GroupPickerForm)form;
        if (request.getParameter("returnTo") != null) {
            request.setAttribute("returnTo", request.getParameter("returnTo"));
        }

        String objectsMonitoredId = request.getParameter("objectIdMonitored");
        request.setAttribute("id", objectsMonitoredId);
        // The id must resolve to a folder key, because it is cast to FolderKey to load the folder
        // whose path locates the forum.
        ObjectKey objectsMonitoredKey = ServiceUtil.getApplicationRegistryService().getObjectKey(objectsMonitoredId);
        DiscussionService ds = ServiceUtil.getDiscussionService();
        FolderDO folderObjectData = getCoreService().getFolderData((FolderKey)objectsMonitoredKey,
                                                                   new UserSessionKey[]{
                                                                   getSessionKey()
                                                                   });
        ForumDO forumData = ds.getForumData(folderObjectData.getPath(), new UserSessionKey[]{
                getSessionKey()
        });
        FolderPath folderPath = forumData.getPath();
        // A private forum requires VIEW_PRIVATE_FORUM, so for it only groups allowed to see
        // private forums are offered.
        Operation accessOp = forumData.getPrivateForum() ? ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM
                : ForumType.CATEGORY_VIEW.VIEW;
        request.setAttribute("selectedTab", request.getParameter("selectedTab"));

        // Earlier selections are passed to the page only when the first id is non-empty.
        String[] selectedGroupIdsStr = getSavedGroupIds(request);
        if ((selectedGroupIdsStr != null) && (selectedGroupIdsStr.length > 0)
                && (selectedGroupIdsStr[0] != null) && !"".equals(selectedGroupIdsStr[0])) {
            request.setAttribute("selectedGroupIds", selectedGroupIdsStr);
        }

        String submit = getSubmittedValue();
        // The name is trimmed, so "  dev " searches for "dev"; a null name stays null.
        String subPartialGroupName = groupPickerForm.getName() == null ? null
                : groupPickerForm.getName().trim();
        GroupList groupList = null;

        // Both listings below share this filter, so the "All Users" group never appears in the
        // results.
        FilterAndCombiner and = new FilterAndCombiner();
        and.add(StringFilter.newNotEqualsFilter(GroupListFilter.FULL_NAME,
                                                "All Users"));

        if ("ok".equals(submit)) {
            // User has pressed ok so return the results
            String returnToParameter = request.getParameter("returnTo");
            // Only a local returnTo is followed. If it is not local, or is absent, an ok press
            // falls through and the page is shown again with groupList null.
            if (returnToParameter != null && isLocalPath(returnToParameter)) {
                StringBuffer returnTo = new StringBuffer(returnToParameter);
                String groupids = StringUtil.join(selectedGroupIdsStr, ",");

                // Example: returnTo "/x?a=1" with ids "g1,g2" becomes
                // "/x?a=1&groupids=g1,g2&id=<objectIdMonitored>&selectedTab=<selectedTab>".
                if (returnTo.toString().indexOf('?') != -1) {
                    returnTo.append("&").append(PARAMETER_GROUPIDS).append("=").append(groupids);
                } else {
                    returnTo.append("?").append(PARAMETER_GROUPIDS).append("=").append(groupids);
                }
                returnTo.append("&id=").append(request.getParameter("objectIdMonitored"));
                returnTo.append("&").append("selectedTab").append("=");
                returnTo.append(request.getParameter("selectedTab"));
                return findURL(returnTo.toString());
            }
        } else if ("showAll".equals(submit) || (!isSubmitted() || "false".equals(submit) || "true".equals(submit))
                || ("find".equals(submit) || "".equals(submit))
                && "".equals(subPartialGroupName)) {
            // First time page is entered or Show All pressed.  Show
            // all results.
            groupPickerForm.setName("");

            // This branch is reached for Show All, a first visit, a submitted value of "true" or
            // "false", or a find with an empty name, since && binds tighter than ||. The name is
            // cleared so the search box shows empty.
            groupList = getAccessControlService().listGroupsWithGeneralPermission(accessOp,
                                                                                  folderPath, and, true,
                                                                                  new UserSessionKey[]{
                                                                                  getSessionKey()
                                                                                  });
        } else if (("find".equals(submit) || "".equals(submit))
                && (subPartialGroupName != null && !"".equals(subPartialGroupName))) {
            // Find pressed.  Find the groups matching the substring the
            // user provided.
            and.add(StringFilter.newContainsFilter(GroupListFilter.FULL_NAME,
                                                   subPartialGroupName));

            // The contains filter is added on top of the "All Users" exclusion. A find with a null
            // name matches neither branch, so groupList stays null.
            groupList = getAccessControlService().listGroupsWithGeneralPermission(accessOp,
                                                                                  folderPath, and, true,
                                                                                  new UserSessionKey[]{
                                                                                  getSessionKey()
                                                                                  });
        }

        request.setAttribute("groupList", groupList);

        return findInputForward(mapping);
    }


    /**
     * A target counts as local when, after trimming and turning backslashes into slashes, it does
     * not start with "//" and any colon comes after a "/", "?" or "#". For example, "/a?t=x:y" is
     * local, while "\\host/p" becomes "//host/p" and is not, and "mailto:x" is not.
     */
    private static boolean isLocalPath(String target) {
        String normalized = target.trim().replace('\\', '/');
        if (normalized.startsWith("//")) {
            return false;
        }
        int colon = normalized.indexOf(':');
        if (colon == -1) {
            return true;
        }
        for (int i = 0; i < colon; i++) {
            char c = normalized.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the groupids parameter on commas, so "g1,g2" gives ["g1","g2"]. An absent or empty
     * parameter gives an empty array, never null.
     */
    private String[] getSavedGroupIds(HttpServletRequest request) {
        String ids = request.getParameter(PARAMETER_GROUPIDS);
        if (ids != null && !"".equals(ids)) {
            return ids.split(",");
        }
        return new String[]{
                };
    }
}
