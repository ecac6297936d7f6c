/*
 * Holds the criteria of a document search form as strings: title and keyword queries, scope flags,
 * context, editor, created and modified date bounds, tags as JSON, and a map of per-field
 * selections keyed by field name. reset clears every field and gives a fresh empty selection map,
 * which the selection setters depend on because they write into that map without a null check.
 * containsData reports whether any search criterion was entered, and loadFromForm copies another
 * instance's values into this one, passing the selections through the same filter as
 * setFieldSelections.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.client.struts.AbstractSearchForm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SearchDocumentsForm extends AbstractSearchForm {

    private static final long serialVersionUID = -3853130455172135342L;

    private String mTitleQuery;

    private String mKeywordQuery;

    private String mDocumentScope;

    private String mMetaDataScope;

    private String mAllVersionsScope;

    private String mContext;

    private String mEditor;

    private String mCreatedStartDate;

    private String mCreatedEndDate;

    private String mModifiedStartDate;

    private String mModifiedEndDate;

    private String mAllTextFieldScope;

    /**
     * Maps a field name to its selected values; a date-range field's entry is a two-slot array
     * holding the from and to bounds. Null until reset runs.
     */
    private Map mFieldSelections;

    private String mTagsJson;

    public void reset(ActionMapping mapping, HttpServletRequest request) {
        setTitleQuery(null);
        setKeywordQuery(null);
        setDocumentScope(null);
        setMetaDataScope(null);
        setAllVersionsScope(null);
        setContext(null);
        setEditor(null);
        setCreatedStartDate(null);
        setCreatedEndDate(null);
        setModifiedStartDate(null);
        setModifiedEndDate(null);
        // A new map, not a cleared one; the selection setters call put on mFieldSelections without
        // checking it for null.
        mFieldSelections = new HashMap();
        setAllTextFieldScope(null);
        setTagsJson(null);
    }

    public String getTitleQuery() {
        return mTitleQuery;
    }

    public void setTitleQuery(String value) {
        mTitleQuery = value;
    }

    public String getKeywordQuery() {
        return mKeywordQuery;
    }

    public void setKeywordQuery(String value) {
        mKeywordQuery = value;
    }

    public String getDocumentScope() {
        return mDocumentScope;
    }

    public void setDocumentScope(String value) {
        mDocumentScope = value;
    }

    public String getAllTextFieldScope() {
        return mAllTextFieldScope;
    }

    public void setAllTextFieldScope(String value) {
        mAllTextFieldScope = value;
    }

    public String getTagsJson() {
        return mTagsJson;
    }

    public void setTagsJson(String tag) {
        this.mTagsJson = tag;
    }

    public String getMetaDataScope() {
        return mMetaDataScope;
    }

    public void setMetaDataScope(String value) {
        mMetaDataScope = value;
    }

    public String getAllVersionsScope() {
        return mAllVersionsScope;
    }

    public void setAllVersionsScope(String value) {
        mAllVersionsScope = value;
    }

    public String getContext() {
        return mContext;
    }

    public void setContext(String context) {
        mContext = context;
    }

    public String getEditor() {
        return mEditor;
    }

    public void setEditor(String value) {
        mEditor = value;
    }

    public String getCreatedStartDate() {
        return mCreatedStartDate;
    }

    public void setCreatedStartDate(String value) {
        mCreatedStartDate = value;
    }

    public String getCreatedEndDate() {
        return mCreatedEndDate;
    }

    public void setCreatedEndDate(String value) {
        mCreatedEndDate = value;
    }

    public String getModifiedStartDate() {
        return mModifiedStartDate;
    }

    public void setModifiedStartDate(String value) {
        mModifiedStartDate = value;
    }

    public String getModifiedEndDate() {
        return mModifiedEndDate;
    }

    public void setModifiedEndDate(String value) {
        mModifiedEndDate = value;
    }

    /**
     * Any non-empty text criterion, tags value or selection map counts as data, judged by the
     * inherited empty checks. The scope fields, context and all-text-field scope are not
     * consulted, so a form with only scopes set reports no data.
     */
    protected boolean containsData() {
        return !empty(getTitleQuery()) || !empty(getEditor()) || !empty(getCreatedStartDate())
                || !empty(getCreatedEndDate()) || !empty(getModifiedStartDate()) || !empty(getModifiedEndDate())
                || !empty(getKeywordQuery()) || !empty(getFieldSelectionsMap()) || !empty(getTagsJson());
    }

    public Map getFieldSelectionsMap() {
        return mFieldSelections;
    }

    /**
     * Needs reset to have created the map; a field with no entry gives null.
     */
    public String[] getFieldSelections(String key) {
        return (String[]) mFieldSelections.get(key);
    }

    /**
     * Stores the values only if at least one is non-null and non-empty, so an all-blank array such
     * as {"", null} leaves any existing entry for that field in place rather than removing it.
     */
    public void setFieldSelections(String fieldName, String[] values) {
        if (someRealValue(values)) {
            mFieldSelections.put(fieldName, values);
        }
    }

	/**
	 * Sets slot 0, the lower bound, of the field's two-slot range, creating the pair with both
	 * slots null on first use. An empty string is ignored, so an earlier bound survives, while
	 * null passes the test and is stored.
	 */
	public void setDateFieldRangeFrom(String fieldName, String value) {
		if (!"".equals(value)) {
			// mFieldSelections may start off empty, so must be sure to add new
			// entry before trying to update a value that may not even exist
			if (!mFieldSelections.containsKey(fieldName)) {
				mFieldSelections.put(fieldName, new String[2]);
			}
			String[] values = (String[]) mFieldSelections.get(fieldName);
			values[0] = value;
		}
	}

	/**
	 * Same as setDateFieldRangeFrom but for slot 1, the upper bound. Example: from "x" and then to
	 * "" leaves the entry as {"x", null}.
	 */
	public void setDateFieldRangeTo(String fieldName, String value) {
		if (!"".equals(value)) {
			// mFieldSelections may start off empty, so must be sure to add new
			// entry before trying to update a value that may not even exist
			if (!mFieldSelections.containsKey(fieldName)) {
				mFieldSelections.put(fieldName, new String[2]);
			}
			String[] values = (String[]) mFieldSelections.get(fieldName);
			values[1] = value;
		}
	}

	/**
	 * Reads the lower bound only from a two-element entry; a missing field, or an entry of another
	 * length stored by setFieldSelections, gives null.
	 */
	public String getDateFieldRangeFrom(String fieldName) {
		String[] values = (String[]) mFieldSelections.get(fieldName);
		String result = null;
		if (values != null && values.length == 2) {
			result = values[0];
		}
		return result;
	}

	/**
	 * Reads the upper bound under the same two-element rule as getDateFieldRangeFrom.
	 */
	public String getDateFieldRangeTo(String fieldName) {
		String[] values = (String[]) mFieldSelections.get(fieldName);
		String result = null;
		if (values != null && values.length == 2) {
			result = values[1];
		}
		return result;
	}

    /**
     * True as soon as one element is non-null and non-empty; a zero-length array gives false.
     */
    private boolean someRealValue(String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !"".equals(values[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The argument must be a SearchDocumentsForm or the cast throws ClassCastException. Selections
     * are added into this form's existing map, so entries already here stay, and the value arrays
     * are stored by reference, so range setters called later on either form change the same array.
     */
    protected void loadFromForm(AbstractSearchForm abstractForm) {
        SearchDocumentsForm form = (SearchDocumentsForm) abstractForm;
        setAllVersionsScope(form.getAllVersionsScope());
        setContext(form.getContext());
        setDocumentScope(form.getDocumentScope());
        setEditor(form.getEditor());
        setKeywordQuery(form.getKeywordQuery());
        setMetaDataScope(form.getMetaDataScope());
        setCreatedStartDate(form.getCreatedStartDate());
        setCreatedEndDate(form.getCreatedEndDate());
        setModifiedStartDate(form.getModifiedStartDate());
        setModifiedEndDate(form.getModifiedEndDate());
        setTitleQuery(form.getTitleQuery());
        setAllTextFieldScope(form.getAllTextFieldScope());
        setTagsJson(form.getTagsJson());
        // populate field selections defined in the given form
        Map fieldSelectionsMap = form.getFieldSelectionsMap();
        // A source form whose map was never created contributes no selections.
        if (fieldSelectionsMap != null) {
            Set entrySet = fieldSelectionsMap.entrySet();
            for (Iterator it = entrySet.iterator(); it.hasNext();) {
                Map.Entry mapEntry = (Map.Entry) it.next();
                setFieldSelections((String) mapEntry.getKey(), (String[]) mapEntry.getValue());
            }
        }
    }

}
