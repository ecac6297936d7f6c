package com.jalvinex.sf.client.apps.datamart;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.DatamartDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Datamart utility class. Includes static methods to manage and avoid duplication in calls to the
 * DatamartDatasource.
 * 
 */
public class DatamartDataSourceUtil {

    protected static final Logger smLogger = Logger.getLogger(DatamartDataSourceUtil.class);

    public static final String XAXIS_PROPERTY_NAME = "xaxis_name";
    public static final String DEFAULT_XAXIS_PROPERTY_NAME = "x_axis";

    public static final String YAXIS_PROPERTY_NAME = "yaxis_name";
    public static final String DEFAULT_YAXIS_PROPERTY_NAME = "y_axis";

    public static final String XAXIS_PROPERTY_TYPE = "xaxis_type";
    public static final String DEFAULT_XAXIS_PROPERTY_TYPE = "date";

    public static final String YAXIS_PROPERTY_TYPE = "yaxis_type";
    public static final String DEFAULT_YAXIS_PROPERTY_TYPE = "int";
    
    public static final String START_DATE_PROPERTY_NAME = "startDate";
    public static final String END_DATE_PROPERTY_NAME = "endDate";
    
    public static final String TIMESCALE_DAY = "day";
    public static final String TIMESCALE_WEEK = "week";
    public static final String TIMESCALE_MONTH = "month";
    public static final String TIMESCALE_3MONTH = "3months";
    public static final String TIMESCALE_6MONTH = "6months";
    public static final String TIMESCALE_YEAR = "year";
    
    /**
     * Helper method without parameter substitution to query datamart.
     * 
     * @param  query The datamart query to execute.
     * @param  cb The callback to process the content of the result set. 
     * @return true if all went ok. 
     */
    public static boolean queryDatamart(String query, DMCallback cb) {
        // A null parameter map runs the query with no substitution.
        return queryDatamart(query, null, cb);
    }

    /**
     * Helper method to query datamart passing a group of parameters to be substituted in the query by the parameter
     * values.
     * 
     * @param  query The datamart query to execute
     * @param  parameters A map with the data of the parameter/values to fill in the query.
     * @param  cb The callback to process the content of the result set.
     * @return true if all went ok.
     */
    public static boolean queryDatamart(String query, Map<String, Object> parameters, DMCallback cb) {
        DataSource ds = null;
        Connection connection = null;
        NamedParameterStatement ps = null;
        try {
            ds = DatamartDataSource.getDataSource();
            connection = ds.getConnection();
            ps = new NamedParameterStatement(connection, query);
            if (parameters != null) {
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    // Only Date and String values are bound. A Date is converted to java.sql.Date
                    // using its millisecond time. Any other type throws SfSystemException, which
                    // is not caught here. A null value throws NullPointerException at getClass.
                    if (entry.getValue() instanceof Date) {
                        ps.setDate(entry.getKey(), new java.sql.Date(((Date)entry.getValue()).getTime()));
                    } else if (entry.getValue() instanceof String) {
                        ps.setString(entry.getKey(), (String)entry.getValue());
                    } else {
                        throw new SfSystemException("Unknown parameter type " + entry.getValue().getClass().getName());
                    }
                }
            }
            ResultSet rs = ps.executeQuery();
            // A null result set reports failure without ever calling the callback.
            if (rs == null) {
                return false;
            }
            // Rows reach the callback in result order. An empty result never calls it but still
            // returns true.
            while (rs.next()) {
                cb.record(rs);
            }
            return true;
        } catch (SQLException e) {
            smLogger.error("Unexpected error", e);
            return false;
        } finally {
            // The statement is closed before the connection. Close failures are only logged, so
            // one failing close does not stop the other.
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    smLogger.warn("Unable to close the datamart datasource prepared statement", e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    smLogger.warn("Unable to close the datamart datasource connection", e);
                }
            }
        }
    }

    /**
     * The success flag is ignored here. On failure this returns the last value read before the
     * error, or null if no row was read.
     */
    public static Object getObjectResult(String query) {        
        ObjectRecordCallback cb = new ObjectRecordCallback();
        queryDatamart(query, cb);
        return cb.getValue();
    }

    public static String getStringResult(String query) {        
        StringRecordCallback cb = new StringRecordCallback();
        // With several rows, the last row's value wins, because each record call overwrites it.
        // Returns null on failure or when there are no rows.
        if (queryDatamart(query, cb)) {
            return cb.getValue();
        }
        return null;
    }

    public static java.sql.Date getDateResult(String query) {        
        DateRecordCallback cb = new DateRecordCallback();
        
        if (queryDatamart(query, cb)) {
            return cb.getValue();
        }
        return null;
    }
    
    public static List<java.sql.Date> getMultiDateResult(String query) {   
        
        MultiDateRecordCallBack cb = new MultiDateRecordCallBack();
        
        // Returns null only when the query fails. Otherwise it returns whatever the callback
        // gathered.
        if (queryDatamart(query, cb)) {
            return cb.getValues();
        }
        return null;
    }
}
