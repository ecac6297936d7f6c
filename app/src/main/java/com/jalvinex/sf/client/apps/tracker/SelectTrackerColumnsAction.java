/*
 * Runs the column-chooser popup for tracker artifact lists. On first display or invalid input it
 * builds the selected and available column lists into request attributes; on Apply or ApplyAndSave
 * it stores the chosen column keys and forwards onward. Both paths go through protected hooks
 * (column map, stored selection, display tweak, saving, parent URL, warning text) that planning
 * subclasses override. A team id in the request skips the folder lookup and switches storage to
 * project-level team preferences. The populate path reads preferences, drops keys missing from the
 * column map, then adjusts display names.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.preferences.FolderColumnPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Choose column setting Action. After selecting a column, the column settings are updated.
 * 
 */
public class SelectTrackerColumnsAction extends AbstractPopupAction
{

    public static final String APPLICATION_NAME = "applicationName";

    /**
     * Request parameter holding the folder path as a string; when absent or empty the current
     * folder is used instead.
     */
    private static final String CONTEXT_PATH = "contextPath";

    public ActionForward executePopup(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {

        // Make sure user has permission to access tracker.
        if (!AccessControl.hasGeneralPermission(request, TrackerType.CATEGORY_VIEW.VIEW))
        {
            // Checked before any form handling, so a user without tracker view permission gets
            // neither the popup nor a save.
            throw new RBACPermissionDeniedException();
        }

        SelectTrackerColumnsForm selectForm = (SelectTrackerColumnsForm) form;
        UserSessionKey sessionKey = getSessionKey();

        // Extra validation beyond what is done by isSubmitted()
        boolean validSubmission = isSubmitted();
        // A submission with no columns, or whose first selected column is empty, is treated as not
        // submitted: an error is saved and the form is shown again from stored preferences.
        if (isSubmitted())
        {
            String[] columnNames = selectForm.getSelectedColumns();
            if (columnNames == null || columnNames.length < 1 || "".equals(columnNames[0]))
            {
                ActionErrors errors = new ActionErrors();
                errors.add("selectedFields", new ActionMessage("error.select_columns.selectedColumns-required"));
                saveErrors(request, errors);
                validSubmission = false;
            }
        }

        // If submitted and has no errors, otherwise if not submitted or if an error, populate the form
        if (validSubmission && getSubmittedValue().equals("Apply"))
        {
            // Apply stores the selection and forwards to success; ApplyAndSave below stores it too
            // but forwards to a save page.
            return processApplyCommand(mapping, request, selectForm, sessionKey, false);
        }
        else if (validSubmission && getSubmittedValue().equals("ApplyAndSave"))
        {
            return processApplyCommand(mapping, request, selectForm, sessionKey, true);
        }
        else
        {
            // Reached on first display, on invalid input, and for any submitted value other than
            // Apply or ApplyAndSave.
            return populateFormAndShow(mapping, request, selectForm, sessionKey);
        }
    }

    private ActionForward populateFormAndShow(ActionMapping mapping, HttpServletRequest request,
        SelectTrackerColumnsForm selectForm, UserSessionKey sessionKey) throws NoSuchObjectException,
        InvalidUsernameException
    {
        String applicationName = "tracker";
        String contextPathString = request.getParameter(CONTEXT_PATH);
        String teamId = getSanitizedParameter("teamId");

        Path contextPath = null;
        FolderKey folderKey = null;
        // With a team id the folder lookup is skipped, leaving contextPath and folderKey null for
        // the hooks below.
        if (StringUtil.isEmpty(teamId))
        {
            if (contextPathString == null || "".equals(contextPathString))
            {
                contextPath = getFolderPath();
            }
            else
            {
                contextPath = PathHelper.getPathFromString(contextPathString);
            }
            // The resolved path must be a folder path; the cast fails for any other kind.
            FolderPath folderPath = (FolderPath) contextPath;
            folderKey = getCoreService().getFolderKey(folderPath, new UserSessionKey[] { sessionKey });
        }

        request.setAttribute("columnWarning", getColumnSelectionInfo(request));

        // Preferences are read before the column map is built so that stale keys can then be
        // filtered against it.
        List columnsSelected = getPreferredColumns(request, sessionKey, RequestUtil.getProjectPath(request), folderKey);

        // Get column list.
        Map columnMap = getColumnsMap(request, contextPath);
        // Filtering runs before modifyColumnDisplay, so it still sees the unmerged map, including
        // the title key.
        columnsSelected = deleteErasedColumns(columnsSelected, columnMap);
        modifyColumnDisplay(columnMap);
        // Display names of the id, priority and status columns joined by commas; in the tracker
        // case the id name already carries the title, e.g. "ID : Title, Priority, Status".
        String mandatoryColumns = new StringBuffer(columnMap.get("id").toString()).append(", ").append(
            columnMap.get("priority").toString()).append(", ").append(columnMap.get("status").toString())
            .toString();
        request.setAttribute("mandatoryColumn", mandatoryColumns);
        // Set request attributes needed to display data.
        List availableColumns = new ArrayList(columnMap.keySet());
        // Available columns are all map keys not already selected, in the map's iteration order.
        availableColumns.removeAll(columnsSelected);
        Object[] availableColumnsKeys = availableColumns.toArray();
        request.setAttribute("columnKeys", availableColumnsKeys);
        // Keys and names are parallel arrays: entry i of the names is the display name of key i.
        request.setAttribute("columnNames", getColumnNamesFrom(availableColumns, columnMap));

        request.setAttribute("selectedColumnKeys", columnsSelected);
        request.setAttribute("selectedColumnNames", getColumnNamesFrom(columnsSelected, columnMap));

        request.setAttribute("allColumnKeys", columnMap.keySet().toArray());
        request.setAttribute("allColumnNames", columnMap.values().toArray());

        // Set values for hidden tags.
        request.setAttribute("applicationNameValue", applicationName);
        // The raw parameter is echoed into a hidden field, so a later Apply resolves the same
        // folder.
        request.setAttribute("contextPathValue", contextPathString);
        request.setAttribute("filterId", request.getParameter("filterId"));
        request.setAttribute("teamId", teamId);

        return mapping.getInputForward();
    }

    /**
     * Method to be modified in subclass if necessary
     */
    protected void modifyColumnDisplay(Map columnMap)
    {
        // include the artifact Id with the title
        String artifactIdDisplay = (String) columnMap.get("id") + " : "
            + (String) columnMap.get("title");
        // Merges the title into the id column's display name, e.g. "ID" and "Title" give "ID :
        // Title", then removes title so it is not offered as a separate column.
        columnMap.put("id", artifactIdDisplay);
        // no longer have 'title' as one of the columns
        columnMap.remove("title");
    }

    /**
     * Reads the tracker column preference stored for the folder; it dereferences the folder key,
     * so it needs a resolved folder.
     */
    protected List getPreferredColumns(HttpServletRequest request, UserSessionKey sessionKey, ProjectPath projectPath,
        FolderKey folderKey)
    {
        // Get the column setting for the folder
        // Get columns from user preferences
        FolderColumnPreferences preferences = (FolderColumnPreferences) Preferences.getPreferences(request,
            PreferenceType.TRACKER_COLUMNS, folderKey.getGuid(), "tracker");
        List<String> columnsSelected = null;
        // If not found, get arranged columns from default column IDs.
        if (preferences != null)
        {
            // Copied into a new list so the list returned is separate from the stored preference's
            // list.
            columnsSelected = new ArrayList(preferences.getColumns());
        }
        else
        {
            // With no stored preference for this folder, the default column ids are used in their
            // default order.
            columnsSelected = Arrays.asList(TrackerFieldsUtil.getDefaultColumns(request));
        }
        return columnsSelected;
    }

    private String[] getColumnNamesFrom(List columnsSelected, Map columns)
    {
        String[] result = new String[columnsSelected.size()];
        for (int i = 0; i < columnsSelected.size(); i++)
        {
            // A key missing from the map yields a null name at that index.
            result[i] = (String) columns.get(columnsSelected.get(i));
        }
        return result;
    }

    /**
     * Saves the submitted column selection and forwards to the parent's originally targeted URL, or to the save page
     * when requested.
     */
    private ActionForward processApplyCommand(ActionMapping mapping, HttpServletRequest request,
        SelectTrackerColumnsForm selectForm, UserSessionKey sessionKey, boolean redirectToSave)
        throws NoSuchObjectException
    {
        // The folder path comes from the form's hidden field, matching the contextPathValue
        // written when the form was shown.
        String contextPathString = selectForm.getContextPath();
        String teamId = request.getParameter("teamId");
        if (StringUtil.isEmpty(teamId))
        {
            Path contextPath;
            if (contextPathString == null || "".equals(contextPathString))
            {
                contextPath = getFolderPath();
            }
            else
            {
                contextPath = PathHelper.getPathFromString(contextPathString);
            }

            FolderPath folderPath = (FolderPath) contextPath;

            FolderKey folderKey = getCoreService().getFolderKey(folderPath, new UserSessionKey[] { sessionKey });
            // The project path is taken from the folder path, and the submitted keys go unchanged
            // to the saving hook.
            savedPreferredColumns(request, sessionKey, folderPath.getProjectPath(), folderKey, selectForm.getState());
        }
        else
        {
            // For teams the selection is stored under the current project's guid with the team
            // column type, not keyed by the team id.
            FolderColumnPreferences prefs = new FolderColumnPreferences(PreferenceType.TEAM_COLUMNS, RequestUtil
                .getProjectKey(request).getGuid(), "teams", null, null, selectForm.getState());
            prefs.saveUserPreferences(request);

            request.setAttribute("teamId", teamId);
        }

        // parentURL and filterId are exposed as request attributes for whichever page is forwarded
        // to next.
        request.setAttribute("parentURL", getParentURL(request));
        request.setAttribute("filterId", request.getParameter("filterId"));

        if(redirectToSave)
        {
            if(StringUtil.isEmpty(teamId))
            {
                return findForward(mapping, "successRedirectToSave");
            }
            else
            {
                // The team save forward carries the team id as a parameter; the folder case needs
                // none.
                Map params = new HashMap();
                params.put("teamId", teamId);
                return findForward(mapping, "successRedirectToTeamSave", params);
            }
        }
        else
        {
            return findForward(mapping, "success");
        }
    }

    protected void savedPreferredColumns(HttpServletRequest request, UserSessionKey sessionKey, ProjectPath projectPath,
        FolderKey folderKey, String[] columns)
    {

        DataListUtil.saveFolderAndSortPreferences(request, PreferenceType.TRACKER_COLUMNS, folderKey.getGuid(),
            "tracker", null, "", StringUtil.join(columns, ","), null, null);

    }

    protected Map getColumnsMap(HttpServletRequest request, Path path)
    {
        // Requires a folder path; map keys are column ids and values their display names, as used
        // by getColumnNamesFrom.
        return TrackerFieldsUtil.getColumnMapWithoutDependency(request, (FolderPath) path);
    }

    /*
     * possible that some fields could have been erased, so selected columns are leaving behind. Delete from user
     * preferences.
     */
    private List deleteErasedColumns(List columns, final Map columnMap)
    {
        // Keeps, in order, only selected keys that have a non-null entry in the column map, e.g.
        // ["id", "oldField"] with no oldField entry gives ["id"]; a new list is returned.
        return (List) CollectionUtils.select(columns, new Predicate()
        {
            public boolean evaluate(Object o)
            {
                return columnMap.get(o) != null;
            }
        });
    }

    protected String getParentURL(HttpServletRequest request)
    {
        // Points back to the tracker artifact list for the current request path.
        return UiUtil.generateUrl(request.getContextPath(), "/tracker", "/do/listArtifacts", RequestUtil
            .getRequestPath(request), null);
    }

    protected String getColumnSelectionInfo(HttpServletRequest request)
    {
        return MessageUtil.renderString(request, "tracker", "selectcolumns.warning.message");
    }
}
