package com.jalvinex.sf.client.apps.datamart;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Called once per row, after the cursor has already been moved to that row. An implementation that
 * calls next itself would skip rows.
 */
public interface DMCallback {

    /**
     * Reads the next record of the datamart query result set, and access the value of the different fields accessing
     * the input result set.
     * 
     * @param  rs The result set to extract the data from. 
     * @throws SQLException
     */
    void record(ResultSet rs) throws SQLException;
}
