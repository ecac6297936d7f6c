package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;

/**
 * The results of a search in an integrated application. Each row holds, in order, the title of
 * the project, the link to the found object and the other values of the result; the other columns
 * are named by {@link #getOtherColumns()}.
 */
public class IntegratedAppSearchDataList extends DataList<GenericDataRow> {

    private static final long serialVersionUID = -6911620580659407346L;

    private String[] mOtherColumns;

    private String mIntegratedAppResultType;

    /**
     * @return the names of the columns beside the project and the link
     */
    public String[] getOtherColumns() {
        return mOtherColumns;
    }

    /**
     * @param otherColumns the names of the columns beside the project and the link
     */
    public void setOtherColumns(String[] otherColumns) {
        mOtherColumns = otherColumns;
    }

    /**
     * @return the type of the results, as the application named it
     */
    public String getIntegratedAppResultType() {
        return mIntegratedAppResultType;
    }

    /**
     * @param integratedAppResultType the type of the results, as the application named it
     */
    public void setIntegratedAppResultType(String integratedAppResultType) {
        mIntegratedAppResultType = integratedAppResultType;
    }

    /**
     * Adds a row.
     *
     * @param values the values of the row, in column order
     */
    public void addRow(String[] values) {
        GenericDataRow row = new GenericDataRow();
        for (String value : values) {
            row.add(value);
        }
        add(row);
    }
}
