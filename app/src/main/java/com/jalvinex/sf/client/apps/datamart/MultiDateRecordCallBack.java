package com.jalvinex.sf.client.apps.datamart;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Collects every date of the result: all columns of each row, row by row. A SQL NULL adds null.
 */
public class MultiDateRecordCallBack extends MultiColumnRecordCallback<Date> {
    @Override
    public void record(ResultSet rs) throws SQLException {
        int columns = rs.getMetaData().getColumnCount();
        for (int i = 1; i <= columns; i++) {
            addValue(rs.getDate(i));
        }
    }
}
