/*
 * Handles a popup that names and saves a column-layout preference for a tracker or planning
 * folder. Without a submit, it preloads the form from the current column preferences and shows the
 * "load" view. On submit, it validates the name, picks the columns to save (the current
 * preferences or defaults), and updates the user's same-named preference or creates a new one. It
 * can also create a shared copy owned by "system". For planning folders the work moves to the
 * project's planning application folder and uses planning names and preference type.
 * setDefaultPreferencesInForm fills the default flags when loading.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.client.common.preferences.FolderColumnPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.common.FolderPreferenceDO;
import com.jalvinex.sf.server.services.core.FolderPreferenceList;
import com.jalvinex.sf.server.services.core.FolderPreferenceRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderPreferenceKey;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class SaveFolderPreferenceAction extends AbstractPopupAction 
{
    private static final String SUCCESS_FORWARD = "success";
    private static final String LOAD_FORWARD = "load";
    private static final String OVERWRITE_FORWARD = "overwrite";
    public static final String TRACKER_PREFERENCE_ALREADY_EXISTS_ERROR = "selectcolumns.trackerpreference.alreadyexists.error";
    public static final String TRACKER_PREFERENCE_NAME_ERROR = "preferenceNameError";
    public static final String TRACKER_PREFERENCE_EMPTY_ERROR = "trackerPreferenceNamePopUp.preferenceName.empty.error";
    public static final String TRACKER_PREFERENCE_SUCCESS_MSG = "trackerPreferenceNamePopUp.success.message";

    public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // Without general tracker view permission the whole action fails with a permission
        // exception before anything is read.
        if(!AccessControl.hasGeneralPermission(request, TrackerType.CATEGORY_VIEW.VIEW))
        {
            throw new RBACPermissionDeniedException();
        }
        
        FolderPreferenceNamePopUpForm form = (FolderPreferenceNamePopUpForm) actionForm;
        ActionErrors errors = new ActionErrors();

        FolderKey folderKey = getFolderKey();
        
        // The shared-preference option is offered only to project admins, and only for tracker or
        // planning folder keys.
        if(AccessControl.hasGeneralPermission(request, ProjectType.CATEGORY_ADMIN.ADMIN) 
                                && (folderKey instanceof TrackerKey || folderKey instanceof PlanningFolderKey)) 
        {
            request.setAttribute("showSharedPreference", true);
        }

        UserSessionKey sessionKey = getSessionKey();
        TrackerService tracker = ServiceUtil.getTrackerService();
        String appName;
        String viewAction;
        PreferenceType prefType;
        String systemDefaultLabelKey;
        // A planning folder key is replaced by the key of the project's planning application
        // folder, so preferences are read, listed and saved against that folder rather than the
        // planning folder itself.
        if(folderKey instanceof PlanningFolderKey)
        {
            FolderPath appFolderPath = PlanningApplication.getApplicationFolder(getProjectPath());
            folderKey = getCoreService().getFolderKey(appFolderPath, new UserSessionKey[]{ sessionKey });
            appName = "planning";
            viewAction = "/do/viewPlanningFolder";
            prefType = PreferenceType.PLANNING_COLUMNS;
            systemDefaultLabelKey = "folder_preference.teamforge_default.name";
        }
        else
        {
            appName = "tracker";
            viewAction = "/do/listArtifacts";
            prefType = PreferenceType.TRACKER_COLUMNS;
            systemDefaultLabelKey = "list.artifacts.selectColumns.teamforge.default.message";
        }
        

        // The load path: the form is prefilled from the current preferences when they exist, and
        // nothing is saved.
        if(!isSubmitted())
        {
            FolderColumnPreferences currentPreference = (FolderColumnPreferences) (Object) Preferences.getPreferences(request, prefType, folderKey.getGuid(), appName);

            if(currentPreference != null)
            {
                form.setPreferenceName(currentPreference.getConfigurationName());
                setDefaultPreferencesInForm(folderKey, currentPreference, form);
            }
            
            return actionMapping.findForward(LOAD_FORWARD);
        }

        // All three name checks run before the errors are examined, so several messages can appear
        // together.
        if(StringUtils.isEmpty(form.getPreferenceName()))
        {
            errors.add("folderPreferenceId",
               new ActionMessage("trackerPreferenceNamePopUp.preferenceName.empty.error"));
        }
        
        // Length is measured after trimming: a 254-character name passes, while 255 or more is
        // rejected.
        if(form.getPreferenceName() != null && form.getPreferenceName().trim().length() >= 255)
        {
            errors.add("folderPreferenceId",
                    new ActionMessage("trackerPreferenceNamePopUp.preferenceName.length.error"));
        }
        
        // The reserved default label is rendered for the current app, and a name exactly equal to
        // it (case-sensitive) is rejected.
        String teamforgeDefaultColumns = MessageUtil.renderString(request, appName, systemDefaultLabelKey);
        if(teamforgeDefaultColumns.equals(form.getPreferenceName())) 
        {
            errors.add("folderPreferenceId", 
                    new ActionMessage("trackerPreferenceNamePopUp.preferenceName.systemInvalidName.error", teamforgeDefaultColumns));
        }

        if(!errors.isEmpty())
        {
            saveErrors(request, errors);
            return findForward(actionMapping, LOAD_FORWARD);
        }
        FolderColumnPreferences columnPrefs = (FolderColumnPreferences) (Object) Preferences.getPreferences(request,
                                                                                                   prefType,
                                                                                                   folderKey.getGuid(),
                                                                                                   appName);
        List columnsToSave;
        // With no current preferences, a tracker key gets the tracker default columns and any
        // other key gets the planning tree-view defaults; existing columns are copied into a new
        // list.
        if(columnPrefs == null)
        {
            if(folderKey instanceof TrackerKey)
            {
                columnsToSave = Arrays.asList(TrackerFieldsUtil.getDefaultColumns(request));
            }
            else
            {
                Set<String> defaultColumnsSet = TrackerUtil.getPlanningFolderTreeViewDefaultColumns();
                columnsToSave = new ArrayList<String>(defaultColumnsSet);
            }
        }
        else
        {
            columnsToSave = new ArrayList<String>(columnPrefs.getColumns());
        }

        // Sort settings come from the "artifactList" listing preferences of the current app, for
        // both tracker and planning.
        MultiSortListPreferences sortPrefs = MultiSortListPreferences.getPreferences(request,
                                                                                     PreferenceType.LISTING,
                                                                                     "artifactList",
                                                                                     appName);


        // check whether the user already has a preference with this name
        FolderPreferenceList list = tracker.listColumnPreferences(folderKey, getUserName(), false, new UserSessionKey[] { sessionKey });
        // Stays null unless the user confirmed overwriting an existing preference with the same
        // name.
        FolderPreferenceKey folderPreferenceKey = null;
        FolderPreferenceRow row;
        for(Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            row = (FolderPreferenceRow) iterator.next();
            // Names match ignoring case, e.g. "Mine" matches "MINE". Without the overwrite flag
            // this goes to the overwrite-confirmation view. With the flag but a submit value other
            // than "Overwrite" it returns to the load view. With "Overwrite" the row's key is kept
            // and the loop continues, so a later matching row's key replaces it.
            if(row.getName().equalsIgnoreCase(form.getPreferenceName()))
            { 
                if(form.isOverwritePreference())
                {
                    if(getSubmittedValue().equals("Overwrite"))
                    {
                        folderPreferenceKey = row.getId();
                    }
                    else
                    {
                        return findForward(actionMapping,LOAD_FORWARD);
                    }
                }
                else
                {
                    return findForward(actionMapping,OVERWRITE_FORWARD);
                }
            }
        }

        FolderPreferenceDO newFolderPreferenceDO = null;

        // Overwrite path: the existing record keeps its name, while its default flag and sort
        // settings are replaced. Sort lists are stored as comma-joined strings, e.g. columns [a,
        // b] become "a,b", and the column list is passed separately.
        if(folderPreferenceKey!=null)
        {
            FolderPreferenceDO folderPreferenceDO = tracker.getFolderPreferenceData(folderPreferenceKey,new UserSessionKey[] { sessionKey });
            folderPreferenceDO.setDefaultPreference(form.isDefaultPreference());
            folderPreferenceDO.setSortColumns(StringUtil.listToString(sortPrefs.getSortColumns(), ","));
            folderPreferenceDO.setSortOrders(StringUtil.listToString(sortPrefs.getSortOrders(), ","));
            tracker.setFolderPreferenceData(folderPreferenceDO,columnsToSave,new UserSessionKey[] { sessionKey });
            newFolderPreferenceDO = folderPreferenceDO;
        }
        else
        {
            newFolderPreferenceDO = tracker.createFolderPreference(form.getPreferenceName(),
                                                                    folderKey,
                                                                    getUserName(),
                                                                    columnsToSave,
                                                                    form.isDefaultPreference(),
                                                                    sortPrefs.getSortColumns(),
                                                                    sortPrefs.getSortOrders(),
                                                                    new UserSessionKey[] { sessionKey });
        }

        // The shared copy is always created with owner "system" and default true. Its result
        // replaces newFolderPreferenceDO, so the id sent back is the shared one.
        if(form.isDefaultSharedPreference())
        {
            // if new default columns are selected at project than its corresponding
            // shared preference will also created
            newFolderPreferenceDO = tracker.createFolderPreference(form.getPreferenceName(), folderKey, "system",
                    columnsToSave, true, sortPrefs.getSortColumns(), sortPrefs.getSortOrders(), new UserSessionKey[]{
                            sessionKey});
        }


        // Raise error if any
        if(!errors.isEmpty())
        {
            saveErrors(request,errors);
            return findForward(actionMapping,LOAD_FORWARD);
        }

        // The parent URL points at "/tracker/do/listArtifacts" or
        // "/planning/do/viewPlanningFolder", depending on the folder kind chosen above.
        String parentURL = UiUtil.generateUrl(request.getContextPath(), "/" + appName,
                viewAction,
                RequestUtil.getRequestPath(request), null);

        // The saved preference's guid goes both into the query string and into a request
        // attribute, so the popup and the parent page can select it.
        parentURL = parentURL + "?folderPreferenceId=" + newFolderPreferenceDO.getKey().getGuid();
        request.setAttribute("folderPreferenceId", newFolderPreferenceDO.getKey().getGuid());
        request.setAttribute("parentURL", parentURL);
        SessionMessages.addSessionMessage(request, TRACKER_PREFERENCE_SUCCESS_MSG);
        return actionMapping.findForward(SUCCESS_FORWARD);
    }

    /**
     * method to set the defaultPreference of user and system in form
     * 
     * @param folderKey folder key
     * @param currentPreference current column preference
     * @param form popup form to fill
     */
    private void setDefaultPreferencesInForm(FolderKey folderKey,
            FolderColumnPreferences currentPreference, FolderPreferenceNamePopUpForm form)
    {
        // Reads the user's preferences for the folder, then the "system" ones, to set the two
        // default checkboxes of the form.
        UserSessionKey sessionKey = getSessionKey();
        TrackerService tracker = ServiceUtil.getTrackerService();
        FolderPreferenceList preflist = tracker.listColumnPreferences(folderKey, getUserName(),
                false, new UserSessionKey[] { sessionKey });
        FolderPreferenceRow row = null;
        for (Iterator iterator = preflist.iterator(); iterator.hasNext();)
        {
            row = (FolderPreferenceRow) iterator.next();
            // The first user preference whose name matches the current one, ignoring case,
            // supplies the default flag; with no match the form's flag is left as it was.
            if (row.getName().equalsIgnoreCase(currentPreference.getConfigurationName()))
            {
                form.setDefaultPreference(row.getDefaultPreference());
                break;
            }
        }
        FolderPreferenceList prefList = tracker.listColumnPreferences(folderKey,
                "system", false,
                new UserSessionKey[] { sessionKey });
        // Only the first "system" row is consulted, and its name must equal the current name
        // exactly; when there are no system rows the shared flag is left unchanged.
        if (prefList != null && prefList.size() > 0)
        {
            FolderPreferenceRow sharedDefaultRow = prefList.get(0);
            form.setDefaultSharedPreference(sharedDefaultRow.getName().equals(
                    currentPreference.getConfigurationName()));
        }
    }
}
