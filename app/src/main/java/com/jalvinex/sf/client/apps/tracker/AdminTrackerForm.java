/*
 * Holds the form state for tracker administration pages: the selected field, its value and status,
 * planning-tool settings, folder layout ids, a separator type, and two auto-assignment maps. One
 * map goes from category value id to username and the other from release id to username. Struts
 * calls reset before it fills the form from request parameters. reset builds fresh maps, so the
 * indexed setters always write into maps that exist. The emptyAll methods clear the assigned users
 * but keep every id as a key.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.server.services.tracker.AutoAssignField;
import com.jalvinex.sf.server.types.NamedValues;

import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class AdminTrackerForm extends SfValidatorForm
{
    private static final long serialVersionUID = 776077112202136900L;
    private String mSelectedField;
    private String mSelectedFieldValue;
    private NamedValues mCategoryAutoAssign;
    private NamedValues mReleaseAutoAssign;
    private String mSelectedStatus;
    private boolean mEnablePlanningTool;
    private String mPlanningToolField;
    private String mFolderLayoutIds;
    private String mSeparatorType;

    /**
     * Restores defaults for each request. Folder layout ids and separator type are not touched
     * here, so they keep whatever value they already had.
     */
    public void reset(ActionMapping mapping, HttpServletRequest req)
    {
        setSelectedField(null);
        setSelectedStatus(null);
        mCategoryAutoAssign = new NamedValues();
        mReleaseAutoAssign = new NamedValues();
        // The selected value defaults to the string form of AutoAssignField.NONE, not null.
        setSelectedFieldValue(AutoAssignField.NONE.getValueAsString());
        setEnablePlanningTool(false);
        setPlanningToolField(null);
        super.reset(mapping, req);
    }

    

    public String getFolderLayoutIds()
    {
        return mFolderLayoutIds;
    }

    public void setFolderLayoutIds(String folderLayoutIds)
    {
        mFolderLayoutIds = folderLayoutIds;
    }

    public String getSelectedField()
    {
        return mSelectedField;
    }


    public void setSelectedField(String selectedField)
    {
        mSelectedField = selectedField;
    }


    public String getSelectedFieldValue()
    {
        return mSelectedFieldValue;
    }


    public void setSelectedFieldValue(String selectedFieldValue)
    {
        mSelectedFieldValue = selectedFieldValue;
    }


    public String getSelectedStatus()
    {
        return mSelectedStatus;
    }


    public void setSelectedStatus(String selectedStatus)
    {
        mSelectedStatus = selectedStatus;
    }
    
    /**
     * Writes into the map that reset created. If this is called before reset has ever run, the map
     * field is still null.
     */
    public void setCategoryAutoAssignUser(String valueId,String username)
    {
        mCategoryAutoAssign.put(valueId, username);
    }    

    public String getCategoryAutoAssignUser(String valueId)
    {
        return mCategoryAutoAssign.get(valueId);
    }
    
    public void setReleaseAutoAssignUser(String releaseId,
                                  String username)
    {
        mReleaseAutoAssign.put(releaseId, username);
    }    

    
    public String getReleaseAutoAssignUser(String releaseId)
    {
        return mReleaseAutoAssign.get(releaseId);
    }

    /**
     * Returns the form's own map rather than a copy, so changes made through it show up in later
     * lookups on the form.
     */
    public NamedValues getCategoryAssignmentMap()
    {
        return mCategoryAutoAssign;
    }

    public NamedValues getReleaseAssignmentMap()
    {
        return mReleaseAutoAssign;
    }

    /**
     * Walks the current key set and maps each key to null. The ids stay present, but none of them
     * has a user any more.
     */
    public void emptyAllCategoryAutoAssignment(){ 
    	        Set keySet =mCategoryAutoAssign.keySet();
    	 	   	Iterator iter= keySet.iterator();
    	 	   	while (iter.hasNext()) {
    	 	   		String key = (String) iter.next();
    	 	   	    mCategoryAutoAssign.put(key,null);
    	 	   	}
    }


    /**
     * Does the same for release ids: every existing key is kept and its user is set to null.
     */
    public void emptyAllReleaseAutoAssignment(){
	        Set keySet =mReleaseAutoAssign.keySet();
	 	   	Iterator iter= keySet.iterator();
	 	   	while (iter.hasNext()) {
	 	   		String key = (String) iter.next();
	 	   	    mReleaseAutoAssign.put(key, null);
	 	   	}
    }
     

    
    public boolean getEnablePlanningTool()
    {
        return mEnablePlanningTool;
    }

    public void setEnablePlanningTool(boolean enablePlanningTool)
    {
        mEnablePlanningTool = enablePlanningTool;
    }

    public String getPlanningToolField()
    {
        return mPlanningToolField;
    }

    public void setPlanningToolField(String planningToolField)
    {
        mPlanningToolField = planningToolField;
    }
    
    public String getSeparatorType(){
    	return mSeparatorType;
    }

    public void setSeparatorType(String separatorType) {
    	mSeparatorType = separatorType;
    }
}
