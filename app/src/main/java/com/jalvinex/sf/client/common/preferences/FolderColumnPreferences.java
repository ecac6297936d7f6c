/*
 * Holds an ordered set of column names for one folder, plus a configuration id and name, as
 * preferences that the superclass always files under application scope. Both constructors fill the
 * same fields, and only the id can be changed afterwards.
 */
package com.jalvinex.sf.client.common.preferences;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class FolderColumnPreferences extends Preferences {

    private static final long serialVersionUID = 8272723709430514694L;
    /**
     * The order of columns is preserved through a LinkedHashSet.
     */
    private LinkedHashSet<String> mColumns = new LinkedHashSet<String>();
    private String mConfigurationName;
    private String mConfigurationId;

    public FolderColumnPreferences(PreferenceType prefType, String folderName, String appName, String configurationId, String configurationName, String[] columns) {
        super(prefType, folderName, appName, PreferenceScope.APPLICATION);
        // Duplicate names collapse to their first position, so {"a","b","a"} is kept as a, b; a
        // null array throws NullPointerException.
        mColumns.addAll(Arrays.asList(columns));
        mConfigurationName = configurationName;
        mConfigurationId = configurationId;
    }

    public FolderColumnPreferences(PreferenceType prefType, String folderName, String appName, String configurationId,
            String configurationName, Set<String> columns) {
        super(prefType, folderName, appName, PreferenceScope.APPLICATION);
        mColumns.addAll(columns);
        mConfigurationName = configurationName;
        mConfigurationId = configurationId;
    }

    /**
     * Returns the internal set itself, so callers that edit it change these preferences directly.
     */
    public LinkedHashSet<String> getColumns() {
        return mColumns;
    }

    public String getConfigurationName() {
        return mConfigurationName;
    }

    public String getConfigurationId() {
        return mConfigurationId;
    }
    public void setConfigurationId(String configurationId) {
        mConfigurationId = configurationId;
    }
}
