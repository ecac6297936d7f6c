package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.preferences.FolderColumnPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderPreferenceKey;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

/**
 * Handles Deleting tracker/planning folder configurations
 */
public class DeleteFolderPreferencesAction extends DeleteColumnPreferencesAction {

    /**
     * Returns "tracker" when the folder is an instance of TrackerKey and returns "planning" otherwise.
     * 
     * @param folderKey
     *            folder key
     * @return web app
     */
    @Override
    protected String getWebApp( FolderKey folderKey ) {
        if( folderKey instanceof TrackerKey ) {
            return "tracker";
        }
        return "planning";
    }

    /**
     * Returns "/do/listArtifacts" when the folder is an instance of TrackerKey and returns "/do/viewPlanningFolder"
     * otherwise.
     * 
     * @param folderKey
     *            folder key
     * @return viewAction to be added to the parentURL.
     */
    @Override
    protected String getViewAction( FolderKey folderKey ) {
        if( folderKey instanceof TrackerKey ) {
            return "/do/listArtifacts";
        }
        return "/do/viewPlanningFolder";
    }

    /**
     * Gets the planning folder from the projectPath when the folderKey is an instance of PlanningFolderKey.
     * 
     * @param folderKey
     *            folder key of Tracker (or) PlanningFolderKey
     * @param sessionKey
     *            UserSessionKey
     * @return source folder key against which the preferences have to be fetched.
     */
    @Override
    protected FolderKey getFolderKey( FolderKey folderKey, UserSessionKey sessionKey ) {
        // Planning folder configurations are looked up on the project's planning application
        // folder rather than on each planning folder. Tracker keys pass through unchanged.
        if( folderKey instanceof PlanningFolderKey ) {
            FolderPath appFolder = PlanningApplication.getApplicationFolder( getProjectPath() );
            return getCoreService().getFolderKey( appFolder, new UserSessionKey[] { sessionKey } );
        } else {
            return folderKey;
        }
    }

    @Override
    protected List getSavedPreferences( FolderKey folderKey, UserSessionKey sessionKey, HttpServletRequest request ) {
        // The flag tells the service whether the user is a project admin; which preferences are
        // listed is left to the service.
        return ServiceUtil.getTrackerService().listColumnPreferences( folderKey, getUserName(),
                AccessControl.hasGeneralPermission( request, ProjectType.CATEGORY_ADMIN.ADMIN ),
                new UserSessionKey[] { sessionKey } );
    }

    @Override
    protected void deletePreferences( FolderKey folderKey, String[] preferencesToDelete, ActionErrors errors,
            UserSessionKey sessionKey, HttpServletRequest request ) {

        // stores the current configurationId
        String currentConfigurationId = null;
        // The configuration now in use is read from the session before deleting, so it can be
        // dropped from the session if it gets deleted.
        FolderColumnPreferences preferences = getConfigurationPreferences( folderKey, request );
        if( preferences != null ) {
            currentConfigurationId = preferences.getConfigurationId();
        }

        // set to true when the deleted preference is the current one
        boolean currentConfigDeleted = false;
        TrackerService trackerService = ServiceUtil.getTrackerService();
        for( String preferenceId : preferencesToDelete ) {
            // Null entries in the submitted array are skipped.
            if( preferenceId != null ) {
                try {
                    trackerService.deleteFolderPreference( new FolderPreferenceKey( preferenceId ),
                            new UserSessionKey[] { sessionKey } );
                    if( preferenceId.equals( currentConfigurationId ) ) {
                        currentConfigDeleted = true;
                    }
                } catch( Exception e ) {
                    // A failure is recorded and the loop goes on, so the other selected
                    // preferences are still deleted.
                    errors.add( "error", new ActionMessage( DELETE_PREFERENCE_ERROR ) );
                }
            }
        }
        // The session copy is removed whenever the current configuration was deleted. preferences is non-null
        // here: currentConfigDeleted is set only when an id equals currentConfigurationId, which
        // is non-null only if preferences was found.
        if( currentConfigDeleted ) {
            preferences.removeFromSession( request );
        }
    }

    /**
     * Gets the preferences stored in session depending on the type of folder (Planning/Tracker).
     * 
     * @param folderKey
     *            FolderKey
     * @param request
     *            HttpServletRequest
     * @return stored folder preferences (or) null.
     */
    private FolderColumnPreferences getConfigurationPreferences( FolderKey folderKey, HttpServletRequest request ) {
        // Defaults to planning columns; only tracker keys use the tracker type and web app,
        // matching getWebApp.
        PreferenceType prefType = PreferenceType.PLANNING_COLUMNS;
        String webApp = "planning";
        if( folderKey instanceof TrackerKey ) {
            prefType = PreferenceType.TRACKER_COLUMNS;
            webApp = "tracker";
        }
        return (FolderColumnPreferences)Preferences.getPreferences( request, prefType, folderKey.getGuid(), webApp );
    }
}
