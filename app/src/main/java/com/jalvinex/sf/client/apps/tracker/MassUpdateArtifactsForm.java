/*
 * Holds the request values for a mass update of tracker artifacts as a Struts form bean. The
 * values are a source list, a comment, select values such as status, group, category, customer,
 * priority, assigned user and releases, effort and point numbers with their units, team, planning
 * folder, a tag flag, the selected artifact ids and per-name flex field values. Effort, points,
 * planning folder and team values each sit beside a separate boolean update flag. The two flex
 * field maps exist only after reset runs, so reset must come before any flex field accessor;
 * Struts calls reset on a form bean before populating it from request parameters.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class MassUpdateArtifactsForm extends SfValidatorForm {

    private static final long serialVersionUID = 8042775416078468287L;

    private String mSourceList;
    private String mComment;
    private String mStatus;
    private String mGroup;
    private String mCategory;
    private String mCustomer;
    private String mPriority;
    private String mAssignedUser;
    private String mReportedInRelease;
    private String mResolvedInRelease;
    /**
     * Paired booleans: mUpdateCalculatedEffort is the update flag and mCalculatedEffort the value
     * it pairs with, and reset sets both to false; the calculated points pair below follows the
     * same pattern.
     */
    private boolean mUpdateCalculatedEffort;
    private boolean mCalculatedEffort;
    private boolean mUpdateEstimatedEffort;
    /**
     * Primitive ints, so an untouched effort or point value reads 0 rather than null; reset also
     * puts each of them back to 0.
     */
    private int mEstimatedEffort;
    private boolean mUpdateActualEffort;
    private int mActualEffort;
    private boolean mUpdateRemainingEffort;
    private int mRemainingEffort;
    private boolean mUpdatePoints;
    private int mPoints;
    private boolean mUpdateCalculatedPoints;
    private boolean mCalculatedPoints;
    /**
     * Keyed by flex field name, each entry holding a String array; the field stays null until
     * reset assigns a new ValueMap, so a flex field call before reset throws NullPointerException.
     */
    private ValueMap mFlexFields;
    /**
     * Raw map from flex field name to Boolean, with the same lifecycle as mFlexFields: null until
     * reset creates a new HashMap.
     */
    private Map mUpdateFlexFields;
    private String mPlanningFolder;
    private String mAssignedPlanningFolderPath;
    private boolean mUpdatePlanningFolder;
    /**
     * Set only through setSelectedArtifacts, which stores the caller's array reference as given,
     * so later changes to that array show through the getter.
     */
    private String[] mSelectedArtifacts;
    private String mTeam;
    private boolean mupdateTeam;
    private String mActualEffortUnit;
    private String mEstimatedEffortUnit;
    private String mRemainingEffortUnit;
    private boolean mUpdateTags;
    

    public void setSourceList(String sourceList) {
        mSourceList = sourceList;
    }

    public String getSourceList() {
        return mSourceList;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }


    public String getGroup() {
        return mGroup;
    }

    public void setGroup(String group) {
        mGroup = group;
    }

    public String getCategory() {
    	return mCategory;
    }

    public void setCategory(String category) {
    	mCategory = category;
    }
    
    public String getCustomer() {
    	return mCustomer;
    }

    public void setCustomer(String customer) {
    	mCustomer = customer;
    }
    
    public String getPriority() {
        return mPriority;
    }

    public void setPriority(String priority) {
        mPriority = priority;
    }

    public String getAssignedUser() {
        return mAssignedUser;
    }

    public void setAssignedUser(String assignedUser) {
        mAssignedUser = assignedUser;
    }

    public String getReportedInRelease() {
        return mReportedInRelease;
    }

    public void setReportedInRelease(String reportedInRelease) {
        mReportedInRelease = reportedInRelease;
    }

    public String getResolvedInRelease() {
        return mResolvedInRelease;
    }

    public void setResolvedInRelease(String resolvedInRelease) {
        mResolvedInRelease = resolvedInRelease;
    }

    public boolean isCalculatedEffort() {
        return mCalculatedEffort;
    }

    public void setCalculatedEffort(boolean calculatedEffort) {
        mCalculatedEffort = calculatedEffort;
    }

    public boolean isUpdateCalculatedEffort() {
        return mUpdateCalculatedEffort;
    }

    public void setUpdateCalculatedEffort(boolean updateCalculatedEffort) {
        mUpdateCalculatedEffort = updateCalculatedEffort;
    }

    public boolean isUpdateEstimatedEffort() {
        return mUpdateEstimatedEffort;
    }

    public void setUpdateEstimatedEffort(boolean updateEstimatedEffort) {
        mUpdateEstimatedEffort = updateEstimatedEffort;
    }

    public int getEstimatedEffort() {
        return mEstimatedEffort;
    }

    public void setEstimatedEffort(int estimatedEffort) {
        mEstimatedEffort = estimatedEffort;
    }
    
    public String getEstimatedEffortUnit() {
		return mEstimatedEffortUnit;
	}

	public void setEstimatedEffortUnit(String estimatedEffortUnit) {
		this.mEstimatedEffortUnit = estimatedEffortUnit;
	}

    public boolean isUpdateActualEffort() {
        return mUpdateActualEffort;
    }

    public void setUpdateActualEffort(boolean updateActualEffort) {
        this.mUpdateActualEffort = updateActualEffort;
    }

    public int getActualEffort() {
        return mActualEffort;
    }

    public void setActualEffort(int actualEffort) {
        this.mActualEffort = actualEffort;
    }
    
    public String getActualEffortUnit() {
		return mActualEffortUnit;
	}

	public void setActualEffortUnit(String actualEffortUnit) {
		this.mActualEffortUnit = actualEffortUnit;
	}

    public boolean isUpdateRemainingEffort() {
		return mUpdateRemainingEffort;
	}

	public void setUpdateRemainingEffort(boolean updateRemainingEffort) {
		this.mUpdateRemainingEffort = updateRemainingEffort;
	}

	public int getRemainingEffort() {
        return mRemainingEffort;
    }

    public void setRemainingEffort(int remainingEffort) {
        mRemainingEffort = remainingEffort;
    }
    
    public String getRemainingEffortUnit() {
		return mRemainingEffortUnit;
	}

	public void setRemainingEffortUnit(String remainingEffortUnit) {
		this.mRemainingEffortUnit = remainingEffortUnit;
	}

    public boolean isUpdatePoints() {
        return mUpdatePoints;
    }

    public void setUpdatePoints(boolean updatePoints) {
        mUpdatePoints = updatePoints;
    }

    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int points) {
        mPoints = points;
    }

    public boolean isUpdateCalculatedPoints() {
        return mUpdateCalculatedPoints;
    }

    public void setUpdateCalculatedPoints(boolean updateCalculatedPoints) {
        mUpdateCalculatedPoints = updateCalculatedPoints;
    }
    
    public boolean isCalculatedPoints() {
        return mCalculatedPoints;
    }

    public void setCalculatedPoints(boolean calculatedPoints) {
        mCalculatedPoints = calculatedPoints;
    }

    /**
     * Puts the array under the field name, replacing any earlier entry for the same name; relies
     * on reset having created the map.
     */
    public void setFlexFields(String fieldName, String[] fieldValue) {
        this.mFlexFields.put(fieldName, fieldValue);
    }

    /**
     * Returns null for a name that was never set; the cast assumes entries arrive through
     * setFlexFields as String arrays.
     */
    public String[] getFlexFields(String fieldName) {
        return (String[])mFlexFields.get(fieldName);
    }

    /**
     * Leaves the conversion of the stored entry to a single string entirely to
     * ValueMap.getValueString.
     */
    public String getFlexFieldsValue(String fieldName) {
        return mFlexFields.getValueString(fieldName);
    }

    /**
     * Hands out the live map rather than a copy, so entries added through it are seen by the other
     * flex field getters until the next reset.
     */
    public ValueMap getFlexFieldsMap() {
        return mFlexFields;
    }

    /**
     * The boolean is autoboxed to Boolean before it is stored; a second call for the same name
     * overwrites the first.
     */
    public void setUpdateFlexFields(String fieldName, boolean isUpdated) {
        this.mUpdateFlexFields.put(fieldName, isUpdated);
    }

    /**
     * Reports a missing name as false. For example, after setUpdateFlexFields("x", true), "x"
     * gives true and "y" gives false.
     */
    public boolean getUpdateFlexFields(String fieldName) {
        Boolean value = (Boolean)mUpdateFlexFields.get(fieldName);
        // Without this check, unboxing the null returned for an unknown name would throw
        // NullPointerException.
        if (value == null) {
            return false;
        }
        return value.booleanValue();
    }

    public String getAssignedPlanningFolderPath() {
        return mAssignedPlanningFolderPath;
    }

    public void setAssignedPlanningFolderPath(String assignedPlanningFolderPath) {
        mAssignedPlanningFolderPath = assignedPlanningFolderPath;
    }

    public String getPlanningFolder() {
        return mPlanningFolder;
    }

    public void setPlanningFolder(String planningFolder) {
        mPlanningFolder = planningFolder;
    }

    public boolean isUpdatePlanningFolder() {
        return mUpdatePlanningFolder;
    }

    public void setUpdatePlanningFolder(boolean updatePlanningFolder) {
        mUpdatePlanningFolder = updatePlanningFolder;
    }


   //Getters/Setter for the array contains all the selected nodes
    public void setSelectedArtifacts(String[] selectedArtifacts) {
    	mSelectedArtifacts = selectedArtifacts;
    }

    public String[] getSelectedArtifacts() {
    	return mSelectedArtifacts;
    }
    public String getTeam() {
        return mTeam;
    }

    public void setTeam(String team) {
        mTeam = team;
    }

    public boolean isUpdateTeam() {
        return mupdateTeam;
    }

    public void setUpdateTeam(boolean updateTeam) {
        this.mupdateTeam = updateTeam;
    }


	public boolean isUpdateTags() {
		return mUpdateTags;
	}

	public void setUpdateTags(boolean updateTags) {
		this.mUpdateTags = updateTags;
	}

	/**
	 * Returns every reset field to its default before population: status, group, category,
	 * customer, priority, assigned user and both releases get the same fixed string, every update
	 * flag becomes false, efforts and points become 0, and comment, source list, team and folder
	 * values become null.
	 */
	@Override
	public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {

        setGroup("85ae5b04dd0a666efad8633d142a4635");
        setStatus("85ae5b04dd0a666efad8633d142a4635");
        setCategory("85ae5b04dd0a666efad8633d142a4635");
        setCustomer("85ae5b04dd0a666efad8633d142a4635");
        setPriority("85ae5b04dd0a666efad8633d142a4635");
        setUpdateCalculatedEffort(false);
        setUpdateActualEffort(false);
        setUpdateEstimatedEffort(false);
        setUpdateRemainingEffort(false);
        setCalculatedEffort(false);
        setEstimatedEffort(0);
        setActualEffort(0);
        setRemainingEffort(0);
        setPoints(0);
        setUpdatePoints(false);
        setCalculatedPoints(false);
        setUpdateCalculatedPoints(false);
        setAssignedUser("85ae5b04dd0a666efad8633d142a4635");
        setComment(null);
        setReportedInRelease("85ae5b04dd0a666efad8633d142a4635");
        setResolvedInRelease("85ae5b04dd0a666efad8633d142a4635");
        setSourceList(null);

        // New maps are created instead of clearing the old ones, so a map obtained earlier through
        // getFlexFieldsMap keeps its old contents and values from a previous request do not carry
        // over.
        mFlexFields = new ValueMap();
        mUpdateFlexFields = new HashMap();
        setUpdatePlanningFolder(false);
        setAssignedPlanningFolderPath(null);
        setPlanningFolder(null);
        setUpdateTeam(false);
        setTeam(null);
        setUpdateTags(false);
    }
}
