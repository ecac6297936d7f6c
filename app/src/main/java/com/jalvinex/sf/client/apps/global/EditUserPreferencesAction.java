/*
 * Shows and saves one user's monitoring-notification, cc-self, relationship-notification and
 * export-encoding preferences. Each request resolves the target username, checks that the caller
 * may view it, and reads the four effective values through the private helpers, which fill in
 * defaults when nothing is stored. A submit with a mode also checks edit rights, and on "Save"
 * writes only the values that differ from the effective ones, adding a session message for each.
 * It then forwards to the user's page on the preferences tab. Without a submit the form is filled
 * from the effective values, a charset list is built, and the preferences page is shown.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.AppConfiguration;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.MonitoringSubscriptionType;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * Server-side action for editing/setting user preferences
 * 
 */
public class EditUserPreferencesAction extends AbstractAction {
	private static Logger smLogger =
	        Logger
	            .getLogger(EditUserPreferencesAction.class);
	
	/**
	 * Holds the same name as the literal request attribute under which the transport choices are
	 * published for the page.
	 */
	public static final String NOTIFICATION_CHOICE_LIST_ATTRIBUTE = "preferenceChoices";
	
	/**
	 * Insertion order is kept, so the page lists the choices as email, digest, none. The same set
	 * also validates the submitted notification value.
	 */
	private static Set<String> smTransportChoiceSet = new LinkedHashSet<String>();
	
	static {
		smTransportChoiceSet.add("email");
		smTransportChoiceSet.add("digest");
		smTransportChoiceSet.add("none");
	}
	
