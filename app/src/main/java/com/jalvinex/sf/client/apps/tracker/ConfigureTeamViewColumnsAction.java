/*
 * Adapts the shared column-selection flow to the team view. The columns offered come from the
 * tracker-wide field map with no folder fields, the saved choices come from the project's
 * team-view settings, and leaving the page returns to the team view.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ConfigureTeamViewColumnsAction extends SelectTrackerColumnsAction {

    @Override
    protected Map getColumnsMap(HttpServletRequest request, Path path) {
        // Passes an empty field array, so only the three boolean flags decide which built-in
        // columns are offered.
        return TrackerFieldsUtil.getColumnMapWithoutDependency(request, new FieldDO[0], true, false, true);
    }

    @Override
    protected List getPreferredColumns(HttpServletRequest request, UserSessionKey sessionKey, ProjectPath projectPath, FolderKey folderKey) {
        // Looks up the saved columns by the project GUID taken from the request; the path and
        // folder arguments are not used.
        return TrackerUtil.getTeamViewColumns(request, sessionKey, RequestUtil.getProjectKey(request).getGuid());
    }

    @Override
    protected String getParentURL(HttpServletRequest request) {
        return UiUtil.generateUrl(request.getContextPath(),
                "/teams",
                "/do/viewTeam", RequestUtil.getRequestPath(request), null);
    }

    /**
     * Left empty so the column map is shown exactly as getColumnsMap built it.
     */
    @Override
    protected void modifyColumnDisplay(Map columnMap) {
    }

    @Override
    protected String getColumnSelectionInfo(HttpServletRequest request) {
        // Reuses the planning warning text from the tracker message bundle as the info shown above
        // the column selection.
        return MessageUtil.renderString(request, "tracker", "selectcolumns.planning.warning.message");
    }
}
