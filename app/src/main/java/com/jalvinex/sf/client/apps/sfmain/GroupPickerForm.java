/*
 * Holds the group picker popup's name search text and two string arrays, clearing all three on
 * every reset.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class GroupPickerForm
        extends SfValidatorForm {

    private static final long serialVersionUID = 1534690689343568037L;
    /**
     * Search text for the group name; GroupPickerAction trims it and sets it to "" when showing
     * all groups.
     */
    private String mName;
    private String[] mFoundMultiple;
    private String[] mFoundMultipleTemp;

    public String[] getFoundMultiple() {
        return mFoundMultiple;
    }

    public void setFoundMultiple(String[] foundMultiple) {
        mFoundMultiple = foundMultiple;
    }

    public String[] getFoundMultipleTemp() {
        return mFoundMultipleTemp;
    }

    public void setFoundMultipleTemp(String[] foundMultipleTemp) {
        mFoundMultipleTemp = foundMultipleTemp;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Struts calls reset before filling the form from a request, so nulling the fields here keeps
     * values from an earlier submission from carrying over.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);

        setFoundMultiple(null);
        setFoundMultipleTemp(null);
        setName(null);
    }


}
