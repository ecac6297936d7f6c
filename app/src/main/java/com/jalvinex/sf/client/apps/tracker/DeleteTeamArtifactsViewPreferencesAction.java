/*
 * Supplies the team-artifacts-view variant of the column-preference delete flow, keyed by project
 * rather than folder. The inherited popup action calls getSavedPreferences to fill the selection
 * page and deletePreferences on submission. It then builds the parent URL from the teams web app,
 * the /do/viewTeam action and a teamId parameter. Preferences are identified by name: each listed
 * row uses the name as both id and label, so submitted values go straight to the delete service.
 * retainAdditionalParamsIfAny keeps teamId on the request when the page is redisplayed.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.artifactsview.service.TeamArtifactsViewPreferenceService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.artifactsview.TeamArtifactsViewPreference;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.preferences.FolderColumnPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

public class DeleteTeamArtifactsViewPreferencesAction extends DeleteColumnPreferencesAction {

    @Override
    protected String getWebApp( FolderKey folderKey ) {
        return "teams";
    }

    @Override
    protected String getViewAction( FolderKey folderKey ) {
        return "/do/viewTeam";
    }

    @Override
    protected List getSavedPreferences( FolderKey folderKey, UserSessionKey sessionKey, final HttpServletRequest request ) {
        List preferenceList = new ArrayList();
        try {
            TeamArtifactsViewPreferenceService teamArtifactsViewPreferenceService = ServiceUtil.getTeamArtifactsViewPreferenceService();
            Iterable<TeamArtifactsViewPreference> preferences = null;
            // Project admins get the list that includes shared preferences; other users get the
            // list from listTeamArtifactsViewPreferences.
            if( AccessControl.hasGeneralPermission( request, ProjectType.CATEGORY_ADMIN.ADMIN ) ){
                preferences = teamArtifactsViewPreferenceService.getTeamArtifactsViewPreferencesIncludingShared( RequestUtil.getProjectKey( request ).getGuid(), new String[] { sessionKey.getGuid() } );
            } else {
                preferences = teamArtifactsViewPreferenceService.listTeamArtifactsViewPreferences( RequestUtil.getProjectKey( request ).getGuid(), new String[] { sessionKey.getGuid() } );
            }
            
            List<TeamArtifactsViewPreference> convertedPreferences = TeamUtil.convertTeamArtifactsViewPreferences(preferences);
            for (TeamArtifactsViewPreference preference : convertedPreferences ){
                TeamPreferenceRow preferenceRow = new TeamPreferenceRow();
                // The name doubles as the row id because deletePreferences deletes by name within
                // the project.
                preferenceRow.setId(preference.getName());
                preferenceRow.setName(preference.getName());
                preferenceRow.setDefaultPreference(preference.isDefaultPreference());
                preferenceList.add(preferenceRow);
            }
            
        } catch (InvalidProjectException | NoSuchObjectException e) {
            // an unknown project yields an empty preference list
        }
        
        // On an invalid or unknown project the exception is swallowed and the rows added so far
        // are returned, an empty list if a service call threw.
        return preferenceList;
        
    }

    @Override
    protected void deletePreferences( FolderKey folderKey, String[] preferencesToDelete, ActionErrors errors,
            UserSessionKey sessionKey, HttpServletRequest request ) {
        
        // stores the current configuration name
        String currentConfigurationName = null;
        String projectId = RequestUtil.getProjectKey( request ).getGuid();
        // The session copy of the team column preferences is looked up by project id so its
        // configuration name can be matched against the names being deleted.
        FolderColumnPreferences preferences = getConfigurationPreferences( projectId, request );
        if( preferences != null ) {
            currentConfigurationName = preferences.getConfigurationName();
        }

        // set to true when the deleted preference is the current one
        boolean currentConfigDeleted = false;
        TeamArtifactsViewPreferenceService teamArtifactsViewPreferenceService = ServiceUtil.getTeamArtifactsViewPreferenceService();
        // Null entries are skipped. A failing delete adds the same error message and the loop
        // moves on to the next name.
        for( String preferenceName : preferencesToDelete ) {
            if( preferenceName != null ) {
                try {
                    teamArtifactsViewPreferenceService.deleteTeamArtifactsViewPreference(preferenceName, projectId, new String[] { sessionKey.getGuid() } );
                    if( preferenceName.equals( currentConfigurationName ) ) {
                        currentConfigDeleted = true;
                    }
                } catch( Exception e ) {
                    errors.add( "error", new ActionMessage( DELETE_PREFERENCE_ERROR ) );
                }
            }
        }
        // preferences is non-null here: a match needs a non-null currentConfigurationName, which
        // is set only from a found preferences object. Removing it keeps the session from pointing
        // at a deleted configuration.
        if( currentConfigDeleted ) {
            preferences.removeFromSession( request );
        }
        
    }
    
    /**
     * Gets the preferences stored in session for Team.
     * 
     * @param projectId
     *            project id
     * @param request
     *            HttpServletRequest
     * @return stored folder preferences (or) null.
     */
    private FolderColumnPreferences getConfigurationPreferences( String projectId, HttpServletRequest request ) {
        PreferenceType prefType = PreferenceType.TEAM_COLUMNS;
        String webApp = "teams";
        return (FolderColumnPreferences)Preferences.getPreferences( request, prefType, projectId, webApp );
    }
    
    @Override
    protected void retainAdditionalParamsIfAny( HttpServletRequest request ) {
        // The request parameter wins; when it is empty, an attribute already on the request is
        // used, and the result, possibly null, is stored back as the attribute.
        String teamId = request.getParameter( "teamId" );
        if( StringUtil.isEmpty( teamId ) ) {
            teamId = (String)request.getAttribute( "teamId" );
        }
        request.setAttribute( "teamId", teamId );
    }
    
    @Override
    protected String getAdditionalParamsIfAny( HttpServletRequest request ) {
        // Always returns a non-empty string, so the parent URL always gets a query. With no teamId
        // parameter, string concatenation yields "teamId=null".
        return "teamId=" + request.getParameter( "teamId" );
    }
    
}
