package com.jalvinex.sf.client.common.preferences;

import com.jalvinex.sf.client.util.SessionManager;

import javax.servlet.http.HttpServletRequest;

/**
 * Board preferences are built in code rather than read from the servlet context. They are kept in
 * the session only for signed-in users.
 */
public class KanbanboardPreferences extends Preferences {

    private KanbanboardSettings mKanbanboardSettings;

    private KanbanboardPreferences(String name, PreferenceType type, String appName,
            KanbanboardSettings kanbanboardSettings) {
        super(type, name, appName, "application");
        mKanbanboardSettings = kanbanboardSettings;
    }

    public KanbanboardSettings getKanbanboardSettings() {
        return mKanbanboardSettings;
    }

    public void setKanbanboardSettings(KanbanboardSettings kanbanboardSettings) {
        mKanbanboardSettings = kanbanboardSettings;
    }

    /**
     * Get the current preferences for the kanban board.
     * 
     * @param request
     *            The current HttpServletRequest.
     * @param type
     *            The PreferenceType.
     * @param preferenceName
     *            The name of the preference.
     * @param appName
     *            The name of the application.
     * @return The current KanbanboardPreferences.
     */
    public static KanbanboardPreferences getPreferences(HttpServletRequest request, PreferenceType type, String preferenceName, String appName) {

        // first, check for the session preferences
        KanbanboardPreferences kanbanboardPrefs = null;
        // Throws ClassCastException if another Preferences subclass is stored under the same
        // session key.
        kanbanboardPrefs = (KanbanboardPreferences) getSessionPreferences(request, type, preferenceName, appName);
        if (kanbanboardPrefs != null) {
            return kanbanboardPrefs;
        }
        // second, check for the default preferences
        if (kanbanboardPrefs == null) {
            // A miss builds fresh defaults. For anonymous users nothing is stored, so every call
            // returns a new instance.
            kanbanboardPrefs = getDefaultPreferences(type, preferenceName, appName);
        }
        // next, save the user preference
        if (kanbanboardPrefs != null) {
            // Storing the defaults makes later calls in this session return this same instance, so
            // setter changes persist.
            kanbanboardPrefs.saveUserPreferences(request);
        }

        // return the user preferences
        return kanbanboardPrefs;
    }

    /**
     * Get the default preferences.
     * 
     * @param type
     *            The PreferenceType.
     * @param preferenceName
     *            The preference name.
     * @param appName
     *            The running application name.
     */
    private static KanbanboardPreferences getDefaultPreferences(PreferenceType type, String preferenceName, String appName) {
        return new KanbanboardPreferences(preferenceName, type, appName, getDefaultSettings());
    }

    @Override
    public void saveUserPreferences(HttpServletRequest request) {
        String userName = SessionManager.getUserName(request);
        // With no user name, or for the "nobody" user, nothing is written to the session.
        if (userName != null && !userName.equals("nobody")) {
            super.saveUserPreferences(request);
        }
    }

    /**
     * Get the default settings.
     */
    private static KanbanboardSettings getDefaultSettings() {
        return new KanbanboardSettings();
    }
}
