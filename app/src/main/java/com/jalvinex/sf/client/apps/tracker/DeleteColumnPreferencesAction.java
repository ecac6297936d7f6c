package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This is the entry point for managing of Tracker and planning folder Column configurations. This abstract class gives
 * back the individual tracker and team artifact preferences when user selects the Manage Column Configurations menu and
 * deletes the selected ones.
 */
public abstract class DeleteColumnPreferencesAction extends AbstractPopupAction {

    /**
     * Forward used after a submitted delete; the page it leads to reads the "parentURL" request
     * attribute set below.
     */
    private static final String SUCCESS_FORWARD = "success";

    public static final String SELECT_PREFERENCES = "selectPreferences";

    public static final String DELETE_PREFERENCE_ERROR = "trackerPreference.delete.error";

    public static final String DELETE_PREFERENCE_SUCCESS = "trackerPreference.delete.success.message";

    private static final String SELECT_PREFERENCES_ERROR = "trackerPreference.delete.selectOne.error";

    @Override
    public ActionForward executePopup( ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response ) throws Exception {
        // Both listing and deleting column configurations require tracker view permission, checked
        // before any preference lookup.
        if( !AccessControl.hasGeneralPermission( request, TrackerType.CATEGORY_VIEW.VIEW ) ) {
            throw new RBACPermissionDeniedException();
        }

        UserSessionKey sessionKey = getSessionKey();
        // Subclasses may swap the requested folder for another, e.g. a planning folder for its
        // project's planning application folder; preferences are listed and deleted against the
        // returned key.
        FolderKey folderKey = getFolderKey( RequestUtil.getFolderKey( request ), sessionKey );
        // The first, unsubmitted request only shows the saved preferences.
        if( !isSubmitted() ) {
            return populateForm( actionMapping, request, sessionKey, folderKey );
        }
        ActionErrors errors = new ActionErrors();
        DeleteFolderPreferencesForm form = (DeleteFolderPreferencesForm)actionForm;
        // A submit with nothing selected reports an error and redisplays the list instead of
        // calling deletePreferences with no names.
        if( form.getFolderPreferenceNames() == null || form.getFolderPreferenceNames().length == 0 ) {
            errors.add( SELECT_PREFERENCES, new ActionMessage( SELECT_PREFERENCES_ERROR ) );
            saveErrors( request, errors );
            return populateForm( actionMapping, request, sessionKey, folderKey );
        }
        // Subclasses add one message to errors for each preference that fails to delete; the
        // outcome below depends only on whether errors is empty.
        deletePreferences( folderKey, form.getFolderPreferenceNames(), errors, sessionKey, request );

        // If there are no errors displays the success message
        if( errors.isEmpty() ) {
            // The count is the number of names submitted, including any null entries the
            // subclasses skip.
            SessionMessages.addSessionMessage( request, "tracker", DELETE_PREFERENCE_SUCCESS,
                    new Integer( form.getFolderPreferenceNames().length ) );
        } else {
            saveErrors( request, errors );
        }

        // set the parent window's URL
        folderKey = RequestUtil.getFolderKey( request );
        StringBuilder urlBuilder = new StringBuilder( UiUtil.generateUrl( request.getContextPath(), "/"
                + getWebApp( folderKey ), getViewAction( folderKey ), RequestUtil.getRequestPath( request ), null ) );
        // Subclasses return a query string without the leading "?"; null or empty adds nothing.
        String params = getAdditionalParamsIfAny( request );
        if( !StringUtil.isEmpty( params ) ) {
            urlBuilder.append( "?" );
            urlBuilder.append( params );
        }
        request.setAttribute( "parentURL", urlBuilder.toString() );

        return actionMapping.findForward( SUCCESS_FORWARD );
    }

    /**
     * Populates the form with the saved preferences information.
     * 
     * @param actionMapping
     *            action mapping
     * @param request
     *            HttpServletRequest
     * @param sessionKey
     *            UserSessionKey
     * @param folderKey
     *            folder (Tracker folder or Planning folder) key.
     * @return the input forward
     */
    private ActionForward populateForm( ActionMapping actionMapping, HttpServletRequest request, UserSessionKey sessionKey,
            FolderKey folderKey ) throws InvalidUsernameException {
        request.setAttribute( "folderPreferences", getSavedPreferences( folderKey, sessionKey, request ) );
        // Lets subclasses keep request values, such as a team id, that the redisplayed input page
        // needs.
        retainAdditionalParamsIfAny( request );
        return findInputForward( actionMapping );
    }

    /**
     * For derived classes to get the necessary source folderKey. For instance, in case of planning folder
     * configurations, the planning application folder is used whereas for real folders themselves the folder Key is
     * just returned.
     * 
     * @param folderKey
     *            source folderKey
     * @param sessionKey
     *            UserSessionKey
     * @return the folder key.
     */
    protected FolderKey getFolderKey( FolderKey folderKey, UserSessionKey sessionKey ) {
        return folderKey;
    }

    /**
     * Retains any additional params.
     * 
     * @param request
     *            HttpServletRequest
     */
    protected void retainAdditionalParamsIfAny( HttpServletRequest request ) {
        // nothing to do
    }

    /**
     * Gets any additional params for the action
     * 
     * @param request
     *            HttpServletRequest
     * @return additional params to be added to the "parentURL".
     */
    protected String getAdditionalParamsIfAny( HttpServletRequest request ) {
        return null;
    }

    /**
     * Returns the configured list of preferences from the database for the user. Access control for the folder
     * preferences is done by the appropriate services.
     * 
     * @param folderKey
     *            folder key
     * @param sessionKey
     *            UserSessionKey
     * @param request
     *            HttpServletRequest
     * @return List
     */
    protected abstract List getSavedPreferences( FolderKey folderKey, UserSessionKey sessionKey, HttpServletRequest request );

    /**
     * Deletes the preferences with the given names. Access control logic is handled by the services.
     * 
     * @param folderKey
     *            folder key from which things should be deleted.
     * @param preferencesToDelete
     *            list of folder preferences to be deleted.
     * @param errors
     *            ActionErrors
     * @param sessionKey
     *            UserSessionKey
     * @param request
     *            HttpServletRequest
     */
    protected abstract void deletePreferences( FolderKey folderKey, String[] preferencesToDelete, ActionErrors errors,
            UserSessionKey sessionKey, HttpServletRequest request );

    /**
     * Gets the webapp for the given folder that this action is running against.
     * 
     * @param folderKey
     *            FolderKey
     * @return webapp
     */
    protected abstract String getWebApp( FolderKey folderKey );

    /**
     * Gets the view action for the given folder that this action is running against.
     * 
     * @param folderKey
     *            FolderKey
     * @return viewAction
     */
    protected abstract String getViewAction( FolderKey folderKey );

}
