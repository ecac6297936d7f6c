package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.struts.AbstractSearchForm;

/**
 * Used to store values from the delete filter page of an user
 *
 */

public class DeleteSearchOrFilterForm extends AbstractSearchForm {
    private static final long serialVersionUID = -1151566115211375753L;
    /**
     * string[] deleteSearchOrFilterList
     */
    private String[] mDeleteSearchOrFilterList;

    /**
     *
     * @return the deleteSearchOrFilterList
     */
    public String[] getDeleteSearchOrFilterList() {
        return mDeleteSearchOrFilterList;
    }

    /**
     * @param deleteSearchOrFilterList
     *            the deleteSearchOrFilterList to set
     */
    public void setDeleteSearchOrFilterList( String[] deleteSearchOrFilterList ) {
        this.mDeleteSearchOrFilterList = deleteSearchOrFilterList;
    }

    /**
     * @see com.jalvinex.sf.client.struts.AbstractSearchForm#loadFromForm(com.jalvinex.sf.client.struts.AbstractSearchForm)
     */
    @Override
    protected void loadFromForm( AbstractSearchForm abstractForm ) {
        // abstractForm must be a DeleteSearchOrFilterForm or the cast throws ClassCastException.
        // The array reference is shared with that form, not copied.
        DeleteSearchOrFilterForm form = (DeleteSearchOrFilterForm)abstractForm;

        this.setDeleteSearchOrFilterList( form.getDeleteSearchOrFilterList() );
    }

    /**
     * @see com.jalvinex.sf.client.struts.AbstractSearchForm#containsData()
     */
    @Override
    protected boolean containsData() {

        // Both null and an empty array count as no data.
        return mDeleteSearchOrFilterList != null && mDeleteSearchOrFilterList.length > 0;
    }
}
