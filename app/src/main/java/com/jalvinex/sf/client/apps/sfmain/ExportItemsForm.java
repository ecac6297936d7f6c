/*
 * Backs the item export page as a Struts form: it holds the chosen export type, encoding and field
 * lists, plus keys naming the data list, column map, filter and data list factory used for the
 * export. reset restores defaults before each population, and getState and setState carry the
 * export type and selected fields between visits through a map kept in the session.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ExportItemsForm extends SfValidatorForm {

    private static final long serialVersionUID = -3530014684301156600L;
    /**
     * Map keys shared by getState and setState; changing either means a state saved under the old
     * key no longer reads back.
     */
    private static final String SELECTED_FIELDS = "selectedFields";
    private static final String EXPORT_TYPE = "exportType";

    private String[] mAvailableFields;
    private String[] mSelectedFields;
    private String mExportType;
    private String mEncoding;
    /**
     * Holds the cross-tracker flag as a String, not a boolean.
     */
    private String mIsCrossTrackerReport;
    private String mSelectedItems;
    private String mDataListKey;
    private String mApplicationName;
    private String mContextPath;
    private String mColumnMapKey;
    private String mExportFilterKey;
    private String mDataListFactoryKey;

    public ExportItemsForm() {
        super();
    }

    public String getEncoding() {
        return mEncoding;
    }

    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    public String getExportFilterKey() {
        return mExportFilterKey;
    }

    public void setExportFilterKey(String exportFilterKey) {
        mExportFilterKey = exportFilterKey;
    }

    public String getColumnMapKey() {
        return mColumnMapKey;
    }

    public void setColumnMapKey(String columnMapKey) {
        mColumnMapKey = columnMapKey;
    }
    /* (non-Javadoc)
     * @see com.jalvinex.sf.client.common.validator.ValidatorForm#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Only these five properties are reset, with the export type defaulting to .csv; available
        // fields, selected items, the cross-tracker flag, application name, context path, column
        // map key and export filter key keep their earlier values.
        setSelectedFields(null);
        setExportType(".csv");
        setDataListKey(null);
        setEncoding(null);
        setDataListFactoryKey(null);
    }

    public String[] getSelectedFields() {
        return mSelectedFields;
    }

    public void setSelectedFields(String[] selectedFields) {
        mSelectedFields = selectedFields;
    }

    public String[] getAvailableFields() {
        return mAvailableFields;
    }

    public void setAvailableFields(String[] availableFields) {
        mAvailableFields = availableFields;
    }

    public String getExportType() {
        return mExportType;
    }

    public void setExportType(String exportType) {
        mExportType = exportType;
    }

    public String getDataListKey() {
        return mDataListKey;
    }

    public void setDataListKey(String dataListKey) {
        mDataListKey = dataListKey;
    }

    /**
     * Set the state of our form which has been saved previously
     */
    public void setState(Map state) {
        // A null map leaves the form untouched; a map lacking a key sets that property to null,
        // and the selected fields value must be a String array or the cast fails.
        if (state != null) {
            setExportType((String) state.get(EXPORT_TYPE));
            setSelectedFields((String[]) state.get(SELECTED_FIELDS));
        }
    }

    /**
     * @return Map of state variables that should be persisted in the session.
     *         This Map is passed to setState the next time the page is used.
     */
    public Map getState() {
        // A fresh map is built on each call and holds the current selected fields array itself, so
        // setState(getState()) restores both values.
        Map state = new HashMap();
        state.put(EXPORT_TYPE, getExportType());
        state.put(SELECTED_FIELDS, getSelectedFields());
        return state;
    }

    public String getApplicationName() {
        return mApplicationName;
    }

    public void setApplicationName(String applicationName) {
        mApplicationName = applicationName;
    }

    public String getContextPath() {
        return mContextPath;
    }

    public void setContextPath(String contextPath) {
        mContextPath = contextPath;
    }

    public String getDataListFactoryKey() {
        return mDataListFactoryKey;
    }

    public void setDataListFactoryKey(String dataListFactoryKey) {
        mDataListFactoryKey = dataListFactoryKey;
    }

    /**
     * @return value of whether the current query is a cross-tracker query
     */
    public String getIsCrossTrackerReport() {
        return mIsCrossTrackerReport;
    }

    /**
     * @param isCrossTrackerReport value of whether the current query is a cross-tracker query
     */
    public void setIsCrossTrackerReport(String isCrossTrackerReport) {
        mIsCrossTrackerReport = isCrossTrackerReport;
    }

    /**
     * @return the mSelectedItems
     */
    public String getSelectedItems() {
        return mSelectedItems;
    }

    /**
     * @param selectedItems the mSelectedItems to set
     */
    public void setSelectedItems(String selectedItems) {
        mSelectedItems = selectedItems;
    }
}
