/*
 * Form bean for the add-dependency popup. It holds ids picked from a list, ids picked from
 * history, a typed-in id string, a forward description, an id source and a type. The public string
 * constants are shared values and are not read in this class. Both reset overloads clear the four
 * selection fields but keep the id source and type, so those survive a reset done for redisplay.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form for adding a dependency.
 */
public class AddDependencyForm extends SfValidatorForm {

    private static final long serialVersionUID = -3292527185160643989L;

    public static final String DEPENDENCY_PARENT = "parent";
    public static final String DEPENDENCY_CHILDREN = "children";

    public static final String SOURCE_ENTRY = "entry";
    public static final String SOURCE_SELECT = "select";
    public static final String SOURCE_SELECT_HISTORY = "selectHistory";

    // Array of selected dependency ids.
    private String[] mDependenciesIds;
    /**
     * Ids chosen from the history list, held apart from mDependenciesIds.
     */
    private String[] mDependenciesFromHistoryIds;
    /**
     * Not cleared by either reset, so it keeps its value across a redisplay.
     */
    private String mIdSource;
    private String mDependencyIdString;
    private String mForwardDescription;
    /**
     * Like mIdSource, this is kept by reset.
     */
    private String mType;

    public String[] getDependenciesIds() {
        return mDependenciesIds;
    }

    public void setDependenciesIds(String[] dependenciesIds) {
        mDependenciesIds = dependenciesIds;
    }

    public String getDependencyIdString() {
        return mDependencyIdString;
    }

    public void setDependencyIdString(String dependencyIdString) {
        mDependencyIdString = dependencyIdString;
    }

    public String getForwardDescription() {
        return mForwardDescription;
    }

    public void setForwardDescription(String forwardDescription) {
        mForwardDescription = forwardDescription;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public void reset(ActionMapping mapping, ServletRequest request) {
        // The superclass reset runs first so its own state is restored before the selections are
        // cleared.
        super.reset(mapping, request);

        //clear the selections, but keep the id source and type
        setDependenciesIds(null);
        setDependencyIdString(null);
        setForwardDescription(null);
        setDependenciesFromHistoryIds(null);
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // The HTTP overload, which the add-dependency action calls directly when redisplaying the
        // picker.
        super.reset(mapping, request);

        //clear the selections, but keep the id source and type
        setDependenciesIds(null);
        setDependencyIdString(null);
        setForwardDescription(null);
        setDependenciesFromHistoryIds(null);
    }

    public String getIdSource() {
        return mIdSource;
    }

    public void setIdSource(String idSource) {
        mIdSource = idSource;
    }
	
	public String[] getDependenciesFromHistoryIds() {
		return mDependenciesFromHistoryIds;
	}
	
	public void setDependenciesFromHistoryIds(String[] dependenciesFromHistoryIds) {
		mDependenciesFromHistoryIds = dependenciesFromHistoryIds;
	}
	
}
