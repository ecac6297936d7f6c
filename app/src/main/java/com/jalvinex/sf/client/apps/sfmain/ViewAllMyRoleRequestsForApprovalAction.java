/*
 * Lists the role requests awaiting the logged-in user's approval, with a non-empty list of
 * requests per key. The action sorts them by the project title of each key's first request and
 * stores them under `roleRequestApprovalList`. If the RBAC service denies the lookup, the list
 * attribute is left unset and the page still renders. The count attribute is set to 0 before the
 * lookup.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.RoleRequestDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewAllMyRoleRequestsForApprovalAction extends AbstractAction {
    /**
     * Attribute names the page reads.
     */
    public static final String ROLE_REQUEST_APPROVALS_LIST = "roleRequestApprovalList";
    public static final String ROLE_REQUEST_APPROVALS_LIST_COUNT = "roleRequestApprovalListCount";

    @Override
    @SuppressWarnings({ "RawUseOfParameterizedType" })
    public ActionForward protectedExecute(
            ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response) 
        throws RBACPermissionDeniedException, NoSuchObjectException {
        // The login check runs before any RBAC call.
        requireUserLoggedIn();
        RBACService rbac = ServiceUtil.getRBACService();
        UserSessionKey sessionKey = getSessionKey();
        request.setAttribute(ROLE_REQUEST_APPROVALS_LIST_COUNT, 0);
        Hashtable<String, List<RoleRequestDO>> roleRequestHashtable = null;

        try {
            // The result is keyed by string, with a list of requests per key; the list is sorted
            // before it is exposed.
            roleRequestHashtable = rbac.listRoleRequestsAwaitingApprovalByUser(new UserSessionKey[] { sessionKey });
            request.setAttribute(ROLE_REQUEST_APPROVALS_LIST, 
                                 sortRoleRequestProjects(roleRequestHashtable));
        }
        catch (RBACPermissionDeniedException e) {
            // without permission the approval list is left unset
        }
        
        return findForward(actionMapping, "viewAllMyRoleRequestsForApproval");
    }

    /**
     * The comparator looks keys up in `roleRequests` and reads each list's first element, so every
     * key must be present there with a non-empty list. For example, a key whose title is "Alpha"
     * sorts before one titled "Beta", whatever the key strings are.
     */
    private TreeMap<String, List<RoleRequestDO>> sortRoleRequestProjects(
            final Hashtable<String, List<RoleRequestDO>> roleRequests) {
        Comparator<String> comp = new Comparator<String>() {
            public int compare(String projectId1, String projectId2) {
                RoleRequestDO rr1 = roleRequests.get(projectId1).get(0);
                RoleRequestDO rr2 = roleRequests.get(projectId2).get(0);
                int result = rr1.getProjectTitle().compareTo(rr2.getProjectTitle());
                return result != 0 ? result : projectId1.compareTo(projectId2);
            }
        };
        TreeMap<String, List<RoleRequestDO>> roleRequestsSorted =
            new TreeMap<String, List<RoleRequestDO>>(comp);

        // Entries are inserted one by one so the comparator is applied. Keys whose titles compare
        // equal are ordered by project id.
        for (Map.Entry<String, List<RoleRequestDO>> e : roleRequests.entrySet()) {
            roleRequestsSorted.put(e.getKey(), e.getValue());
        }

        return roleRequestsSorted;
    }
}
