/*
 * Tag nested inside a FilterElementTag that supplies dropdown options to it. When filtering is
 * enabled, doStartTag checks the attribute types and finds the enclosing filter element. For types
 * that can take a list, it fills a private ordered value-to-label map from parallel name and value
 * lists, a DataList with name and value columns, or a single name/value pair. The map is merged
 * into the outer tag's option map, either flat for a single dropdown or under a sub-field key for
 * multiple dropdowns, and the outer dropdown mode is set to match.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class FilterOptionsTag extends TagSupport {
    public String getSubFieldName() {
        return mSubFieldName;
    }

    public void setSubFieldName(String subFieldName) {
        mSubFieldName = subFieldName;
    }

    public List getList() {
        return mList;
    }

    public void setList(List list) {
        mList = list;
    }

    public List getListValues() {
        return mListValues;
    }

    public void setListValues(List listValues) {
        mListValues = listValues;
    }

    public List getDataList() {
        return mDataList;
    }

    public void setDataList(List dataList) {
        mDataList = dataList;
    }

    public String getNameColumn() {
        return mNameColumn;
    }

    public void setNameColumn(String nameColumn) {
        mNameColumn = nameColumn;
    }

    public String getValueColumn() {
        return mValueColumn;
    }

    public void setValueColumn(String valueColumn) {
        mValueColumn = valueColumn;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    /**
     * Processes the start tag.
     *
     * @return EVAL_PAGE
     * @throws JspException if an error occurs while processing this tag
     */
    public int doStartTag()
            throws JspException {
        // Same check as the outer tag; no options are produced and the attributes are cleared.
        if (!FilterManager.isFilteringEnabled(pageContext.getRequest())) {
            release();
            return EVAL_PAGE;
        }

        mOptionMap = new LinkedHashMap();
        evaluateExpressions();
        // Nearest enclosing FilterElementTag at any depth; its option map exists only between its
        // own start and end tags.
        FilterElementTag outer = (FilterElementTag) findAncestorWithClass(this, FilterElementTag.class);
        if (outer == null) {
            throw new JspException("Cound not find an outer filterelement tag");
        }
        // Example: a date field takes options only when its date picker is off, and a "user" field
        // ignores this tag; for such unsupported types nothing is added and release is not called.
        String type = outer.getType();
        // These are the only supported types for which you might need a dropdown list
        // of values. If this tag is used within a different field type, it is ignored.
        if (type.equals("numeric") || type.equals("string") || type.equals("boolean") || type.equals("object-type")
                || (type.equals("date") && !outer.isShowDatePicker()) || type.equals("dateRange")) {
            // Sources are tried in this order, so lists win over a DataList, which wins over a
            // single name/value pair.
            if (getList() != null && getListValues() != null) {
                processList();
            } else if (getDataList() != null && getNameColumn() != null && getValueColumn() != null) {
                processDataList();
            } else if (getName() != null && getValue() != null) {
                processSingle();
            } else {
                // Reached when no source has all of its required attributes, such as a list
                // without listValues.
                throw new JspTagException("Invalid combination of parameters to FilterOptionsTag");
            }
            // Once any sibling has put the outer tag into single mode, later sub-field names are
            // ignored and their options merge flat.
            Map outerOptionMap = outer.getOptionMap();
            // subfield can only be used for multi-dropdowns
            if (getSubFieldName() != null && !SINGLE_MODE.equals(outer.getDropdownMode())) {
                // This is a multi-dropdowns
                outer.setDropdownMode(FilterElementTag.DROPDOWN_MODE_MULTIPLE_LIST);
                // The whole value-to-label map is stored under the sub-field name, so the outer
                // map becomes sub-field to map.
                outerOptionMap.put(getSubFieldName(), mOptionMap);
            } else {
                // This is a single dropdown
                outer.setDropdownMode(SINGLE_MODE);
                // Entries merge flat; an option whose value is already present replaces the
                // earlier label.
                outerOptionMap.putAll(mOptionMap);
            }

            // Nulling mOptionMap leaves the map already stored in the outer tag intact.
            release();
        }

        return EVAL_PAGE;
    }

    private void processDataList() {
        DataList dataList = mRealDataList;
        // next() advances the cursor and reports whether a row exists; each row's name and value
        // columns become one option.
        DataListIterator i = dataList.getListIterator();
        while (i.next()) {
            Object nameObj = i.getColumnData(getNameColumn());
            Object valueObj = i.getColumnData(getValueColumn());
            saveOption(nameObj.toString(), valueObj.toString());
        }
    }

    private void processSingle() {
        saveOption(getName(), getValue());
    }

    /**
     * Names and values are paired by position, so the value list needs at least as many entries as
     * the name list or get throws IndexOutOfBoundsException. Example: names [Open, Closed] and
     * values [1, 2] give 1 to Open and 2 to Closed.
     */
    private void processList() {
        List nameList = mRealList;
        List valueList = mRealListValues;
        int counter = 0;

        Iterator i = nameList.iterator();
        Object o;
        String name, value;
        while (i.hasNext()) {
            o = i.next();
            name = o.toString();
            value = (valueList.get(counter)).toString();
            saveOption(name, value);
            counter++;
        }
    }

    /**
     * Keyed by value, so two options with the same value keep one entry, with the last label, in
     * the position of the first.
     */
    private void saveOption(String name, String value) {
        mOptionMap.put(value, name);
    }

    /**
     * Release any acquired resources.
     */
    @Override
    public void release() {
        setSubFieldName(null);
        setList(null);
        setListValues(null);
        setDataList(null);
        setNameColumn(null);
        setValueColumn(null);

        setName(null);
        setValue(null);
        mOptionMap = null;
        super.release();
    }

    // PRIVATE

    /**
     * Evaluates the expressions of the currently set attributes.
     */
    private void evaluateExpressions()
            throws JspException {
        // Only a DataList is accepted for the dataList attribute; any other list is rejected.
        if (mDataList != null) {
            if (mDataList instanceof DataList) {
                this.mRealDataList = (DataList) mDataList;
            } else {
                throw new JspTagException("Invalid datalist expression in FilterOptionsTag");
            }
        }

        // mList is already typed List, so any non-null value passes and is copied to mRealList for
        // processList.
        if (mList != null) {
            if (mList instanceof List) {
                this.mRealList = mList;
            } else {
                throw new JspTagException("Invalid list expression in FilterOptionsTag");
            }
        }

        if (mListValues != null) {
            if (mListValues instanceof List) {
                mRealListValues = mListValues;
            } else {
                throw new JspTagException("Invalid listValues expression in FilterOptionsTag");
            }
        }

    }

    // STATE

    private String mSubFieldName;
    private List mList;
    private List mListValues;
    private List mDataList;
    private String mNameColumn;
    private String mValueColumn;
    private String mName;
    private String mValue;

    /**
     * Checked copies read by the process methods, assigned only in evaluateExpressions.
     */
    private List mRealListValues;
    private List mRealList;
    private DataList mRealDataList;

    private Map mOptionMap;

    /**
     * Uses the outer tag's constant so both tags compare the same mode string.
     */
    private static final String SINGLE_MODE = FilterElementTag.DROPDOWN_MODE_SINGLE_LIST;
    private static final long serialVersionUID = 8133464585745087492L;
}
