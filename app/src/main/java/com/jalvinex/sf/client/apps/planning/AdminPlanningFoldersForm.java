/*
 * Struts form for the planning folder status values edited on the admin page, each keyed by a UI
 * key. A value's text, value class and display order live in three parallel maps, alongside the
 * chosen default key and the selected keys. The admin action checks that the three maps hold the
 * same keys and sizes before saving, then calls reset so the next render starts empty.
 */
package com.jalvinex.sf.client.apps.planning;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class AdminPlanningFoldersForm extends SfValidatorForm
{
    private static final long    serialVersionUID = 9128039152582558904L;

    /**
     * The value text, value class and display order maps share keys; Struts fills them through the
     * keyed setters from request parameters.
     */
    private Map<String, String>  mValue           = new HashMap<String, String>();

    private Map<String, String>  mValueClasses    = new HashMap<String, String>();

    private Map<String, Integer> mDisplayOrder    = new HashMap<String, Integer>();

    private String[]             mSelectedValueIds;

    private String               mDefaultValueId;

    public AdminPlanningFoldersForm()
    {
        // Starts as an empty array rather than null, as reset also does.
        mSelectedValueIds  = new String[0];
    }

    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest)
    {
        // The maps are cleared in place, so any reference obtained earlier from a getter sees the
        // emptied map.
        mValue .clear();
        mValueClasses.clear();
        mSelectedValueIds = new String[0];
        mDisplayOrder.clear();
        mDefaultValueId = null;
    }

    public Map<String, String> getValues()
    {
        return mValue;
    }

    public String getValue(String key)
    {
        return mValue.get(key);
    }

    public void setValue(String key, String value)
    {
        mValue.put(key, value);
    }

    public Map<String, Integer> getDisplayOrders()
    {
        return mDisplayOrder;
    }

    public Integer getDisplayOrder(String key)
    {
        return mDisplayOrder.get(key);
    }

    public void setDisplayOrder(String key, Integer value)
    {
        mDisplayOrder.put(key, value);
    }

    public Map<String, String> getValueClasses()
    {
        return mValueClasses;
    }

    public String getValueClass(String key)
    {
        return mValueClasses.get(key);
    }

    public void setValueClass(String key, String value)
    {
        mValueClasses.put(key, value);
    }

    public void setSelectedValueIds(String[] selectedValueIds)
    {
        mSelectedValueIds = selectedValueIds;
    }

    public String[] getSelectedValueIds()
    {
        return mSelectedValueIds;
    }

    public String getDefaultValueId()
    {
        return mDefaultValueId;
    }

    public void setDefaultValueId(String defaultValueId)
    {
        mDefaultValueId = defaultValueId;
    }
}
