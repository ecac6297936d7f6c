/*
 * Holds seven JSON maps of hierarchy, family, help-text, effort and flex-field data so they can be
 * passed around together. Each map starts as an empty object, so a getter returns null only after
 * a setter was given null. Getters hand out the stored object itself, so callers can fill it in
 * place. Setters swap in the caller's object by reference, so later changes to that object show
 * through this holder.
 */
package com.jalvinex.sf.client.apps.tracker;

import org.json.simple.JSONObject;

/**
 * 
 * This class is used to hold hierarchy context data (like Hierarchy, Family, FlexField).
 *  
 * 
 */
public class HierarchyContext {

	private JSONObject mHierarchyFieldMap = new JSONObject();

	private JSONObject mHierarchyIdentifierMap = new JSONObject();

	private JSONObject mFamilyFieldMap = new JSONObject();

	private JSONObject mFieldHelpTextMap = new JSONObject();
	
	private JSONObject mArtifactEffortFieldMap = new JSONObject();
	
	private JSONObject mRequiredFlexField = new JSONObject();
	
	private JSONObject mFlexFieldUserFilter = new JSONObject();


	public JSONObject getHierarchyFieldMap() {
		return mHierarchyFieldMap;
	}


	public void setHierarchyFieldMap( JSONObject hierarchyFieldMap) {
		this.mHierarchyFieldMap = hierarchyFieldMap;
	}


	public JSONObject getHierarchyIdentifierMap() {
		return mHierarchyIdentifierMap;
	}


	public void setHierarchyIdentifierMap( JSONObject hierarchyIdentifierMap) {
		this.mHierarchyIdentifierMap = hierarchyIdentifierMap;
	}


	public JSONObject getFamilyFieldMap() {
		return mFamilyFieldMap;
	}


	public void setFamilyFieldMap( JSONObject familyFieldMap) {
		this.mFamilyFieldMap = familyFieldMap;
	}


	public JSONObject getFieldHelpTextMap() {
		return mFieldHelpTextMap;
	}


	public void setFieldHelpTextMap( JSONObject fieldHelpTextMap) {
		this.mFieldHelpTextMap = fieldHelpTextMap;
	}


	public JSONObject getArtifactEffortFieldMap() {
		return mArtifactEffortFieldMap;
	}


	public void setArtifactEffortFieldMap( JSONObject artifactEffortFieldMap) {
		this.mArtifactEffortFieldMap = artifactEffortFieldMap;
	} 

	public JSONObject getRequiredFlexField() {
		return mRequiredFlexField;
	}

	public void setRequiredFlexField(JSONObject requiredFlexField) {
		this.mRequiredFlexField = requiredFlexField;
	}
	public JSONObject getFlexFieldUserFilter() {
		return mFlexFieldUserFilter;
	}

	public void setFlexFieldUserFilter(JSONObject flexFieldUserFilter) {
		this.mFlexFieldUserFilter = flexFieldUserFilter;
	}
}
