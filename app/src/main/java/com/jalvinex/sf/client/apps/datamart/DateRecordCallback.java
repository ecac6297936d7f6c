/*
 * Stores the first column's date for each row, so after a query only the last row's value remains.
 */
package com.jalvinex.sf.client.apps.datamart;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DateRecordCallback extends SingleRecordCallback<Date> {
    @Override
    public void record(ResultSet rs) throws SQLException {
        setValue(rs.getDate(1));
    }
}
