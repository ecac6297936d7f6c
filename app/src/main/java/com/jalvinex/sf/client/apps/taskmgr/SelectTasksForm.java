package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * The ActionForm that provides validation for the ListTasksSelect action.
 *
 */
public class SelectTasksForm extends SfValidatorForm {
    private static final long serialVersionUID = -7586426568527380954L;

    private String[] mSelectedTasks;
    private String mDataListKey;

    /**
     * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Starts each request with an empty array, so getSelectedTasks returns an empty array
        // rather than null when nothing is checked, and callers loop over it directly. The data
        // list key is not reset here.
        setSelectedTasks(new String[0]);
    }


    /**
     * @return Returns the selectedTasks.
     */
    public String[] getSelectedTasks() {
        return mSelectedTasks;
    }

    /**
     * @param selectedTasks The selectedTasks to set.
     */
    public void setSelectedTasks(String[] selectedTasks) {
        mSelectedTasks = selectedTasks;
    }

    /**
     * @return the key of the stored data list.
     */
    public String getDataListKey() {
        return mDataListKey;
    }

    /**
     * @param dataListKey Sets DataListKey.
     */
    public void setDataListKey(String dataListKey) {
        mDataListKey = dataListKey;
    }
}
