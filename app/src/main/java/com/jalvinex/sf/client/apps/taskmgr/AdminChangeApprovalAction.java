/*
 * Saves which task fields require change approval in a project. After an admin permission check, a
 * first load just forwards to the admin page. A submit strips the _none_ placeholder from the
 * chosen properties and passes the rest to the change approval service. It then queues a success
 * message, or an error message if the service throws ChangeApprovalException.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for the admin page
 */
public class AdminChangeApprovalAction extends AbstractAction {

    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws RBACPermissionDeniedException {
        if (!AccessControl.hasGeneralPermission(request, TaskAppFolderType.CATEGORY_ADMIN.ADMIN)) {
            throw new RBACPermissionDeniedException();
        }

        Map paramMap = new HashMap();
        // Keeps the admin page on the change approval tab after the forward.
        paramMap.put("selectedTab", "change_approval");
        if (!isSubmitted()) //first load
        {
            return findForward(actionMapping, "admin", paramMap);
        } else {
            AdminChangeApprovalForm form = (AdminChangeApprovalForm) actionForm;

            String[] approvalProperties = form.getApprovalproperties();

            // The result array is one shorter than the submitted array, which assumes exactly one
            // _none_ entry among the choices; for example, [_none_, a, b] becomes [a, b].
            String[] actualProperties = new String[approvalProperties.length - 1];
            int count = 0;
            for (int i = 0; i < approvalProperties.length; i++) {
                String property = approvalProperties[i];
                // The equality test is made on the constant, so a null entry is copied rather than
                // throwing.
                if (!"_none_".equals(property)) {
                    actualProperties[count++] = property;
                }
            }
            try {
                ServiceUtil.getChangeApprovalService().setApprovalFields(TaskType.getType(),
                        getProjectPath().getProjectPathString(),
                        actualProperties,
                        new UserSessionKey[]{getSessionKey()});
                SessionMessages.addSessionMessage(request, "success.admin_general_settings.changeApproval");
            } catch (ChangeApprovalException e) {
                SessionMessages.addSessionMessage(request, "error.admin_general_settings.changeApproval");
            }

            return findForward(actionMapping, "admin", paramMap);
        }
    }
}
