package com.jalvinex.sf.client.apps.tracker;

import java.io.Serializable;

/**
 * One saved team artifacts view configuration, as listed on the page deleting them. Team
 * configurations are known by name, so the name is also the row id.
 *
 * @see DeleteTeamArtifactsViewPreferencesAction
 */
public class TeamPreferenceRow implements Serializable {

    private static final long serialVersionUID = -7633016296458263125L;

    private String mId;
    private String mName;
    private boolean mDefaultPreference;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * @return true if it is the default configuration
     */
    public boolean getDefaultPreference() {
        return mDefaultPreference;
    }

    public void setDefaultPreference(boolean defaultPreference) {
        mDefaultPreference = defaultPreference;
    }
}
