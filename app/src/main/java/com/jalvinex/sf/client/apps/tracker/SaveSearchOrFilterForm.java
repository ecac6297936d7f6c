/*
 * Struts form that carries a saved search's name, id, type and request id between the save page
 * and SaveSearchAction.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.struts.AbstractSearchForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SaveSearchOrFilterForm extends AbstractSearchForm {

    private static final long serialVersionUID = -2862493311920299179L;
    private String mSearchOrFilterName;
    private String mSearchOrFilterId;
    private String mRequestId;
    private String mType;

    public String getSearchOrFilterName() {
        return mSearchOrFilterName;
    }

    public void setSearchOrFilterName(String searchOrFilterName) {
        mSearchOrFilterName = searchOrFilterName;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    public String getSearchOrFilterId() {
        return mSearchOrFilterId;
    }

    public void setSearchOrFilterId(String searchOrFilterId) {
        mSearchOrFilterId = searchOrFilterId;
    }

    @Override
    protected void loadFromForm(AbstractSearchForm abstractForm) {
        SaveSearchOrFilterForm form = (SaveSearchOrFilterForm)abstractForm;
        setSearchOrFilterName(form.getSearchOrFilterName());
        setType(form.getType());
        setRequestId(form.getRequestId());
    }

    @Override
    protected boolean containsData() {
        return (!empty(mSearchOrFilterName));
    }

    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setType(null);
        setSearchOrFilterId(null);
    }
}
