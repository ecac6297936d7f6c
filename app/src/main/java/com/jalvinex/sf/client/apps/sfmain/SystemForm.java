/*
 * Struts form for an external system's settings: id, title, description, adapter type and a free
 * set of adapter parameters. The parameters are stored by name through getValue and setValue, and
 * getAdapterParms turns them into a NamedValue array for the service layer. Reset nulls the four
 * scalar fields but leaves the parameter map as it is.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.server.types.NamedValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SystemForm extends SfValidatorForm {
        private static final long serialVersionUID = -14262289075903916L;
		private String mSystemId;
        private String mTitle;
        private String mDescription;
        private String mAdapterType;
        /**
         * Holds adapter parameters by name. Reset does not clear this map, so entries stay on the
         * same form instance until they are overwritten.
         */
        private final Map mAdapterParams = new HashMap();


    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Sets the four scalar fields to null.
        setSystemId(null);
        setTitle(null);
        setDescription(null);
        setAdapterType(null);
    }


    public String getSystemId()
    {
        return mSystemId;
    }

    public void setSystemId(String systemId)
    {
        mSystemId = systemId;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }


    public String getAdapterType()
    {
        return mAdapterType;
    }

    public void setAdapterType(String adapterType)
    {
        mAdapterType = adapterType;
    }

    /**
     * This getter and setValue expose the map as a property keyed by parameter name. A name that
     * was never set returns null.
     */
    public Object getValue(String paramName) {
        return mAdapterParams.get(paramName);
    }


    public void setValue(String paramName, Object paramValue) {
        mAdapterParams.put(paramName, paramValue);
    }



    /**
     * Get the adapter parameters as an array of NamedValues.
     */
    public NamedValue[] getAdapterParms()
    {
        // The array length equals the map size, so every slot is filled by the loop.
        NamedValue[] adapterParams = new NamedValue[mAdapterParams.size()];
        Set paramNames = mAdapterParams.keySet();

        int i = 0;
        for (Iterator iterator = paramNames.iterator(); iterator.hasNext();)
        {
            String paramName = (String)iterator.next();
            // Each value is cast to String. A non-String stored through setValue makes this throw
            // ClassCastException.
            String paramValue = (String) mAdapterParams.get(paramName);

            // Entry order follows HashMap iteration order, which is not defined.
            adapterParams[i++] = new NamedValue(paramName, paramValue);
        }
        return adapterParams;
    }
}