    /**
     * Process the submitted parameters and save the changed preferences, or show the preferences page.
     * 
     * @param actionMapping - the action mapping object for this action
     * @param actionForm - the form object corresponding to this action
     * @param request - HttpServletRequest for this HTTP Request
     * @param response - HttpServletResponse for this HTTP POST response  
     * @return ActionForward - the next page to display based on this action
     * @throws InvalidUsernameException
     * @throws RBACPermissionDeniedException
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, 
            HttpServletRequest request, HttpServletResponse response)
        throws InvalidUsernameException, RBACPermissionDeniedException {
        
        // get the variables we may need 
        String submitMode = getSubmittedValue();
        // A null username on the form falls back to the "username" request attribute and is
        // written back, so the permission checks, the saves and the rendered form all use one
        // name.
        UserPreferencesForm form = (UserPreferencesForm) actionForm;
        String username = form.getUsername();
        if (username == null) {
            username = (String) request.getAttribute("username");
            form.setUsername(username);
        }
        
        // check that the current user may view this user's preferences
        UserDO currentUser = getUserData();
        // Because equals is called on the current user's name, a null target username counts as
        // another user and needs the site-wide view permission.
        boolean isViewingSelf = currentUser.getUsername().equals(username);
        if (!isViewingSelf && !hasGeneralSiteWidePermission(UserType.CATEGORY_VIEW.VIEW)) {
            throw new RBACPermissionDeniedException();
        }
       
        // Stored values are read before branching: the save path compares against them to skip
        // unchanged writes, and the display path copies them into the form.
        String monitoringNotificationPreference = monitoringNotificationPreference(username);
        boolean monitoringCcSelfPreference = monitoringCcSelfPreference(username);
        boolean notifyRelationshipPreference = notifyRelationshipPreference(username);
        String encodingPreference = encodingPreference(username);
        request.setAttribute("notifyRelationshipUpdates", AppConfiguration.NOTIFY_RELATIONSHIP_UPDATES.getValue());
        
        // A submit with no mode is treated as a plain page view.
        if (isSubmitted()  && submitMode != null) {
            UserDO userDO = null;
            try {
                // If the target user does not exist, userDO stays null, so the superuser test
                // below is false and only the manage permission decides.
                userDO = getUserService().getUserData(username, getSessionKey());
            } catch (InvalidUsernameException e) {
            	// for a non-existant user we do nothing but log the 
            	// error and go on ..
            	smLogger.error(e.getMessage(), e);
            }
            
            // For example, a non-superuser who holds MANAGE_PREFERENCE and targets a superuser
            // gets true here, so hasPermissionToEditOtherUsersProfile is false and the request is
            // denied unless it is their own profile.
            boolean isNonSuperUserViewingSuperUser = (!currentUser.getIsSuperUser()
                && userDO != null && userDO.getIsSuperUser());            
            boolean hasPermission = hasGeneralSiteWidePermission(UserType.CATEGORY_EDIT.MANAGE_PREFERENCE);
            boolean hasPermissionToEditOtherUsersProfile = hasPermission && !isNonSuperUserViewingSuperUser;

            // check to see if this user can edit anybody's  profile, or only their own
            if (!isViewingSelf && !hasPermissionToEditOtherUsersProfile) {
                throw new RBACPermissionDeniedException();
            }
            
            // Any other mode saves nothing but still redirects to the user's page.
            if (submitMode.equals("Save")) {
                String monitorPref = form.getMonitoringNotification();
                // A null or unknown value is not in the set, so it adds an error message carrying
                // the submitted value and stores nothing.
                if (smTransportChoiceSet.contains(monitorPref)) {
                    // The comparison is against the effective value. With nothing stored the
                    // effective value is "email", so submitting "email" writes nothing.
                    if (!monitorPref.equals(monitoringNotificationPreference)) {
                        getCoreService().setPreference(MonitoringSubscriptionType.getType(), 
                                username, null, "monitorNotification", monitorPref, getSessionKey());
                        SessionMessages.addSessionMessage(request, "view_user.message.changedMonitoringNotificationPreference.success");
                    }
                }
                else {
                    SessionMessages.addSessionMessage(request, "global", "view_user.invalidMonitoringNotificationPreference.error", monitorPref);
                }

                boolean monitoringCcSelf = form.getMonitoringCcSelf();

                // The effective value can come from the configuration default, so submitting that
                // default when nothing is stored causes no write.
                if (monitoringCcSelf != monitoringCcSelfPreference) {
                    getCoreService().setPreference(MonitoringSubscriptionType.getType(),
                        username, null, "monitoringCcSelf",
                        Boolean.toString(monitoringCcSelf), getSessionKey());
                    SessionMessages.addSessionMessage(request, "view_user.message.changedMonitoringCcSelfPreference.success");
                }

                boolean notifyRelationship = form.getNotifyRelationship();
                if (notifyRelationship != notifyRelationshipPreference) {
                    getCoreService().setPreference(MonitoringSubscriptionType.getType(),
                        username, null,
                        "notifyRelationship", Boolean.toString(notifyRelationship),
                        getSessionKey());
                    SessionMessages.addSessionMessage(request, "view_user.message.changedNotifyRelationshipPreference.success");
                }

                String encodingPref = form.getEncodingInExport();

                // the submitted and stored values may be null; treat null as empty
                if (encodingPref == null) {
                    encodingPref = "";
                }
                if (encodingPreference == null) {
                    encodingPreference = "";
                }

                if (!encodingPref.equals(encodingPreference)) {
                    // The encoding is stored under the user type, while the other three
                    // preferences are stored under the monitoring subscription type.
                    getCoreService().setPreference(UserType.getType(),
                      username, null,
                      "EncodingInExport", encodingPref,
                      getSessionKey());
                    SessionMessages.addSessionMessage(request, "view_user.message.changedEncodingInExport.success");
                }

            }

            // any submit returns to the user's page on the preferences tab
            Map<String, String> params = new HashMap<String, String>();
            // Both branches pass selectedTab=userPrefs, so the preferences tab is the one opened.
            params.put("selectedTab", "userPrefs");
           return findForward(actionMapping, username, "viewUser", params);
        }
        
        else {

            // The form receives effective values, defaults included, so the page shows what
            // currently applies even when nothing is stored.
            form.setMonitoringNotification(monitoringNotificationPreference);
            form.setMonitoringCcSelf(monitoringCcSelfPreference);
            form.setNotifyRelationship(notifyRelationshipPreference);
            form.setEncodingInExport(encodingPreference);

            //construct list of known encodings for encodings-select
            List<NamedValue> charsetNames = new ArrayList<NamedValue>();
            try {
                // Each available charset's canonical name is paired with its lower-case form.
                Set<String> charsetLists = Charset.availableCharsets().keySet();
                for (String nextCharset : charsetLists) {
                    charsetNames.add(new NamedValue(nextCharset, nextCharset.toLowerCase()));
                }
            }
            catch (Exception e) {
                // On any failure a single UTF-8 entry is added. Entries added before the failure
                // stay in the list.
                charsetNames.add(new NamedValue("UTF-8", "utf-8"));
            }

            request.setAttribute("availableCharsets", charsetNames);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("selectedTab", "userPrefs");
            request.setAttribute("username", username);
            // The page gets the same transport set that the save path validates against.
            request.setAttribute("preferenceChoices", smTransportChoiceSet);
            return findForward(actionMapping, "showPage", params);
        }
    }

    /**
     * Reads "EncodingInExport" for the user. A null or empty result falls back to the system
     * default export encoding from the configuration.
     */
    private String encodingPreference(String username) throws InvalidUsernameException {
        String encodingPreference =
            (String) getCoreService().getPreferenceValue(UserType.getType(),
                username, null, "EncodingInExport",
                true, getSessionKey());

        if (StringUtil.isEmpty(encodingPreference)) {
            ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
            encodingPreference = sfConfig.getSystemDefaultExportEncoding();
        }

        return encodingPreference;
    }

