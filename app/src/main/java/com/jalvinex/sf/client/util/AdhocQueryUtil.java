/*
 * Runs a query text against either the reporting datamart or the main database, on a read-only
 * connection, with a configured timeout and row limit. Each row comes back as a list of strings,
 * and the column names are stored for getColumnHeaders, which must be read after runQuery. On
 * PostgreSQL, constructQuery first rewrites psql-style "\d" commands into catalog queries and
 * wraps other queries in a row limit.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DbConnection;
import com.jalvinex.sf.server.common.CtfReadOnlyDataSource;
import com.jalvinex.sf.server.common.DatamartDataSource;
import com.jalvinex.sf.server.common.util.AdhocQueryExecutor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class AdhocQueryUtil {

    private static Logger smLogger = Logger.getLogger(AdhocQueryUtil.class);
    /**
     * Null until a query yields a ResultSet; each populateResult call replaces it, and a null
     * result leaves the previous headers in place.
     */
    private List mColumnHeaders = null;

    /**
     * Returns null when the executor returns no ResultSet. Exceptions reach the caller only after
     * the finally block has closed the result set and connection, and close failures are logged
     * rather than thrown.
     */
    public List runQuery(String query, boolean selectDatamart) throws Exception {
        ResultSet rs = null;
        List results = null;
        Connection con = null;
        try {
            smLogger.debug("Executing Query : " + query);
            int timeOut = SfConfiguration.getConfiguration().getAdhocQueryConnectionTimeout();
            int resultsLimit = SfConfiguration.getConfiguration().getAdhocQueryResultsLimit();
            // checking which database needs to be accessed.
            String dbUserName = null;
            // The chosen source also fixes which database user constructQuery filters on for a
            // bare "\d".
            if (selectDatamart) {
                con = DatamartDataSource.getDataSource().getConnection();
                dbUserName = SfConfiguration.getConfiguration().getReportingDatabaseUsername();
            } else {
                con = DbConnection.getReadOnlyDbConnection();
                dbUserName = SfConfiguration.getConfiguration().getDatabaseUsername();
            }
            con.setReadOnly(true);
            query = constructQuery(query, dbUserName, resultsLimit);
            try {
                rs = AdhocQueryExecutor.executeQuery(con, query, timeOut, resultsLimit);
                if (rs != null) {
                    results = populateResult(rs);
                }
            } catch (SQLException e) {
                throw e;
            } catch (TimeoutException e) {
                throw e;
            } catch (Exception e) {
                throw e;
            }
        } finally {
            // Separate try blocks mean a failure closing the result set still lets the connection
            // close.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                smLogger.error("ResultSet close error", e);
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                smLogger.error("Connection close error", e);
            }
        }
        return results;
    }

    public List getColumnHeaders() {
        return mColumnHeaders;
    }

    private List populateResult(ResultSet rs) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        mColumnHeaders = new ArrayList();
        for (int i = 1; i <= columnCount; i++) {
            // column indexing starts from 1
            mColumnHeaders.add(rsmd.getColumnName(i));
        }
        List finalList = new ArrayList();
        List resultSet = null;
        String data;
        while (rs.next()) {
            resultSet = new ArrayList();
            for (int i = 1; i <= columnCount; i++) {
                if (rsmd.getColumnType(i) == Types.BLOB || rsmd.getColumnType(i) == Types.BINARY) {
                    // The value is read only so that wasNull reports on this column.
                    rs.getObject(i);
                    if (rs.wasNull()) {
                        data = null;
                    } else {
                        data = "@BLOB@";
                    }
                } else {
                    data = rs.getString(i);
                }
                resultSet.add(data);
            }
            finalList.add(resultSet);
        }
        return finalList;
    }

    /**
     * Rewrites the query only when the database type is "PostgreSQL"; other types get the text
     * back unchanged.
     */
    private String constructQuery(String query, String dbUserName, int resultsLimit) {
        String dbType = CtfReadOnlyDataSource.getDatabaseType();
        if (dbType.equals("PostgreSQL")) {
            // Lowercasing lets "\D" match as well as "\d"; this lists the tables owned by the
            // connection's user.
            if ((query.trim().toLowerCase()).equals("\\d")) {
                query = "select * from pg_tables where tableowner='" + dbUserName + "'";
            } else if ((query.trim()).startsWith("\\d")) {
                String[] tableName = null;
                // Splits on runs of whitespace and takes the second token as the table name, so
                // "\d   users" yields "users". Single quotes in the name are doubled to fit inside
                // the SQL literal.
                tableName = query.trim().split("\\s+");
                query = "SELECT a.attname AS Column,t.typname AS Type, case when a.attnotnull = 't' THEN 'not null' when a.attnotnull = 'f' THEN '' end as Modifier FROM pg_class c,pg_attribute a, pg_type t WHERE c.relname ='"
                        + tableName[1].replace("'", "''")
                        + "' AND a.attnum > 0 AND a.attrelid = c.oid AND a.atttypid = t.oid ORDER BY a.attnum";
            } else if (resultsLimit > 0) {
                StringBuffer queryString = new StringBuffer();
                // Trailing semicolons and whitespace are stripped first so the inner query can sit
                // in a subselect: "select * from t;" with limit 100 becomes "SELECT * FROM (select
                // * from t ) AS __queryResults__ limit 100".
                queryString.append("SELECT * FROM (").append(query.replaceAll("[;\\s]+$", "")).append(" ) AS __queryResults__ limit ").append(
                        String.valueOf(resultsLimit));
                query = queryString.toString();
            }
        }
        return query;

    }
}
