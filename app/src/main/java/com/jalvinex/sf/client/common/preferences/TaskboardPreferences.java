package com.jalvinex.sf.client.common.preferences;

import com.jalvinex.sf.client.util.SessionManager;

import javax.enterprise.context.Dependent;
import javax.servlet.http.HttpServletRequest;

@Dependent
public class TaskboardPreferences extends Preferences {

    private TaskboardSettings mTaskboardSettings;

    private TaskboardPreferences(String name, PreferenceType type, String appName,
            TaskboardSettings taskboardSettings) {
        super(type, name, appName, "application");
        mTaskboardSettings = taskboardSettings;
    }

    public TaskboardSettings getTaskboardSettings() {
        return mTaskboardSettings;
    }

    public void setTaskboardSettings(TaskboardSettings taskboardSettings) {
        mTaskboardSettings = taskboardSettings;
    }

    /**
     * Get the current preferences for the taskboard.
     * 
     * @param request
     *            The current HttpServletRequest.
     * @param type
     *            The PreferenceType.
     * @param preferenceName
     *            The name of the preference.
     * @param appName
     *            The name of the application.
     * @return The current TaskboardPreferences.
     */
    public static TaskboardPreferences getPreferences(HttpServletRequest request, PreferenceType type, String preferenceName, String appName) {

        // first, check for the session preferences
        TaskboardPreferences taskboardPrefs = null;
        // Throws ClassCastException if another Preferences subclass is stored under the same
        // session key.
        taskboardPrefs = (TaskboardPreferences) getSessionPreferences(request, type, preferenceName, appName);
        if (taskboardPrefs != null) {
            return taskboardPrefs;
        }
        // second, check for the default preferences
        if (taskboardPrefs == null) {
            // A miss builds fresh defaults rather than reading the servlet context. For anonymous
            // users nothing is stored, so each call returns a new instance.
            taskboardPrefs = getDefaultPreferences(type, preferenceName, appName);
        }
        // next, save the user preference
        if (taskboardPrefs != null) {
            // Storing the defaults makes later calls in this session return the same instance, so
            // changes through setTaskboardSettings persist.
            taskboardPrefs.saveUserPreferences(request);
        }

        // return the user preferences
        return taskboardPrefs;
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
    private static TaskboardPreferences getDefaultPreferences(PreferenceType type, String preferenceName, String appName) {
        return new TaskboardPreferences(preferenceName, type, appName, getDefaultSettings());
    }

    @Override
    public void saveUserPreferences(HttpServletRequest request) {
        String userName = SessionManager.getUserName(request);
        // Sessions without a user name, or for the "nobody" user, never get taskboard preferences
        // stored.
        if (userName != null && !userName.equals("nobody")) {
            super.saveUserPreferences(request);
        }
    }

    /**
     * Get the default settings, excluding closed artifacts.
     */
    private static TaskboardSettings getDefaultSettings() {
        // Closed artifacts are excluded by default, and auto assign keeps the boolean default of
        // false.
        TaskboardSettings defaultSettings = new TaskboardSettings();
        defaultSettings.setIncludeClosedArtifacts(false);
        return defaultSettings;
    }
}
