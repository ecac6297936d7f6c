/*
 * Holds the editable settings of one field as they are shown and submitted through a Struts form:
 * name, display type and size, flags, the keyed value list with per-value classes and display
 * orders, defaults, and links to parent values. reset restores the defaults and empty maps before
 * the request fills the bean. Most String setters then skip empty input, so a blank submission
 * leaves the reset default in place. Values, their classes and their display orders sit in three
 * maps that share the same keys. New display orders are handed out as the current maximum plus
 * one.
 */
package com.jalvinex.sf.client.apps.tracker;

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

/**
 * Purpose: Represents a field and its visual characteristics
 * 
 */
public class FieldForm extends SfValidatorForm {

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
	// Use the ordered map to maintain the order of the field values i.e keys
	private Map<String, String> mValues;
	/**
	 * Keyed like mValues, each entry holds the class string for the value stored under the same
	 * key.
	 */
	private Map mValueClasses;
	/**
	 * Reset to an empty array rather than null. setSelectedValueIds ignores arrays that
	 * StringUtil.isFieldsEmpty reports as empty, so an empty selection never replaces an earlier
	 * one.
	 */
	private String[] mSelectedValueIds;
	private Map mDisplayOrderMap; // Mapping from mValues key to frontend display ordering

	private String[] mDefaultValueId;
	private String mDefaultTextValue;
	private String mDefaultUserValue;

	private String mParentField;
	
	private String mUserFilter;
	private String mLastSelectedUserFilterValue;
	
	private String mHelpText;
	/**
	 * Maps a child value key to the parent value ids it is linked to; setParentValues adds to it
	 * and loadParentValues replaces it whole.
	 */
	private Map<String, List<String>> mParentValues;
	
	private String mPattern;
	private boolean mUseFieldValidation;	
	
	private String[] selectedRoleIds;
	
	private Map<String, List<String>> mSelectedFvrs;

	public Map<String, List<String>> getSelectedFvrs() {
		return mSelectedFvrs;
	}

	public void setSelectedFvrs(Map<String, List<String>> mSelectedFvrs) {
		this.mSelectedFvrs = mSelectedFvrs;
	}

	/**
	 * Overloading the ActionForm reset
	 *
	 * @param mapping ActionMapping
	 * @param request HttpServletRequest
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// TreeMap keeps its keys in string order, so keys "10" and "2" iterate as "10" then "2".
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
		mSelectedValueIds = new String[0];
		mDefaultValueId = null;
		mDefaultTextValue = null;
		mPattern = null;
		setUseFieldValidation(false);
		mLastSelectedUserFilterValue = null;

		// A reset always starts with a fresh parent values map
		mParentValues = new HashMap<String, List<String>>();
		// mParentField, mUserFilter, mHelpText, mDefaultUserValue, selectedRoleIds and
		// mSelectedFvrs are not touched here, so they keep whatever an earlier request set on this
		// bean instance.
		super.reset(mapping, request);
	}

	///////////////////////////////////////////////////////////////////////////
	// Bean Setters/Getters
	///////////////////////////////////////////////////////////////////////////
	public String getName() {
		return mName;
	}

	/**
	 * Input that StringUtil.isEmptyContents treats as empty is ignored, so once a name is set only
	 * reset can return it to null; the other String setters with this guard behave the same way.
	 */
	public void setName(String name) {
		if (!StringUtil.isEmptyContents(name)) {
			mName = name;
		}
	}

	public String getOriginalName() {
		return mOriginalName;
	}

	public void setOriginalName(String originalName) {
		if (!StringUtil.isEmptyContents(originalName)) {
			mOriginalName = originalName;
		}
	}

	public String getDisplayType() {
		return mDisplayType;
	}
	
	public void setDisplayType(String displayType) {
		if (!StringUtil.isEmptyContents(displayType)) {
			mDisplayType = displayType;
		}
	}

	public String getParentField() {
		return mParentField;
	}
	
