/*
 * Holds the ordered column list for one tracker folder as a TRACKER_COLUMNS preference with
 * application scope; the static saveUserPreferences builds one from a column array and hands it to
 * the inherited save in one call.
 */
package com.jalvinex.sf.client.common.preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/**
 * Custom preferences for tracker application.
 */
public class TrackerColumnsPreferences extends Preferences {

    private static final long serialVersionUID = 5343976937534982984L;

    private Collection mColumns;
    public TrackerColumnsPreferences(String folderName, String appName, String[] columns) {
        super(PreferenceType.TRACKER_COLUMNS, folderName, appName, "application");
        // Copies the array's elements into a new list, so later writes to the caller's array don't
        // change mColumns.
        mColumns = new ArrayList();
        mColumns.addAll(Arrays.asList(columns));
    }
    
    
    public Collection getColumns() {
        return mColumns;
    }
    

    
    public static TrackerColumnsPreferences saveUserPreferences(
            HttpServletRequest request, String folderName, String appName, String[] columns) {
        TrackerColumnsPreferences prefs = new TrackerColumnsPreferences(folderName, appName, columns);
        prefs.saveUserPreferences(request);
        return prefs;
    }

}
