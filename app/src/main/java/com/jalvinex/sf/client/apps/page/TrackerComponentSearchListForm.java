package com.jalvinex.sf.client.apps.page;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import java.util.List;

/**
 * Form for list of saved searches available for a Tracker page component.
 */
public class TrackerComponentSearchListForm extends SfValidatorForm {
    /**
     * Fixed so serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = 16893194055425458L;
    /** List of saved searches. */
    private List mSearchList;

    /**
     * Return list of Searches.
     * @return List of Searches.
     */
    public List getSearchList() {
        // Returns the stored list itself. It is null until setSearchList is called.
        return mSearchList;
    }

    /**
     * Set list of Searches.
     * @param searchList List of searches.
     */
    public void setSearchList(List searchList) {
        mSearchList = searchList;
    }
}