	public void setParentField(String selectedParentField) {
		if (!StringUtil.isEmptyContents(selectedParentField)) {
			mParentField = selectedParentField;
		}
	}
	
	public String getDisplayWidth() {
		return mDisplayWidth;
	}

	public String getDisplayLines() {
		return mDisplayLines;
	}

	public void setDisplayWidth(String displayWidth) {
		if (!StringUtil.isEmptyContents(displayWidth)) {
			mDisplayWidth = displayWidth;
		}
	}

	public void setDisplayLines(String displayLines) {
		if (!StringUtil.isEmptyContents(displayLines)) {
			mDisplayLines = displayLines;
		}
	}

	public String getDisplayLinesMultiselect() {
		return mDisplayLinesMultiselect;
	}

	public void setDisplayLinesMultiselect(String displayLinesMultiselect) {
		if (!StringUtil.isEmptyContents(displayLinesMultiselect)) {
			mDisplayLinesMultiselect = displayLinesMultiselect;
		}
	}

	public boolean isRequired() {
		return mRequired;
	}

	public void setRequired(boolean required) {
		mRequired = required;
	}

	public boolean isDisplayOnCreate() {
		return mDisplayOnCreate;
	}

	public void setDisplayOnCreate(boolean displayOnCreate) {
		mDisplayOnCreate = displayOnCreate;
	}

	public boolean isDisabled() {
		return mIsDisabled;
	}

	public void setDisabled(boolean mIsDisabled) {
		this.mIsDisabled = mIsDisabled;
	}

	public String getValue(String idx) {
		return mValues.get(idx);
	}

	public String getValueClass(String idx) {
		return (String)mValueClasses.get(idx);
	}

	/**
	 * Adds or replaces one entry; the display order for the key is kept separately and is assigned
	 * lazily by getDisplayOrder.
	 */
	public void setValue(String idx, String value) {
		mValues.put(idx, value);
	}

	public void setValueClass(String idx, String valueClass) {
		mValueClasses.put(idx, valueClass);
	}

	public Map<String, String> getValuesMap() {
		return mValues;
	}

	public void setDisplayOrder(String idx, String order) {
		// Parses the order as a float and truncates it, so "3.7" becomes "3"; text that is not a
		// number throws NumberFormatException and null throws NullPointerException.
		order = String.valueOf((int)Float.parseFloat(order));

		// A stored order of 0 is never kept: "0" or "0.4" is replaced by the next free order, for
		// example "5" when the highest stored order is 4.
		if ((order == null) || (Integer.parseInt(order) == 0)) {
			order = this.getNextAvailableDisplayOrder();
		}

		mDisplayOrderMap.put(idx, order);
	}

	public String getDisplayOrder(String idx) {
		// Keys with no entry in mValues get null even if an order was stored for them.
		if (mValues.containsKey(idx) == false) {
			return null;
		} else {
			String displayOrder = (String)mDisplayOrderMap.get(idx);

			// Missing or zero orders are filled in and stored, so repeated calls for the same key
			// return the same number; with orders {a:"1", b:"4"}, a new key c gets "5".
			if ((displayOrder == null) || (Integer.parseInt(displayOrder) == 0)) {
				// No display order yet - generate a new display order value
				displayOrder = this.getNextAvailableDisplayOrder();
				setDisplayOrder(idx, displayOrder);
			}

			return displayOrder;
		}
	}

	public Map getDisplayOrderMap() {
		return mDisplayOrderMap;
	}

	public Map getValueClassMap() {
		return mValueClasses;
	}

	public String[] getSelectedValueIds() {
		return mSelectedValueIds;
	}

	public void setSelectedValueIds(String[] selectedValueIds) {
		if (!StringUtil.isFieldsEmpty(selectedValueIds)) {
			mSelectedValueIds = selectedValueIds;
		}
	}

	public String[] getDefaultValueId() {
		return mDefaultValueId;
	}

