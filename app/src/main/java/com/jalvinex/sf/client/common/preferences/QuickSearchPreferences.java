package com.jalvinex.sf.client.common.preferences;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

/**
 * This class manages the jump to bar preference for the user. It handles both
 * logged in and anonymous users.
 */
public class QuickSearchPreferences extends Preferences {

    private static final long serialVersionUID = 3578958119258649007L;

    /**
     * Quick search application parameter as sent from the web form
     */
    private static final String QUICK_SEARCH_APP_PARAM = "qkSrchApp";

    /**
     * Preference string name
     */
    private static final String QUICK_SEARCH_APP = "quickSearchApplication";

    /**
     * Supported quick search applications
     */
    public static final String JUMP_TO_ID = "objectId";

    /**
     * The default quick search application
     */
    private static final String DEFAULT_QUICK_SEARCH_APP = QuickSearchPreferences.JUMP_TO_ID;

    private String mValue;

    /**
     * Creates a new instance of QuickSearchPreferences
     *
     * @param name the name portion of the preferences key
     */
    public QuickSearchPreferences(String name) {
        // The name is the user name. Preferences are kept for the "search" application in
        // application scope.
        super(PreferenceType.QUICK_SEARCH, name, "search", "application");
    }

    private String getValue() {return mValue;}

    /**
     * Stores the quick search application sent with the request when it
     * differs from the cached value.
     */
    @Override
    public void saveUserPreferences(HttpServletRequest request) {
        // Determine what user the preferences are being saved for
        String username = getName();
        // mValue is replaced with the request parameter even when nothing gets saved. Null means
        // the parameter was absent.
        mValue = request.getParameter(QUICK_SEARCH_APP_PARAM);
        if (mValue != null && !"nobody".equals(username)) {
            // Check to see if a change to the old options is needed
            QuickSearchPreferences prefs = (QuickSearchPreferences) getSessionPreferences(
                request, PreferenceType.QUICK_SEARCH, username, "search");
            String oldPrefValue = null;
            if (prefs != null) {
                oldPrefValue = prefs.getValue();
            }
            // The core service is written only when the value differs from the cached one. A
            // missing cache entry always counts as a difference.
            if (!mValue.equals(oldPrefValue)) {
                UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
                try {
                    getCoreService().setPreference(FolderType.getType(), username,
                                                   null, QUICK_SEARCH_APP,
                                                   mValue, new UserSessionKey[] {sessionKey});
                } catch (InvalidUsernameException e) {
                    // An unknown user falls back to the default value, which is still cached
                    // below.
                    mValue = DEFAULT_QUICK_SEARCH_APP;
                }
                // Caching this object makes later session lookups return the new mValue.
                cachePreferences(request);
            }
        }
    }

    /**
     * Return the preference value, taken from the session cache or else from
     * the core service.
     *
     * @param request HTTP call.
     * @return value of preference.
     */
    public String getUserPreferenceValue(HttpServletRequest request) {
        String username = getName();
        // Anonymous users always get the jump-to-id search. No session or service lookup is made.
        if ("nobody".equals(username)) {
            mValue = JUMP_TO_ID;
        } else {
            QuickSearchPreferences prefs = (QuickSearchPreferences) getSessionPreferences(
                request, PreferenceType.QUICK_SEARCH, username, "search");
            if (prefs != null) {
                mValue = prefs.getValue();
            }
            // A value already held by this instance skips the service call.
            if (mValue == null) {
                UserSessionKey sessionKey = SessionManager.getUserSessionKey(
                        request.getSession());
                try {
                    mValue = (String) getCoreService().getPreferenceValue(
                        FolderType.getType(), username, null, QUICK_SEARCH_APP,
                        true, new UserSessionKey[] {sessionKey});
                } catch (InvalidUsernameException e) {
                    mValue = DEFAULT_QUICK_SEARCH_APP;
                }
                // Setting default value in case of an error.
                if (mValue == null) {
                    // A null from the service also falls back to the default, so callers never get
                    // null here.
                    mValue = DEFAULT_QUICK_SEARCH_APP;
                }
                cachePreferences(request);
            }
        }
        return mValue;
    }

    /**
     * Handles caching this data to the session.
     */
    private void cachePreferences(HttpServletRequest request) {
        super.saveUserPreferences(request);
    }

}
