/*
 * Lets a site administrator reset and recompute artifact ranks for one project. Any other user
 * gets a permission exception before the form is touched. On a submitted form, the project id from
 * the form first has all ranks reset through the planning service. Ranks are then recalculated for
 * each planning folder listed directly under the project's planning application folder. Finally a
 * success message is queued in the session and the form values are cleared. Submitted or not, the
 * request always forwards to "success".
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Resets the ranks of a given project
 */
public class ResetRanksAction extends AbstractAction
{
    /**
     * Resets and recalculates the ranks of the submitted project's planning folders.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
        throws RBACPermissionDeniedException, NoSuchObjectException
    {
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();

        // Check permissions
        if (!isSuperUser())
        {
            // Thrown before anything is read or changed, so a non-admin request has no effect.
            throw new RBACPermissionDeniedException("user must be a site admin");
        }

        // Get some useful things
        UserSessionKey sessionKey = getSessionKey();
        DynaActionForm form = (DynaActionForm)actionForm;
        getSubmittedValue();

        if (isSubmitted())
        {
            // The project id is taken from the form as a string, and each service call below
            // builds its own ProjectKey from it.
            String projectId = (String)form.get("projectId");

            // Do the reset-ranks
            new ActionErrors();
            // The reset runs first for the whole project, so the per-folder recalculation below
            // starts from reset ranks.
            planningApp.resetRanks(new ProjectKey(projectId), new UserSessionKey[]{sessionKey});
            ProjectPath projectPath = getCoreService().getProjectPath(new ProjectKey(projectId), new UserSessionKey[]{getSessionKey()});
            FolderList topFolders = null;
            try
            {
                topFolders = planningApp.listPlanningFolders(PlanningApplication.getApplicationFolder(projectPath), null, false, new UserSessionKey[]{sessionKey});
            }
            catch (SearchQuerySyntaxException e)
            {
                // A search syntax error is treated as an empty folder list. The loop then does
                // nothing, yet the success message is still added.
                topFolders = new PlanningFolderList();
            }
            // Only the folders returned for the application folder are visited, one calculateRanks
            // call per folder path. For example, with three top-level folders the service is
            // called three times.
            for (int i = 0; i < topFolders.size(); i++)
            {
                FolderRow folderRow = (FolderRow)topFolders.get(i);
                planningApp.calculateRanks(new ProjectKey(projectId), folderRow.getPath(), new UserSessionKey[]{sessionKey});
            }

            SessionMessages.addSessionMessage(request, "planning", "reset_ranks.success", projectId);
            // Clearing the form's value map means a re-rendered form starts without the last
            // submitted project id.
            form.getMap().clear();
        }
        // Return
        return findForward(actionMapping, "success");
    }
}
