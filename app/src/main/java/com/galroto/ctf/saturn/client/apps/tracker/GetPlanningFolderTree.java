/*
 * Builds a planning folder tree for a project. The input string is parsed as a project path and
 * mapped to its root planning folder path. The planning folder service lists the folders under
 * that path, and TrackerUtil converts the list into a SimplePlanningFolder. Unlike
 * GetSimplePlanningFolder, every folder returned is kept, and true is passed to
 * populateFolderList.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetPlanningFolderTree implements Command<String, SimplePlanningFolder> {

    @Inject
    private PlanningFolderService planningFolderService;

    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public SimplePlanningFolder execute(UserSessionKey sessionKey, UserDO currentUserData,
                                        String rootFolderPath, Session session) {
        // Stays null until population succeeds. A null result is also what callers get on failure.
        SimplePlanningFolder planningFolder = null;

        // Root folder
        FolderPath appFolderPath = PlanningFolderUtil
                .getRootPlanningFolderPath(ProjectPath.fromMercury(rootFolderPath));

        try {

            // The path is resolved before the try block, so only the listing and population steps
            // are covered by the catches below.
            FolderList<PlanningFolderRow> folderList = planningFolderService.getPlanningFolderList(
                    appFolderPath, null, true, false, false, sessionKey);

            planningFolder = TrackerUtil.populateFolderList(folderList, true);
        } catch(SearchQuerySyntaxException s) {
            // Failures produce null rather than an error type, because this command's output is
            // the folder itself.
            return null;
        } catch(RBACPermissionDeniedException r) {
            return null;
        }

        return planningFolder;
    }

}
