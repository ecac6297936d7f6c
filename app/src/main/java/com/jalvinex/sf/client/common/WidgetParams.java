package com.jalvinex.sf.client.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;

/**
 * WidgetParams is a registry of all the parameters names that are to be
 * explicitly exported by widgets. WidgetParams are maintained on a per-request
 * basis.
 */
public class WidgetParams implements ReservedParams {

    /** Attribute used to change the sort column */
    public static final String SORT_BY = "_sortby";

    /** Attribute used to change the sort direction */
    public static final String SORT_ORDER = "_sorder";

    /** Ascending sort order */
    public static final String ASCENDING = "asc";

    /** Descending sort order */
    public static final String DESCENDING = "desc";

    /** Attribute used to specify the selected item */
    public static final String SELECTED_TAB = "selectedTab";

    /** Attribute used to specify the current display list */
    public static final String DISPLAY_LIST = "displayList";

    /** Attribute used to indicate where about in a list an item is selected */
    public static final String ITEM_NAVIGATION = "nav";

    /**
     * Request attribute that holds the registry
     */
    private static final String WIDGET_PARAM_KEY = "_widgetParams";

    /**
     * Insertion order is kept, so the three defaults come first and later names follow in the
     * order they were registered; registering a name twice has no effect.
     */
    private Set mWidgetparams = new LinkedHashSet();

    /**
     * Maps each parameter name to a String[] of its values, in the order they were saved.
     */
    private Map mSaveParameters = new HashMap();

    private WidgetParams() {
        // Every new registry starts with the three default names, so they are exported even if no
        // widget registers them.
        WidgetParams.initializeDefaults(mWidgetparams);
    }

    private Set getParameters() {
        return mWidgetparams;
    }

    private Map getSaveParameters() {
        return mSaveParameters;
    }

    private void registerParameter(String paramName) {
        mWidgetparams.add(paramName);
    }

    private void saveParameter(String paramName, String paramValue) {
        // Each save grows the array by one and keeps earlier values, duplicates included; saving
        // "a" then "b" under one name leaves ["a", "b"].
        String[] values = (String[]) mSaveParameters.get(paramName);
        if (values == null) {
            values = new String[] { paramValue };
            mSaveParameters.put(paramName, values);
        } else {
            String[] newValues = new String[values.length + 1];
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                newValues[i] = value;
            }
            newValues[values.length] = paramValue;
            mSaveParameters.put(paramName, newValues);
        }
    }

    private static void initializeDefaults(Set defaultParams) {
        defaultParams.add(WidgetParams.SELECTED_TAB);
        defaultParams.add(WidgetParams.DISPLAY_LIST);
        defaultParams.add(WidgetParams.ITEM_NAVIGATION);
    }

    /**
     * Get active WidgetParams from the request.
     * <p>
     * If no such WidgetParams object exists for this request, this method will
     * create one.
     * 
     * @param request
     *            Current request
     * @return current request's WidgetParams object
     */
    private static WidgetParams getWidgetParams(ServletRequest request) {
        // The instance lives as a request attribute, so every call within one request shares the
        // same registry and a new request starts fresh.
        WidgetParams currentWidgetParams = (WidgetParams) request.getAttribute(WidgetParams.WIDGET_PARAM_KEY);
        if (currentWidgetParams == null) {
            currentWidgetParams = new WidgetParams();
            request.setAttribute(WidgetParams.WIDGET_PARAM_KEY, currentWidgetParams);
        }
        return currentWidgetParams;
    }

    /**
     * Register a parameter name with the request
     * 
     * @param request
     *            Current request
     * @param paramName
     *            Parameter name
     */
    public static void registerParameter(ServletRequest request, String paramName) {
        WidgetParams params = WidgetParams.getWidgetParams(request);
        params.registerParameter(paramName);
    }

    /**
     * Save parameter with request so that it gets propagated out
     * 
     * @param request
     *            Current request
     * @param paramName
     *            Parameter name
     * @param paramValue
     *            Parameter value
     */
    public static void saveParameter(ServletRequest request, String paramName, String paramValue) {
        WidgetParams params = WidgetParams.getWidgetParams(request);
        params.saveParameter(paramName, paramValue);
    }

    /**
     * Return the Set of parameters registered with this request. The Set has
     * String elements.
     * 
     * @param request
     *            Current request
     * @return Unmodifiable Set of parameters.
     */
    public static Set getRegisteredParameters(ServletRequest request) {
        // This is a read-only view rather than a snapshot, so names registered later in the same
        // request appear in it.
        return Collections.unmodifiableSet(WidgetParams.getWidgetParams(request).getParameters());
    }

    /**
     * Return the Map of parameters to save for the current request. The Map has
     * String keys that point to String[]s containing parameter values.
     * 
     * @param request
     *            Current request
     * @return Unmodifiable Map of parameters.
     */
    public static Map getSaveParameters(ServletRequest request) {
        // A read-only view of the live map; later saves in this request show through it.
        return Collections.unmodifiableMap(WidgetParams.getWidgetParams(request).getSaveParameters());
    }
}
