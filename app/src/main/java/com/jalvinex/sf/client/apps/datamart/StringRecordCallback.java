package com.jalvinex.sf.client.apps.datamart;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Callback which will provide a string value from the first column of the result set. Make sure to check the SQL type
 * of what is expected in the column and call the right getXXX method
 * 
 */
public class StringRecordCallback extends SingleRecordCallback<String> {
    @Override
    public void record(ResultSet rs) throws SQLException {
        // Each row overwrites the earlier value, so only the last row's first column is kept. A
        // SQL NULL yields null.
        setValue(rs.getString(1));
    }
}
