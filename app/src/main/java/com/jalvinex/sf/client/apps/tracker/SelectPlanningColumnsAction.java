/*
 * Specializes the tracker column-selection popup for planning views by overriding its hooks.
 * Columns come from one planning column map with no folder fields, and the current selection is
 * read from the planning folder-tree preferences. The title is not merged into the id column.
 * Choices are saved once per project under the planning application folder rather than per folder.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Planning-specific version of the SelectTrackerColumnsAction Adjusts the parent-page URL, saved preferences, and column
 * display handling appropriately
 */
public class SelectPlanningColumnsAction extends SelectTrackerColumnsAction
{

    /**
     * Returns the planning columns, independent of any folder
     */
    protected Map getColumnsMap(HttpServletRequest request, Path path)
    {
        // The path argument is ignored and an empty field array is passed, so no folder-specific
        // fields join the map and the same planning columns appear whatever folder opened the
        // popup.
        return TrackerFieldsUtil.getColumnMapWithoutDependency(request, new FieldDO[] {}, true, false, true);
    }

    protected List getPreferredColumns(HttpServletRequest request, UserSessionKey sessionKey, ProjectPath projectPath, FolderKey folderKey)
    {
        // The folder key is ignored, so the selection read here matches the project-wide store
        // written by savedPreferredColumns below.
        return TrackerUtil.getPlanningFolderTreeViewColumns(request, sessionKey, projectPath);
    }

    /**
     * Planning columns are displayed unchanged
     */
    protected void modifyColumnDisplay(Map columnMap)
    {
    }

    /**
     * Exposed as parentURL after applying, so the popup leads back to the planning folder view of
     * the current request path.
     */
    protected String getParentURL(HttpServletRequest request)
    {
        return UiUtil.generateUrl(request.getContextPath(), "/planning", "/do/viewPlanningFolder", RequestUtil.getRequestPath(request), null);
    }

    protected void savedPreferredColumns(HttpServletRequest request, UserSessionKey sessionKey, ProjectPath projectPath,
        FolderKey folderKey, String[] columns)
    {

        // The folder key passed in is not used; preferences are keyed by the project's planning
        // application folder, so every planning folder in a project shares one column list.
        FolderPath appFolderPath = PlanningApplication.getApplicationFolder(projectPath);
        FolderKey appFolderKey = getCoreService().getFolderKey(appFolderPath, new UserSessionKey[] { sessionKey });

        // Columns are stored as one comma-joined string, e.g. {"id", "status"} becomes
        // "id,status".
        DataListUtil.saveFolderAndSortPreferences(request, PreferenceType.PLANNING_COLUMNS, appFolderKey.getGuid(),
            "planning", null, "", StringUtil.join(columns, ","), null, null);

    }

    protected String getColumnSelectionInfo(HttpServletRequest request)
    {
       // Becomes the columnWarning attribute, using the planning-specific message instead of the
       // tracker one.
       return MessageUtil.renderString(request, "tracker", "selectcolumns.planning.warning.message");
    }

}
