/*
 * Extends SimpleArtifact with the richer state a detailed artifact view needs: assigned users,
 * permissions, units, extra fields, transitions, field metadata, statuses, priorities, teams,
 * comments and a version number. It only stores and returns values; every setter keeps the given
 * reference as is, so callers share the collections they pass in.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import com.galroto.ctf.saturn.client.apps.team.SimpleTeam;
import com.jalvinex.sf.server.services.field.Comment;

import java.util.List;
import java.util.Map;

public class DetailedArtifact extends SimpleArtifact
{
    /**
     * A list of string maps, one per assigned user.
     */
    private List<Map<String, String>> mAssignedUserList;
    /**
     * A list of maps from name to flag, so each entry can hold several permission flags.
     */
    private List<Map<String, Boolean>> mArtifactPermissions;
    /**
     * Values are Objects, so each unit map can mix strings, numbers and nested structures.
     */
    private List<Map<String, Object>> mTrackerUnitList;
    private List<Map<String, Object>> mOtherFields;
    /**
     * Plain string-to-string map, so each relation entry is stored as text.
     */
    private Map<String, String> mParentChildRelation;
    private Map<String, Object> mFieldMetaData;
    /**
     * Maps each key to a list of strings rather than to one value.
     */
    private Map<String, List<String>> mTransitionData;
    /**
     * Same shape as mTransitionData and filled through setTransitionHiddenField.
     */
    private Map<String, List<String>> mTransitionHiddenField;
    /**
     * Holds one unit id as text, kept apart from mTrackerUnitList.
     */
    private String mSelectedUnitId;
    private boolean mAutoSumming;
    private boolean mAutoSummingPoints;
    /**
     * Primitive int, so it reads 0 until set.
     */
    private int mVersion;
    private Map<String, String> mStatusMap;
    /**
     * Held apart from mSelectedTeam, so the whole hierarchy and one chosen team travel together.
     */
    private SimpleTeam mTeamHierarchy;
    private SimpleTeam mSelectedTeam;
    private List<Comment> mComments;
    /**
     * Keyed by Integer rather than String, unlike mStatusMap.
     */
    private Map<Integer, String> mPriorityMap;

    public List<Map<String, String>> getAssignedUserList()
    {
        return mAssignedUserList;
    }

    public void setAssignedUserList(List<Map<String, String>> assignedUserList)
    {
        this.mAssignedUserList = assignedUserList;
    }

    public List<Map<String, Object>> getTrackerUnitList()
    {
        return mTrackerUnitList;
    }

    public void setTrackerUnitList(List<Map<String, Object>> trackerUnitList)
    {
        this.mTrackerUnitList = trackerUnitList;
    }

    public List<Map<String, Boolean>> getArtifactPermissions()
    {
        return mArtifactPermissions;
    }

    public void setArtifactPermissions(List<Map<String, Boolean>> artifactPermissions)
    {
        this.mArtifactPermissions = artifactPermissions;
    }

    public List<Map<String, Object>> getOtherFields() {
        return mOtherFields;
    }

    public void setOtherFields(List<Map<String, Object>> otherFields) {
        this.mOtherFields = otherFields;
    }

    public Map<String, List<String>> getTransitionData()
    {
        return mTransitionData;
    }

    public void setTransitionData(Map<String, List<String>> transitionData)
    {
        this.mTransitionData = transitionData;
    }

    /**
     * The parameter is named transitionData, but it is stored into mTransitionHiddenField, not
     * mTransitionData.
     */
    public void setTransitionHiddenField(Map<String, List<String>> transitionData)
    {
        this.mTransitionHiddenField = transitionData;
    }

    public Map<String, List<String>> getTransitionHiddenField()
    {
        return mTransitionHiddenField;
    }

    public Map<String, Object> getFieldMetaData()
    {
        return mFieldMetaData;
    }

    public void setFieldMetaData(Map<String, Object> fieldMetaData)
    {
        this.mFieldMetaData = fieldMetaData;
    }

    public Map<String, String> getParentChildRelation()
    {
        return mParentChildRelation;
    }

    public void setParentChildRelation(Map<String, String> parentChildRelation)
    {
        this.mParentChildRelation = parentChildRelation;
    }
    
    public String getSelectedUnitId() 
    {
        return mSelectedUnitId;
    }

    public void setSelectedUnitId(String selectedUnitId) 
    {
        mSelectedUnitId = selectedUnitId;
    }
    
    /**
     * The boolean getters use the get prefix rather than is, in the same style as the other
     * accessors.
     */
    public boolean getAutoSumming() 
    {
        return mAutoSumming;
    }
    public void setAutoSumming(boolean autoSumming) 
    {
        this.mAutoSumming = autoSumming;
    }
    
    public boolean getAutoSummingPoints() 
    {
        return mAutoSummingPoints;
    }

    public void setAutoSummingPoints(boolean autoSummingPoints) 
    {
        this.mAutoSummingPoints = autoSummingPoints;
    }

    /**
     * Returns 0 when setVersion was never called.
     */
    public int getVersion()
    {
        return mVersion;
    }

    public void setVersion(int version)
    {
        this.mVersion = version;
    }
    
    public Map<String, String> getStatusMap() 
    {
				return mStatusMap;
		}
    
    public void setStatusMap(Map<String, String> statusMap) 
    {
				mStatusMap = statusMap;
		}
    
    /**
     * Returns the stored list itself, so changes by the caller show up here too.
     */
    public List<Comment> getComments() 
    {
    return mComments;
    }
    
    public void setComments(List<Comment> comments) 
    {
    mComments = comments;
    }

		/**
		 * Returns null until setPriorityMap is called, like every other reference field here.
		 */
		public Map<Integer, String> getPriorityMap() 
		{
				return mPriorityMap;
		}
		
		public void setPriorityMap(Map<Integer, String> priorityMap) 
		{
				mPriorityMap = priorityMap;
		}

		public SimpleTeam getSelectedTeam() 
		{
				return mSelectedTeam;
		}
		
		public void setSelectedTeam(SimpleTeam selectedTeam) 
		{
				mSelectedTeam = selectedTeam;
		}

		public SimpleTeam getTeamHierarchy() 
		{
				return mTeamHierarchy;
		}
		
		/**
		 * Stores the given team as is, replacing any earlier hierarchy.
		 */
		public void setTeamHierarchy(SimpleTeam teamHierarchy) 
		{
				mTeamHierarchy = teamHierarchy;
		}

}
