package com.jalvinex.sf.client.apps.datamart;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Callback which will provide an object value from the first column of the result set. Make sure to check the SQL type
 * of what is expected in the column and call the right getXXX method
 * 
 */
public class ObjectRecordCallback extends SingleRecordCallback<Object> {
    @Override
    public void record(ResultSet rs) throws SQLException {
        // Each row replaces the previous value, so after a query only the first column of the last
        // row remains.
        setValue(rs.getObject(1));
    }
}
