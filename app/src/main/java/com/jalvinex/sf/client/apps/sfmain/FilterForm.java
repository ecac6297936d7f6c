/*
 * Collects filter choices as a mapped property: each filter value is stored and read under a
 * string index through setFilter and getFilter.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form that deals with user selection of filters
 */
public class FilterForm extends SfValidatorForm {

    private static final long serialVersionUID = 7168780169542601458L;

    private Map mFilter = new HashMap();

    public FilterForm() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvinex.sf.client.common.validator.ValidatorForm#reset(org.apache.struts.action.ActionMapping,
     *      javax.servlet.http.HttpServletRequest)
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        super.reset(actionMapping, httpServletRequest);
        // Empty map so previous filter selections are cleared
        mFilter = new HashMap();
    }

    public String getFilter(String index) {
        // Returns null for an index that was never set; stored values are cast back to String.
        return (String) mFilter.get(index);
    }

    public void setFilter(String index, String value) {
        // Setting the same index again overwrites its earlier value.
        mFilter.put(index, value);
    }
}
