package com.jalvinex.sf.client.common.listing;

import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.TrackerKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Describes the representation of artifact filters.
 */
public class FilterPreferences extends Preferences {

    private static final long serialVersionUID = -1774818729983690147L;

    /**
     * True if filtering is supported by this preferences object.
     */
    private boolean mFilteringSupported = true;

    /**
     * Values may be String or String[], depending on how many filter values were given.
     */
    private Map mFilterParams;

    // User defined field filter params mapped by tracker id
    private Map<String, Map> mIdUserDefinedFieldFilterParams = new HashMap<String, Map>();

    /**
     * Constructs a filtering preferences object with the given name and scope.
     * @param listName not null.
     * @param appName not null
     * @param scope not null
     * @param filterMap not null
     */
    public FilterPreferences(final String listName, final String appName, final String scope, final Map filterMap) {
        super(PreferenceType.FILTERING, listName, appName, scope);
        mFilterParams = filterMap;
    }

    /**
     * Constructs a preferences object of the given type with the given name and scope.
     * @param preferenceType not null
     * @param listName not null.
     * @param appName not null
     * @param scope not null
     * @param filterMap not null
     */
    public FilterPreferences(final PreferenceType preferenceType, final String listName, final String appName,
            final String scope, final Map filterMap) {
        super(preferenceType, listName, appName, scope);
        mFilterParams = filterMap;
    }

    /**
     * Return whether filtering is supported by this preferences instance.
     * @return true if filtering is supported by this preferences instance.
     */
    public boolean isFilteringSupported() {
        return mFilteringSupported;
    }

    /**
     * Sets whether filtering is supported by this preferences instance.
     * @param filteringSuported Value to set.
     */
    public void setFilteringSupported(final boolean filteringSuported) {
        mFilteringSupported = filteringSuported;
    }

    /**
     * Returns a map of the filter params if any have been set.
     * Note: values may be strings or string arrays depending upon whether multiple filter values
     * have been specified.
     */
    public Map getFilterParams() {
        return mFilterParams;
    }

    /**
     * Returns a map of trackerId / user defined field filter params
     * 
     * @return map of trackerId / filter params
     */
    public Map<String, Map> getUserDefinedFieldFilterParams() {
        return mIdUserDefinedFieldFilterParams;
    }

    /**
     * Return a map of filter params. The user defined field filter params are replaced by the
     * ones saved for the tracker of the current request.
     * 
     * @return Map of filter parameters
     */
    public Map getFilterParams(final HttpServletRequest request) {

        FolderKey folderKey = null;

        folderKey = RequestUtil.getFolderKey(request);

        // The request's folder must be a TrackerKey. Any other folder key fails this cast.
        final String trackerId = ((TrackerKey) folderKey).getGuid();

        // remove all user defined field filter params previously added
        // before adding new ones
        Map.Entry entry;
        // Mutates mFilterParams in place, which is the map given to the constructor. Removal must
        // come before putAll, or another tracker's user-defined params would stay mixed in.
        // Iterator.remove avoids a ConcurrentModificationException.
        for (Iterator i = mFilterParams.entrySet().iterator(); i.hasNext();) {
            entry = (Map.Entry) i.next();
            final String paramName = (String) entry.getKey();
            if (FilterUtil.isUserDefinedFieldFilterParameter(paramName)) {
                i.remove();
            }
        }

        // add original user defined fields filter params
        if (mIdUserDefinedFieldFilterParams.get(trackerId) != null) {
            // With no saved entry for this tracker, the result has no user-defined field params at
            // all.
            mFilterParams.putAll(mIdUserDefinedFieldFilterParams.get(trackerId));
        }

        return mFilterParams;
    }

    /**
     * Save filter preferences for a user.
     * @param request not null.
     * @param listName not null
     * @param appName not null
     * @param filterMap not null
     */
    public static void saveUserPreferences(final HttpServletRequest request, final String listName,
            final String appName, final Map filterMap) {
        final HttpSession session = SessionManager.getSession(request);
        final ServletContext context = session.getServletContext();
        final Preferences defaultPrefs = Preferences.getDefaultPreferences(context, PreferenceType.FILTERING, listName,
                appName);
        // Falls back to "application" scope when no default FILTERING preferences are registered
        // for this list.
        final String scope = (defaultPrefs != null) ? defaultPrefs.getScope() : "application";
        final FilterPreferences filterPrefs = new FilterPreferences(listName, appName, scope, filterMap);

        // Must run before saving, so the per-tracker map is part of the stored preferences.
        filterPrefs.setUserDefinedFieldsFilter(request, listName, appName, filterMap);

        filterPrefs.saveUserPreferences(request);
    }

    /**
     * Will set user defined field filtering. FilterMap may contain different user defined
     * fields(singleselect, multiselect, text, date, etc) filtering information, that needs to be
     * retrieved and saved.
     */
    public void setUserDefinedFieldsFilter(final HttpServletRequest request, final String listName,
            final String appName, final Map filterMap) {
        FolderKey folderKey = null;

        folderKey = RequestUtil.getFolderKey(request);

        final FilterPreferences filterPrefs = (FilterPreferences) Preferences.getSessionPreferences(request,
                PreferenceType.FILTERING, listName, appName);

        if (null != filterPrefs) {
            // Takes the session preferences' map object itself, so the put and clear below also
            // change that session object.
            mIdUserDefinedFieldFilterParams = filterPrefs.getUserDefinedFieldFilterParams();
        }

        // Non-tracker folders leave the per-tracker map as it is.
        if (null != folderKey && folderKey instanceof TrackerKey) {
            if (filterMap != null && filterMap.size() > 0) {
                // Replaces only the current tracker's entry. Entries for other trackers are kept.
                mIdUserDefinedFieldFilterParams.put(((TrackerKey) folderKey).getGuid(), FilterUtil
                        .getUserDefinedFieldsFilterParams(filterMap));
            } else {
                // An empty or null filterMap clears the entries for every tracker, not just the
                // current one.
                mIdUserDefinedFieldFilterParams.clear();
            }
        }
    }

    /**
     * Save OR filters preference for a user.
     * @param request not null.
     * @param listName not null
     * @param appName not null
     * @param filterMap not null
     */
    public static void saveUserOrPreferences(final HttpServletRequest request, final String listName,
            final String appName, final Map filterMap) {
        final HttpSession session = SessionManager.getSession(request);
        final ServletContext context = session.getServletContext();
        final Preferences defaultPrefs = Preferences.getDefaultPreferences(context, PreferenceType.FILTERING_OR,
                listName, appName);
        final String scope = (defaultPrefs != null) ? defaultPrefs.getScope() : "application";
        final FilterPreferences filterPrefs = new FilterPreferences(PreferenceType.FILTERING_OR, listName, appName,
                scope, filterMap);
        // OR preferences never record per-tracker user-defined field params.
        filterPrefs.saveUserPreferences(request);
    }

}