    /**
     * Reads "monitorNotification". A null or empty stored value yields "email"; any other stored
     * string is returned as is.
     */
    private String monitoringNotificationPreference(String username)
        throws InvalidUsernameException {
        String monitoringPreference =
            (String) getCoreService().getPreferenceValue(MonitoringSubscriptionType.getType(),
                username, null, "monitorNotification",
                true, getSessionKey());

        // when there is no preference set default to email
        if (StringUtil.isEmpty(monitoringPreference)) {
        	return "email";
        }
        
        return monitoringPreference;
    }

    /**
     * Only a null stored value falls back to the configured cc-self default. An empty string goes
     * to parseBoolean and yields false.
     */
    private boolean monitoringCcSelfPreference(String username)
        throws InvalidUsernameException {

        String monitoringCcSelfPreference =
            (String) getCoreService().getPreferenceValue(MonitoringSubscriptionType.getType(),
                username, null, "monitoringCcSelf", true, getSessionKey());
        boolean monitoringCcSelf;

        if (monitoringCcSelfPreference == null) {
            ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
            monitoringCcSelf = sfConfig.getMonitoringEmailCcSelfDefault();
        }
        else {
            monitoringCcSelf = Boolean.parseBoolean(monitoringCcSelfPreference);
        }
        return monitoringCcSelf;
    }

    /**
     * Unlike cc-self, both null and empty fall back to the application setting. Any other text is
     * true only when it equals "true", ignoring case.
     */
    private boolean notifyRelationshipPreference(String username)
        throws InvalidUsernameException {
        String preference =
            (String) getCoreService().getPreferenceValue(MonitoringSubscriptionType.getType(),
                username, null, "notifyRelationship", true, getSessionKey());
        boolean notifyRelationshipUpdates;
        if (StringUtil.isEmpty(preference)) {
            // The configuration value is cast to Boolean and unboxed.
            notifyRelationshipUpdates =
                (Boolean) AppConfiguration.NOTIFY_RELATIONSHIP_UPDATES.getValue(); 
        }
        else {
            notifyRelationshipUpdates = Boolean.parseBoolean(preference);
        }
        return notifyRelationshipUpdates;
    }
    
}
