package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * A form to edit application monitoring.
 */
public class EditMonitoredApplicationsForm extends SfValidatorForm {
    private static final long serialVersionUID = -7736002385001952417L;

    private boolean mAllApplications;

    private Map mMonitoredApplication;

    private Map mOriginalMonitoredApplication;

    /**
     * @return Returns the allApplications.
     */
    public boolean isAllApplications() {
        return mAllApplications;
    }

    /**
     * @param allApplications The allApplications to set.
     */
    public void setAllApplications(boolean allApplications) {
        mAllApplications = allApplications;
    }

    /**
     * Get whether application with provided name is monitored.
     *
     * @param appName the name of the application. Must be a valid application name.
     * @return whether the application is monitored.
     */
    public boolean getApplicationMonitored(String appName) {
        // Unboxes the stored Boolean. A name with no entry yields null and a NullPointerException.
        return (Boolean)mMonitoredApplication.get(appName);
    }

    /**
     * Set whether the application with provided name is monitored.
     *
     * @param appName the name of the application. Must be a valid application name.
     * @param value   whether the application is monitored.
     */
    public void setApplicationMonitored(String appName, boolean value) {
        mMonitoredApplication.put(appName, value);
    }

    /**
     * Get the original value of whether application with provided name is
     * monitored.
     *
     * @param appName application name
     * @return the original value of whether the application is monitored.
     */
    public boolean getOriginalApplicationMonitored(String appName) {
        // Same unboxing as above. Every name passed in must have an entry, or this throws.
        return (Boolean)mOriginalMonitoredApplication.get(appName);
    }

    /**
     * Set the original value of whether application with provided name is
     * monitored.
     *
     * @param appName application name
     * @param value   whether the application is monitored.
     */
    public void setOriginalApplicationMonitored(String appName, boolean value) {
        mOriginalMonitoredApplication.put(appName, value);
    }

    /**
     * Get the map of application names to monitoring settings.
     *
     * @return the Map with all monitoring settings.
     */
    public Map getApplicationMonitoringStateMap() {
        // Returns the live map, not a copy. The action reads which keys exist to decide the new
        // state.
        return mMonitoredApplication;
    }

    /**
     * Get the map of application names to original monitoring settings.
     *
     * @return the Map with all original monitoring settings.
     */
    public Map getOriginalApplicationMonitoringStateMap() {
        return mOriginalMonitoredApplication;
    }

    /**
     * Resets the application lists.
     *
     * @param mapping applicable action mapping
     * @param request the request to reset for
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        setAllApplications(false);
        // New maps on every reset keep entries from earlier requests out. The action relies on a
        // missing key meaning "not monitored".
        mMonitoredApplication = new HashMap();
        mOriginalMonitoredApplication = new HashMap();
    }
}