	public void setDefaultValueId(String[] defaultValueId) {
		if (!StringUtil.isFieldsEmpty(defaultValueId)) {
			mDefaultValueId = defaultValueId;
		}
	}

	public String getDefaultTextValue() {
		return mDefaultTextValue;
	}

	public void setDefaultTextValue(String defaultTextValue) {
		if (!StringUtil.isEmptyContents(defaultTextValue)) {
			mDefaultTextValue = defaultTextValue;
		}
	}


	public String getDefaultUserValue() {
		return mDefaultUserValue;
	}

	public void setDefaultUserValue(String userId) {
		if (!StringUtil.isEmptyContents(userId)) {
			mDefaultUserValue = userId;
		}
	}
	
	public String getUserFilter() {
		return mUserFilter;
	}
	
	public void setUserFilter(String userFilter) {
		if (!StringUtil.isEmptyContents(userFilter)) {
			mUserFilter = userFilter;
		}
	}

	public String getNextAvailableValuesKey() {
		// Each call builds a new key with GuidGenerator and FieldValueBean.DUMMY_KEY_PREFIX;
		// nothing is stored in mValues.
		String dummyId = GuidGenerator.newGuid(FieldValueBean.DUMMY_KEY_PREFIX);

		return dummyId;
	}

	public String getNextAvailableDisplayOrder() {
		// Starting at 0 means an empty map yields "1", and negative stored orders never raise the
		// result.
		int max = 0;

		for (Iterator i = mDisplayOrderMap.values().iterator(); i.hasNext();) {
			String value = (String)i.next();

			if (value == null) {
				continue;
			}

			int thisValue = Integer.parseInt(value);

			if (max < thisValue) {
				max = thisValue;
			}
		}

		max++;
		return Integer.toString(max);
	}

	public String getHelpText() {
		return mHelpText;
	}

	public void setHelpText(String helpText) {
		if (!StringUtil.isEmptyContents(helpText)) {
			mHelpText = helpText;
		}
	}
	public Map<String, List<String>> getAllParentValues() {
		return mParentValues;
	}
	
	public void setParentValues(String value, String[] parentValues) {
		// Values pile up under each key: calling twice with ["a"] for the same key leaves ["a",
		// "a"].
		List<String> allParentValues = mParentValues.get(value);
		if (allParentValues == null) {
			allParentValues = new ArrayList<String>();
			mParentValues.put(value,allParentValues);
		}
		allParentValues.addAll(Arrays.asList(parentValues));
	}

	public void setPattern(String pattern) {
		if (!StringUtil.isEmptyContents(pattern)) {
			mPattern = pattern;
		}
	}

	public String getPattern() {
		return mPattern;
	}
	
	public void setUseFieldValidation(boolean useFieldValidation) {
		mUseFieldValidation = useFieldValidation;
	}

	public boolean isUseFieldValidation() {
		return mUseFieldValidation;
	}
	
	public void loadParentValues(Map<String, List<String>> selectedFvrs) {
		// Stores the given map itself, so later setParentValues calls add into the caller's map,
		// and a null argument makes getParentValues return empty arrays.
		mParentValues = selectedFvrs;
	}
	
	public String[] getParentValues(String childValue) {
		// Returns a new array on each call, empty when the map is null or has no entry for the
		// key.
		if (mParentValues != null && mParentValues.get(childValue) != null)
			return mParentValues.get(childValue).toArray(new String[mParentValues.get(childValue).size()]);
		else
			return new String[0];
	}
	
	public String getLastSelectedUserFilterValue() {
		return mLastSelectedUserFilterValue;
	}

	public void setLastSelectedUserFilterValue(String lastValue) {
		if (!StringUtil.isEmptyContents(lastValue)) {
			mLastSelectedUserFilterValue = lastValue;

		}
	}

	public String[] getSelectedRoleIds() {
		return selectedRoleIds;
	}

	public void setSelectedRoleIds(String[] selectedRoleIds) {
		this.selectedRoleIds = selectedRoleIds;
	}
}
