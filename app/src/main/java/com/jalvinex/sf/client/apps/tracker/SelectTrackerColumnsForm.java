package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import java.util.List;

/**
 * This form holds the column selection of tracker.
 *        
 */
public class SelectTrackerColumnsForm extends SfValidatorForm
{

    /**
     * Serial version ID.
     */
    private static final long serialVersionUID = 8021837172193790143L;

    /** Selected columns. */
    private String[] mSelectedColumns;

    /** All available non-selected columns. */
    private String[] mAvailableColumns;

    /** applicationName is recorded as hidden tag and passed to a following page. */
    private String mApplicationName;

    /** contextPath is recorded as hidden tag and passed to a following page. */
    private String mContextPath;

    /**
     * @return Returns the mAvailableColumns.
     */
    public String[] getAvailableColumns()
    {
        return mAvailableColumns;
    }

    /**
     * @param availableColumns
     *            The mAvailableColumns to set.
     */
    public void setAvailableColumns(String[] availableColumns)
    {
        mAvailableColumns = availableColumns;
    }

    /**
     * @return Returns the mSelectedColumns.
     */
    public String[] getSelectedColumns()
    {
        return mSelectedColumns;
    }

    /**
     * @param selectedColumns
     *            The mSelectedColumns to set.
     */
    public void setSelectedColumns(String[] selectedColumns)
    {
        mSelectedColumns = selectedColumns;
    }

    /**
     * @return Returns the mApplicationName.
     */
    public String getApplicationName()
    {
        return mApplicationName;
    }

    /**
     * @param applicationName
     *            The mApplicationName to set.
     */
    public void setApplicationName(String applicationName)
    {
        mApplicationName = applicationName;
    }

    /**
     * @return Returns the mContextPath.
     */
    public String getContextPath()
    {
        return mContextPath;
    }

    /**
     * @param contextPath
     *            The mContextPath to set.
     */
    public void setContextPath(String contextPath)
    {
        mContextPath = contextPath;
    }

    /**
     * Sets the selected columns, ignoring null.
     * @param state
     */
    public void setState(String[] state)
    {
        if (state != null)
        {
            // A null array is ignored, so it never clears an existing selection.
            setSelectedColumns(state);
        }
    }

    /**
     * @return the selected columns
     */
    public String[] getState()
    {
        // Same array as getSelectedColumns, not a copy, and may be null.
        return getSelectedColumns();
    }


    /**
     * Sets the selected columns from a list, ignoring null.
     * @param columnsSelected
     */
    public void setState(List columnsSelected)
    {
        // A null list is ignored, leaving the current selection in place.
        if (columnsSelected != null)
        {
          String[] selectedCols = new String[columnsSelected.size()];    
          for (int i = 0; i < selectedCols.length; i++)
          {
              // Every element must be a String, otherwise ClassCastException is thrown.
              selectedCols[i] = (String) columnsSelected.get(i);
          }
            setSelectedColumns(selectedCols);
        }
    }
    

}
