/*
 * A popup that saves the current team artifacts view, meaning its visible columns and sort order,
 * as a named preference for a team in the current project. It requires tracker-application view
 * permission and flags project admins so the shared option is offered. An unsubmitted visit
 * prefills the form from the preference currently in use, including its default and shared flags.
 * A submit validates the name, gathers columns and sort settings, then creates the preference or,
 * if the name already exists, prompts to overwrite, cancels, or updates it. On success it
 * publishes a parentURL to the team view that selects the saved preference.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.artifactsview.service.TeamArtifactsViewPreferenceService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchArtifactsViewPreferenceException;
import com.galroto.ctf.common.server.artifactsview.TeamArtifactsViewPreference;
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
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class SaveTeamArtifactsViewPreferenceAction extends AbstractPopupAction {

    private static final String SUCCESS_FORWARD = "success";
    private static final String LOAD_FORWARD = "load";
    private static final String OVERWRITE_FORWARD = "overwrite";

    @Override
    public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        FolderPreferenceNamePopUpForm form = (FolderPreferenceNamePopUpForm)actionForm;

        ActionErrors errors = new ActionErrors();

        // Permission is checked before any other work; without general tracker-application view
        // permission the popup fails with a denied exception.
        if (!AccessControl.hasGeneralPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW)) {
            throw new RBACPermissionDeniedException();
        }

        // user is a project admin
        if (AccessControl.hasGeneralPermission(request, ProjectType.CATEGORY_ADMIN.ADMIN)) {
            request.setAttribute("showSharedPreference", true);
        }

        TeamArtifactsViewPreferenceService teamArtifactsViewPreferenceService = ServiceUtil.getTeamArtifactsViewPreferenceService();
        // The team id comes from a sanitized request parameter and falls back to a request
        // attribute. It is re-published so the popup's views keep it across steps.
        String teamId = getSanitizedParameter("teamId");
        if (StringUtil.isEmpty(teamId)) {
            teamId = (String)request.getAttribute("teamId");
        }
        request.setAttribute("teamId", teamId);
        
        UserSessionKey sessionKey = getSessionKey();
        ServiceUtil.getTrackerService();
        ProjectKey projectKey = RequestUtil.getProjectKey(request);

        // These fixed values tie the action to the teams application: the message bundle and
        // preference scope, the view path for the return URL, and the message key for the built-in
        // default name that users may not take.
        String appName = "teams"; 
        String viewAction= "/do/viewTeam";
        String SYSTEM_DEFAULT_LABEL_KEY = "folder_preference.teamforge_default.name"; 

        PreferenceType prefType = PreferenceType.TEAM_COLUMNS;

        if (!isSubmitted()) {

            // load the current preference name and its default flags
            FolderColumnPreferences currentPreference = (FolderColumnPreferences)Preferences.getPreferences(request,prefType,projectKey.getGuid(),appName);

            // When no column preference is active, the load view opens without a prefilled name or
            // flags.
            if (currentPreference != null) {
                form.setPreferenceName(currentPreference.getConfigurationName());
                TeamArtifactsViewPreference oldTeamPreference = null;
                try {
                    // A missing stored preference with that name is tolerated; the default flag is
                    // then left as it was.
                    oldTeamPreference = teamArtifactsViewPreferenceService.getTeamArtifactsViewPreference(currentPreference.getConfigurationName(),
                        projectKey.getGuid(),new String[] {sessionKey.getGuid()});
                }
                catch (NoSuchArtifactsViewPreferenceException e) {
                    // continue
                }
                if (oldTeamPreference != null) {
                    form.setDefaultPreference(oldTeamPreference.isDefaultPreference());
                }
                
                // load information on current preference regarding shared prefs
                Boolean showSharedPref = (Boolean)request.getAttribute("showSharedPreference");
                // Only admins reach this block. The loop scans every preference, shared ones
                // included, and takes the shared flag of each one whose name matches exactly, so
                // with duplicate names the last match wins.
                if (showSharedPref != null && showSharedPref) {
                    Iterable<TeamArtifactsViewPreference> preferences = teamArtifactsViewPreferenceService.getTeamArtifactsViewPreferencesIncludingShared(projectKey.getGuid(),
                                                                                                        new String[] {sessionKey.getGuid()});

                    for (TeamArtifactsViewPreference preference : preferences) {
                        if (preference.getName().equals(form.getPreferenceName())) {
                            form.setDefaultSharedPreference(preference.isShared());
                        }
                    }
                }

            }
            return actionMapping.findForward(LOAD_FORWARD);
        }
        else {
            String folderPreferenceName = form.getPreferenceName();

            // All three name checks run and add their messages under the same field, so every
            // problem is shown at once.
            if (StringUtils.isEmpty(folderPreferenceName)) {
                errors.add("folderPreferenceId", new ActionMessage("trackerPreferenceNamePopUp.preferenceName.empty.error"));
            }

            // check preference name length
            if (folderPreferenceName != null && folderPreferenceName.trim().length() > 255) {
                errors.add("folderPreferenceId", new ActionMessage("trackerPreferenceNamePopUp.preferenceName.length.error"));
            }

            // check if preference name is trying to masquarade as a system preference
            String teamforgeDefaultColumns = MessageUtil.renderString(request, appName, SYSTEM_DEFAULT_LABEL_KEY);
            // The untrimmed name is compared exactly with the localized default label of the teams
            // application.
            if (teamforgeDefaultColumns.equals(form.getPreferenceName())) {
                errors.add("folderPreferenceId", new ActionMessage("trackerPreferenceNamePopUp.preferenceName.systemInvalidName.error", teamforgeDefaultColumns));
            }

            // if there are errors redisplay the form
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                return findForward(actionMapping, LOAD_FORWARD);
            }

            FolderColumnPreferences columnPrefs = (FolderColumnPreferences)Preferences.getPreferences(request,prefType,projectKey.getGuid(),appName);

            List columnsToSave;
            // Without stored column preferences the team view's default columns are saved;
            // otherwise a copy of the stored column list is used.
            if (columnPrefs == null) {
                columnsToSave = TrackerUtil.getTeamViewColumns(request, sessionKey, projectKey.getGuid());
            }
            else {
                columnsToSave = new ArrayList<>(columnPrefs
                        .getColumns());
            }

            // Load the col/sort prefs from request.
            MultiSortListPreferences sortPrefs = MultiSortListPreferences.getPreferences(request, PreferenceType.LISTING, "artifactList", appName);
            TeamArtifactsViewPreference teamPreference = null;
            try {
                // Whether a preference with the submitted name already exists decides between
                // create and overwrite; a not-found error simply means it does not exist.
                teamPreference = teamArtifactsViewPreferenceService.getTeamArtifactsViewPreference(form.getPreferenceName(),
                        projectKey.getGuid(),new String[] {sessionKey.getGuid()});
            }
            catch (NoSuchArtifactsViewPreferenceException e) {
                //continue
            }

            // Lists are stored as comma-joined strings; for example, columns title and status
            // become "title,status".
            String visibleColsStr = StringUtil.listToString(columnsToSave, ",");
            String sortColsStr = StringUtil.listToString(sortPrefs.getSortColumns(), ",");
            String sortOrdersStr = StringUtil.listToString(sortPrefs.getSortOrders(), ",");

            if (teamPreference != null) {
                String submittedValue = getSubmittedValue();
                // On a name clash, only an "Overwrite" submit updates the stored preference with
                // the new columns, sorts and flags. "Cancel" returns to the form, and any other
                // submit, such as the first save, shows the overwrite prompt.
                if (submittedValue.equals("Overwrite")) {
                    teamArtifactsViewPreferenceService.update(
                            form.getPreferenceName(),
                            projectKey.getGuid(),
                            visibleColsStr,
                            form.isDefaultPreference(),
                            sortColsStr,
                            sortOrdersStr,
                            form.isDefaultSharedPreference(),
                            new String[]{sessionKey.getGuid()}

                    );
                }
                else if ("Cancel".equals(submittedValue)) {
                    return findForward(actionMapping, LOAD_FORWARD);
                }
                else {
                    return findForward(actionMapping, OVERWRITE_FORWARD);
                }
            }
            else {
                // The created preference is kept because its surrogate id goes into the return
                // URL.
                teamPreference = teamArtifactsViewPreferenceService.create(
                        form.getPreferenceName(),
                        projectKey.getGuid(),
                        visibleColsStr,
                        form.isDefaultPreference(),
                        sortColsStr,
                        sortOrdersStr,
                        form.isDefaultSharedPreference(),
                        new String[]{sessionKey.getGuid()}
                );
            }       

            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                return findForward(actionMapping, LOAD_FORWARD);
            }

            // The return URL opens the team view with the team id and the saved preference's
            // surrogate id as the teamId and teamArtifactsViewPreferenceId query parameters.
            StringBuilder parentURL = new StringBuilder(UiUtil.generateUrl(request.getContextPath(), "/"+appName, viewAction, RequestUtil.getRequestPath(request), null));

            parentURL.append("?teamId="+teamId+"&");
            parentURL.append("teamArtifactsViewPreferenceId"+"="+teamPreference.getSurrogateId());
            request.setAttribute("parentURL", parentURL);
            // The success message is queued in the session so it survives to the page shown after
            // the popup closes.
            SessionMessages.addSessionMessage(request, "trackerPreferenceNamePopUp.success.message");

            return actionMapping.findForward(SUCCESS_FORWARD);
        }

    }
}
