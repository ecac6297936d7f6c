/*
 * Holds the task alert admin settings as a Struts form: whether to send alerts, the overdue day
 * count, and the role, user and creator recipients. It converts them to and from a string-keyed
 * map. getState builds the map and setState applies it. reset clears all fields and then applies
 * any map stored in the request under FORM_STATE_ATTRIBUTE, so state published earlier in the same
 * request is picked up when the form is reset.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class AdminAlertForm extends SfValidatorForm {
    private static final long serialVersionUID = -727763779022575582L;
    private boolean mSendAlerts;
    private int mDaysOverdue;
    private boolean mSendToRole;
    private String mRoleId;
    private boolean mSendToUsers;
    private String mUsers;
    private boolean mSendToCreator;

    /**
     * Request attribute name under which the map from getState is passed between the controller
     * and reset.
     */
    public static final String FORM_STATE_ATTRIBUTE = "adminAlertFormState";

    public boolean isSendAlerts() {
        return mSendAlerts;
    }

    public void setSendAlerts(boolean sendAlerts) {
        mSendAlerts = sendAlerts;
    }

    public int getDaysOverdue() {
        return mDaysOverdue;
    }

    public void setDaysOverdue(int daysOverdue) {
        mDaysOverdue = daysOverdue;
    }

    public boolean isSendToRole() {
        return mSendToRole;
    }

    public void setSendToRole(boolean sendToRole) {
        mSendToRole = sendToRole;
    }

    public String getRoleId() {
        return mRoleId;
    }

    public void setRoleId(String roleId) {
        mRoleId = roleId;
    }

    public boolean isSendToUsers() {
        return mSendToUsers;
    }

    public void setSendToUsers(boolean sendToUsers) {
        mSendToUsers = sendToUsers;
    }

    public String getUsers() {
        return mUsers;
    }

    public void setUsers(String users) {
        mUsers = users;
    }

    public boolean isSendToCreator() {
        return mSendToCreator;
    }

    public void setSendToCreator(boolean sendToCreator) {
        mSendToCreator = sendToCreator;
    }

    /**
     * Booleans are autoboxed and the day count is wrapped as Integer so setState can cast them
     * back; a null role id or null users are stored as null values.
     */
    public Map getState() {
        Map state = new HashMap();
        state.put("sendAlerts", isSendAlerts());
        state.put("daysOverdue", new Integer(getDaysOverdue()));
        state.put("sendToRole", isSendToRole());
        state.put("roleId", getRoleId());
        state.put("sendToUsers", isSendToUsers());
        state.put("users", getUsers());
        state.put("sendToCreator", isSendToCreator());
        return state;
    }

    /**
     * Only keys with non-null values are applied, so absent keys keep their current values; for
     * example, a map holding just daysOverdue of 3 changes only that field. A value of the wrong
     * type throws ClassCastException.
     */
    public void setState(Map state) {
        if (state != null) {
            if (state.get("sendAlerts") != null) {
                setSendAlerts(((Boolean) state.get("sendAlerts")).booleanValue());
            }
            if (state.get("daysOverdue") != null) {
                setDaysOverdue(((Integer) state.get("daysOverdue")).intValue());
            }
            if (state.get("sendToRole") != null) {
                setSendToRole(((Boolean) state.get("sendToRole")).booleanValue());
            }
            if (state.get("roleId") != null) {
                setRoleId((String) state.get("roleId"));
            }
            if (state.get("sendToUsers") != null) {
                setSendToUsers(((Boolean) state.get("sendToUsers")).booleanValue());
            }
            if (state.get("users") != null) {
                setUsers((String) state.get("users"));
            }
            if (state.get("sendToCreator") != null) {
                setSendToCreator(((Boolean) state.get("sendToCreator")).booleanValue());
            }
        }
    }

    public void reset(ActionMapping aMapping, HttpServletRequest aRequest) {
        super.reset(aMapping, aRequest);

        setSendAlerts(false);
        setDaysOverdue(0);
        setSendToRole(false);
        setRoleId(null);
        setSendToUsers(false);
        setUsers(null);
        setSendToCreator(false);

        // The instanceof test already excludes null. An attribute of any other type is ignored,
        // and the cleared defaults stay.
        if (aRequest.getAttribute(AdminAlertForm.FORM_STATE_ATTRIBUTE) != null &&
                aRequest.getAttribute(AdminAlertForm.FORM_STATE_ATTRIBUTE) instanceof Map) {
            setState((Map) aRequest.getAttribute(AdminAlertForm.FORM_STATE_ATTRIBUTE));
        }
    }

}
