/*
 * Struts form bean that holds one field's settings while it is created or edited: name, display
 * options, flags, the values keyed by UI key with their classes and display orders, the dropdown,
 * text and user defaults, the parent field and the child-to-parent value links. reset restores
 * defaults before Struts copies request parameters in, and the non-indexed String setters ignore
 * blank input, so an absent parameter keeps the reset default. Properties reset does not touch,
 * such as the parent field, user filter, help text and default user, keep whatever they last held.
 * Display orders are integer strings, given one past the current maximum when missing or zero.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.GuidGenerator;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.server.services.field.FieldDisplayType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class FieldForm
    extends SfValidatorForm
{

	private static final long serialVersionUID = -3514876559960652994L;

	private String mName;

    private String mOriginalName;

    private String mDisplayType;

    private String mDisplayWidth;

    private String mDisplayLines;

    private String mDisplayLinesMultiselect;

    private boolean mRequired;

    private boolean mDisplayOnCreate;

    private boolean mIsDisabled;

    // Map of field-id -> field-value
    // Using TreeMap for sorting the value based on the UI-Keys (key is always unique)
    private Map<String, String> mValues;

    // Map of field-id -> field-value-class
    private Map mValueClasses;

    /**
     * Reset to an empty array rather than null; a blank submission keeps the previous array.
     */
    private String[] mSelectedValueIds;

    /**
     * UI key to 1-based display order held as an integer string; a TreeMap after reset, so
     * iteration follows UI key order.
     */
    private Map mDisplayOrderMap;

    // Default value setting for DropDown and Radio
    private String[] mDefaultValueId;

    // Default value setting for text field
    private String mDefaultTextValue;

    // Default value for user userFilter
    private String mDefaultUserValue;

    // Parent Field
    private String mParentField;

    private String mUserFilter;

    // Last Selected value for the user Filter
    private String mLastSelectedUserFilterValue;

    // Help Text for a field
    private String mHelpText;

    /**
     * UI key of a child value to the guids of the parent-field values it sits under; filled by
     * setParentValues or replaced whole by loadParentValues.
     */
    private Map<String, List<String>> mParentValues;

    // field validation
    private String mPattern;

    private boolean mUseFieldValidation;
    
    private  String[] selectedRoleIds;
    
	private Map<String, List<String>> mSelectedFvrs;

    @Override
	public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest)
    {
        // Setup default values
        mValues = new TreeMap<String, String>();
        mValueClasses = new TreeMap();
        mDisplayOrderMap = new TreeMap();
        mName = null;
        mOriginalName = null;
        setDisplayType(FieldDisplayType.DROPDOWN.toString());
        setDisplayWidth("30");
        setDisplayLines("1");
        setDisplayLinesMultiselect("6");
        setRequired(false);
        setDisplayOnCreate(false);
        setDisabled(false);
        mSelectedValueIds = new String[] {};
        mDefaultValueId = null;
        mDefaultTextValue = null;
        mPattern = null;
        setUseFieldValidation(false);
        mLastSelectedUserFilterValue = null;
        // A fresh map each time, so setParentValues does not add to links left from an earlier
        // submission.
        mParentValues = new HashMap<String, List<String>>();
        super.reset(actionMapping, httpServletRequest);
    }

    public String getName()
    {
        return mName;
    }

    /**
     * Input that StringUtil.isEmptyContents rejects is ignored, leaving the current name, which is
     * null right after reset.
     */
    public void setName(String name)
    {
        if (StringUtil.isEmptyContents(name))
            return;
        mName = name;
    }

    public String getOriginalName()
    {
        return mOriginalName;
    }

    public void setOriginalName(String originalName)
    {
        if (StringUtil.isEmptyContents(originalName))
            return;
        mOriginalName = originalName;
    }

    public String getDisplayType()
    {
        return mDisplayType;
    }

    public void setDisplayType(String displayType)
    {
        if (StringUtil.isEmptyContents(displayType))
            return;
        mDisplayType = displayType;
    }

    public String getParentField()
    {
        return mParentField;
    }

    public void setParentField(String selectedParentField)
    {
        if (StringUtil.isEmptyContents(selectedParentField))
            return;
        mParentField = selectedParentField;
    }

    public String getDisplayWidth()
    {
        return mDisplayWidth;
    }

    public String getDisplayLines()
    {
        return mDisplayLines;
    }

    public void setDisplayWidth(String displayWidth)
    {
        if (StringUtil.isEmptyContents(displayWidth))
            return;
        mDisplayWidth = displayWidth;
    }

    public void setDisplayLines(String displayLines)
    {
        if (StringUtil.isEmptyContents(displayLines))
            return;
        mDisplayLines = displayLines;
    }

    public String getDisplayLinesMultiselect()
    {
        return mDisplayLinesMultiselect;
    }

    public void setDisplayLinesMultiselect(String displayLinesMultiselect)
    {
        if (StringUtil.isEmptyContents(displayLinesMultiselect))
            return;
        mDisplayLinesMultiselect = displayLinesMultiselect;
    }

    public boolean isRequired()
    {
        return mRequired;
    }

    public void setRequired(boolean required)
    {
        mRequired = required;
    }

    public boolean isDisplayOnCreate()
    {
        return mDisplayOnCreate;
    }

    public void setDisplayOnCreate(boolean displayOnCreate)
    {
        mDisplayOnCreate = displayOnCreate;
    }

    public boolean isDisabled()
    {
        return mIsDisabled;
    }

    public void setDisabled(boolean disabled)
    {
        mIsDisabled = disabled;
    }

    /**
     * Mapped-property accessors, which Struts binds from parameters written as value(key).
     */
    public String getValue(String idx)
    {
        return mValues.get(idx);
    }

    public String getValueClass(String idx)
    {
        return (String) mValueClasses.get(idx);
    }

    public void setValue(String idx, String value)
    {
        mValues.put(idx, value);
    }

    public void setValueClass(String idx, String valueClass)
    {
        mValueClasses.put(idx, valueClass);
    }

    public Map<String, String> getValuesMap()
    {
        return mValues;
    }

    /**
     * The order may carry a fraction and is truncated, so "2.7" becomes "2"; a zero result, "0.5"
     * included, is replaced by the next free ordinal, and a non-numeric string throws
     * NumberFormatException.
     */
    public void setDisplayOrder(String idx, String order)
    {
        // convert float order to integer order
        order = String.valueOf((int) Float.parseFloat(order));
        // auto-assign next available display ordinal
        if (order == null || Integer.parseInt(order) == 0)
            order = getNextAvailableDisplayOrder();
        mDisplayOrderMap.put(idx, order);
    }

    /**
     * Returns null for a key with no value. A value with no order, or order zero, gets the next
     * free ordinal stored on the spot, so this getter changes the map: with orders a=1 and b=3,
     * asking for c yields "4".
     */
    public String getDisplayOrder(String idx)
    {
        if (!mValues.containsKey(idx))
            return null;
        String displayOrder = (String) mDisplayOrderMap.get(idx);
        // auto-assign next available display ordinal
        if (displayOrder == null || Integer.parseInt(displayOrder) == 0)
        {
            displayOrder = getNextAvailableDisplayOrder();
            setDisplayOrder(idx, displayOrder);
        }
        return displayOrder;
    }

    public Map getDisplayOrderMap()
    {
        return mDisplayOrderMap;
    }

    public Map getValueClassMap()
    {
        return mValueClasses;
    }

    public String[] getSelectedValueIds()
    {
        return mSelectedValueIds;
    }

    public void setSelectedValueIds(String[] selectedValueIds)
    {
        if (StringUtil.isFieldsEmpty(selectedValueIds))
            return;
        mSelectedValueIds = selectedValueIds;
    }

    public String[] getDefaultValueId()
    {
        return mDefaultValueId;
    }

    public void setDefaultValueId(String[] defaultValueId)
    {
        if (StringUtil.isFieldsEmpty(defaultValueId))
            return;
        mDefaultValueId = defaultValueId;
    }

    public String getDefaultTextValue()
    {
        return mDefaultTextValue;
    }

    public void setDefaultTextValue(String defaultTextValue)
    {
        if (StringUtil.isEmptyContents(defaultTextValue))
            return;
        mDefaultTextValue = defaultTextValue;
    }

    public String getDefaultUserValue()
    {
        return mDefaultUserValue;
    }

    public void setDefaultUserValue(String defaultUserValue)
    {
        if (StringUtil.isEmptyContents(defaultUserValue))
            return;
        mDefaultUserValue = defaultUserValue;
    }

    public String getUserFilter()
    {
        return mUserFilter;
    }

    public void setUserFilter(String userFilter)
    {
        if (StringUtil.isEmptyContents(userFilter))
            return;
        mUserFilter = userFilter;
    }

    /**
     * Each call asks GuidGenerator for a new guid under FieldValueBean.DUMMY_KEY_PREFIX for a
     * value added in the UI.
     */
    public String getNextAvailableValuesKey()
    {
        return GuidGenerator.newGuid(FieldValueBean.DUMMY_KEY_PREFIX);
    }

    /**
     * One past the largest stored order, skipping null entries; an empty map gives "1", and gaps
     * are not reused, so orders 1 and 5 give "6".
     */
    public String getNextAvailableDisplayOrder()
    {
        int max = 0;
        Iterator iterator = mDisplayOrderMap.values().iterator();
        while (iterator.hasNext())
        {
            String value = (String) iterator.next();
            if (value == null)
                continue;
            int thisValue = Integer.parseInt(value);
            if (max < thisValue)
                max = thisValue;
        }
        max++;
        return Integer.toString(max);
    }

    public String getHelpText()
    {
        return mHelpText;
    }

    public void setHelpText(String helpText)
    {
        if (StringUtil.isEmptyContents(helpText))
            return;
        mHelpText = helpText;
    }

    public Map<String, List<String>> getAllParentValues()
    {
        return mParentValues;
    }

    /**
     * Appends rather than replaces, so repeated calls for the same child value pile up parent
     * guids, duplicates included.
     */
    public void setParentValues(String value, String[] parentValues)
    {
        List<String> allParentValues = mParentValues.get(value);
        if (allParentValues == null)
        {
            allParentValues = new ArrayList<String>();
            mParentValues.put(value, allParentValues);
        }
        allParentValues.addAll(Arrays.asList(parentValues));
    }

    public void setPattern(String pattern)
    {
        if (StringUtil.isEmptyContents(pattern))
            return;
        mPattern = pattern;
    }

    public String getPattern()
    {
        return mPattern;
    }

    public void setUseFieldValidation(boolean useFieldValidation)
    {
        mUseFieldValidation = useFieldValidation;

    }

    public boolean isUseFieldValidation()
    {
        return mUseFieldValidation;
    }

    /**
     * @return the mSelectedFvrs
     */
    public Map<String, List<String>> getSelectedFvrs()
    {
        return mSelectedFvrs;
    }

    /**
     * @param selectedFvrs the mSelectedFvrs to set
     */
    public void setSelectedFvrs(Map<String, List<String>> selectedFvrs)
    {
        this.mSelectedFvrs = selectedFvrs;
    }

    /**
     * Keeps the caller's map itself, so later setParentValues calls add entries to that same map.
     */
    public void loadParentValues(Map<String, List<String>> selectedFvrs)
    {
        mParentValues=selectedFvrs;
    }
   
    /**
     * A missing map or child key gives an empty array rather than null.
     */
    public String[] getParentValues(String childValue)
    {
        if (mParentValues == null || mParentValues.get(childValue) == null)
            return new String[0];
        return mParentValues.get(childValue).toArray(new String[mParentValues.get(childValue).size()]);
    }

    public String getLastSelectedUserFilterValue()
    {
        return mLastSelectedUserFilterValue;
    }

    public void setLastSelectedUserFilterValue(String lastSelectedUserFilterValue)
    {
        if (StringUtil.isEmptyContents(lastSelectedUserFilterValue))
            return;
        mLastSelectedUserFilterValue = lastSelectedUserFilterValue;
    }

	public String[] getSelectedRoleIds() {
		return selectedRoleIds;
	}

	public void setSelectedRoleIds(String[] selectedRoleIds) {
		this.selectedRoleIds = selectedRoleIds;
	}

}
