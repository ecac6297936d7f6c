/*
 * Holds the group name and search string that Struts binds from the add-group search page. reset
 * sets both to null before each population, so a field absent from a request reads as null rather
 * than a value from an earlier request.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form object for searching and adding a group.
 */
public class AddGroupForm extends SfValidatorForm {
    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final long serialVersionUID = -4165765711791630566L;

    public String getGroupname()
    {
        return mGroupname;
    }

    public void setGroupname(String groupname)
    {
        mGroupname = groupname;
    }

    public String getSearchString()
    {
        return mSearchString;
    }

    public void setSearchString(String searchString)
    {
        mSearchString = searchString;
    }

    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest)
    {
        setGroupname(null);
        setSearchString(null);
    }
    //~ Member Variables ///////////////////////////////////////////////////////////////////////////////////////////////

    private String mGroupname;
    /**
     * The actions' getParamValue returns this value when the request parameter is empty or
     * missing.
     */
    private String mSearchString;

}
