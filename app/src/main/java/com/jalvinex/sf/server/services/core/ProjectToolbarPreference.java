package com.jalvinex.sf.server.services.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Which tools a project shows in its tool bar, by tool name ("trackers", "documents", "SCM" ...).
 * A tool the preference has not been set for is shown.
 */
public class ProjectToolbarPreference implements Serializable {

    private static final long serialVersionUID = 3561245302851409416L;

    private final Map<String, Boolean> mTools = new HashMap<String, Boolean>();

    /**
     * @param tool the name of a tool
     * @return true if the project shows the tool
     */
    public boolean get(String tool) {
        Boolean shown = mTools.get(tool);
        return shown == null || shown.booleanValue();
    }

    /**
     * @param tool the name of a tool
     * @param shown true to show the tool, false to hide it; null shows it
     */
    public void set(String tool, Boolean shown) {
        mTools.put(tool, shown == null ? Boolean.TRUE : shown);
    }
}
