package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.apps.sfmain.ObjectSelectionForm;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class EditTransitionForm extends ObjectSelectionForm {

    private static final long serialVersionUID = -4757248280717200255L;
    
    /**
     * Per-row marker for rows limited to selected roles. NO_PERMISSION has the same value as
     * EditTransitionAction.DEFAULT_VALUE_NONE, which the action compares against.
     */
    public static final String ROLES = "";
    public static final String NO_PERMISSION = "none";
    
    private String mNewToValue;
    private Map mRolesOrNone;
    private Map mRoles;
    private String mDeletedToValues;

    /*
	 * @see ObjectSelectionForm#reset(ActionMapping, HttpServletRequest)
	 */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // New maps on each reset keep rows from an earlier request out of this one. TreeMap keeps
        // rows ordered by to-value id.
        mRolesOrNone = new TreeMap();
        mRoles = new TreeMap();
        setNewToValue(null);
        
        super.reset(actionMapping, httpServletRequest);
    }
    
    /**
     * Return the new to value added by the user
     */
    public String getNewToValue() {
        return mNewToValue;
    }
    
    /**
     * Sets new To Value added by the user
     *
     * @param value new To Value.
     */
    public void setNewToValue(String value) {
        mNewToValue = value;
    }
    
    /*
     * Gets String denoting if user can set transition roles
     *
     * @param idx String with the Index in question
     * @return String denoting if user can set transition roles.
     */
    public String getRolesOrNone(String idx) {
        // Returns null when the to value has no row. The action relies on that null to skip the
        // value on save.
        return (String)mRolesOrNone.get(idx);
    }
    
    public void setRolesOrNone(String idx, String value) {
        mRolesOrNone.put(idx, value);
    }
    
    public String[] getRoles(String idx) {
        return (String[])mRoles.get(idx);
    }
    
    public void setRoles(String idx, String[] roles) {
        mRoles.put(idx, roles);
    }
    
    /**
     * Returns the live map, and the action adds and removes rows in it directly.
     */
    public Map getRolesOrNoneMap() {
        return mRolesOrNone;
    }
    
    public Map getRolesMap() {
        return mRoles;
    }
    
    public String getDeletedToValues() {
        return mDeletedToValues;
    }
    
    public void setDeletedToValues(String value) {
        mDeletedToValues = value;
    }
    
}
