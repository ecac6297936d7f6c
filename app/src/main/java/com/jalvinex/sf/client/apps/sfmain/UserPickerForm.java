/*
 * Struts form for the user picker that holds the search name, a single selected id and two id
 * arrays. `UserPickerAction` reads the name and single id, and clears the name after a show-all.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class UserPickerForm extends SfValidatorForm {

    private static final long serialVersionUID = -6083724342862537094L;
    private String mName;
    private String[] mFoundMultiple;
    private String[] mFoundMultipleTemp;
    private String mFoundSingle;

    public String getFoundSingle() {
        return mFoundSingle;
    }

    public void setFoundSingle(String foundSingle) {
        mFoundSingle = foundSingle;
    }

    /**
     * User ids from the multiple user pickers on the page.
     * @return foundMultiple
     */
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
     * Nulling all four fields means an absent parameter reads as null. `UserPickerAction` treats a
     * null name differently from an empty one.
     */
    @Override
    public void reset(ActionMapping actionMapping,
            HttpServletRequest httpServletRequest) {
        super.reset(actionMapping, httpServletRequest);

        setFoundMultiple(null);
        setFoundMultipleTemp(null);
        setFoundSingle(null);
        setName(null);
    }


}
