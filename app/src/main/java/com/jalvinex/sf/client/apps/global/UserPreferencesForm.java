package com.jalvinex.sf.client.apps.global;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for user preferences.
 */

public class UserPreferencesForm extends SfValidatorForm {

    private static final long serialVersionUID = 6036616434261512581L;

    /**
     * Whether or not to receieve monitoring emails for watched objects.
     */
   private String mMonitoringNotification;
   /**
    * Default false; reset does not change it.
    */
   private boolean mMonitoringCcSelf;
   /**
    * Default false; reset does not change it.
    */
   private boolean mNotifyRelationship;
   /**
    * Not cleared by reset, so it keeps its last value.
    */
   private String mEncodingInExport;
   private String mUsername;
   
   /**
    * Get monitoringNotification.
    *
    * @return monitoringNotification as String
    */
    public String getMonitoringNotification() {
        return mMonitoringNotification;
    }

    /**
     * Set monitoringNotification.
     *
     * @param monitoringNotification The monitoringNotification to set
     */
    public void setMonitoringNotification(String monitoringNotification) {
        this.mMonitoringNotification = monitoringNotification;
    }

    /**
     * Returns value of property notifyRelationship.
     *
     * @return value of property notifyRelationship
     */
    public boolean getNotifyRelationship() {
        return mNotifyRelationship;
    }

    /**
     * Sets value of property notifyRelationship.
     *
     * @param notifyRelationship The boolean value
     */
    public void setNotifyRelationship(boolean notifyRelationship) {
        this.mNotifyRelationship = notifyRelationship;
    }

    /**
     * Returns value of property monitoringCcSelf.
     *
     * @return value of property monitoringCcSelf
     */
    public boolean getMonitoringCcSelf() {
        return mMonitoringCcSelf;
    }

    /**
     * Sets value of property monitoringCcSelf.
     *
     * @param monitoringCcSelf The boolean value
     */
    public void setMonitoringCcSelf(boolean monitoringCcSelf) {
        this.mMonitoringCcSelf = monitoringCcSelf;
    }

    /**
     * Getter for property encodingInExport.
     *
     * @return value of property encodingInExport
     */
    public String getEncodingInExport() {
        return mEncodingInExport;
    }

    /**
     * Setter for property encodingInExport.
     *
     * @param encodingInExport New value of property encodingInExport
     */
    public void setEncodingInExport(String encodingInExport) {
        this.mEncodingInExport = encodingInExport;
    }

    /**
     * Returns value of property userName.
     *
     * @return value of property userName
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * Sets value of property userName.
     *
     * @param   username The value of the property
     */
    public void setUsername(String username) {
        this.mUsername = username;
    }


    /**
     * Only monitoringNotification and username are cleared; the two booleans and encodingInExport
     * keep their values across requests.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setMonitoringNotification(null);
        setUsername(null);
    }
}
