package com.jalvinex.sf.client.apps.page;

import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;

import javax.servlet.http.HttpServletRequest;

/**
 * ProjectPage preferences.
 */
public class ProjectPagePreferences extends Preferences implements Cloneable {
    /**
     * Changing this value stops previously serialized preferences from deserializing.
     */
    private static final long serialVersionUID = 5415111667428841832L;

    /**
     * The load and save keys differ. getPreferences passes both to the base lookup, so they must
     * stay the same as in the constructor.
     */
    private final static String PPE_LOAD_KEY = "ppe";

    private final static String PPE_SAVE_KEY = "pages";

    /**
     * Not passed to the base class. It starts false on every new instance.
     */
    private boolean mConfigureMode = false;

    /**
     * Constructor
     */
    private ProjectPagePreferences() {
        // Private, so instances come only from getPreferences.
        super(PreferenceType.PROJECT_PAGES, PPE_LOAD_KEY, PPE_SAVE_KEY, "application");
    }

    /**
     * Gets the Preference object from session
     * @param request request
     * @return the instance stored in session, or a new instance if
     *         none is stored there currently.
     */
    public static ProjectPagePreferences getPreferences(HttpServletRequest request) {
        // Anything stored under these keys must be a ProjectPagePreferences, or the cast throws. A
        // null result yields a fresh instance, which this method does not store.
        ProjectPagePreferences prefs = (ProjectPagePreferences) Preferences.getPreferences(request,
                PreferenceType.PROJECT_PAGES, PPE_LOAD_KEY, PPE_SAVE_KEY);
        if (prefs == null) {
            prefs = new ProjectPagePreferences();
        }

        return prefs;
    }

    public void setConfigureMode(boolean mode) {
        mConfigureMode = mode;
    }

    public boolean isConfigureMode() {
        return mConfigureMode;
    }
}
