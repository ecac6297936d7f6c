/*
 * Reads the first row of the schema_version table and compares its first four columns, joined as a
 * dotted version, with a fixed required version. It fails with SfSystemException if the first
 * three parts differ or if the fifth column does not mark the migration as complete. The statement
 * and result set are closed by try-with-resources, and the connection is closed in the finally
 * block.
 */
package com.galroto.ctf.core.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.sql.WrappedConnection;
import com.jalvinex.sf.common.util.DbConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Verifies that the database schema version matches the version required by the system.
 */
@Dependent
public class SchemaVersionHelperBean 
{
   
    @Inject
    private Logger logger;

    public void verifySchemaVersion()
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Verifying the schema version");
        }
        String requiredVersion = "17.8.0.5";
        WrappedConnection conn = null;
        try {
            conn = DbConnection.getDbConnection();
            try (Statement statement = conn.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT * FROM schema_version")) {
            resultSet.next();
            // Columns one to four are joined with dots in column order, with each value converted
            // to its string form.
            String actualVersion = resultSet.getObject(1) + "." +
                    resultSet.getObject(2) + "." +
                    resultSet.getObject(3) + "." +
                    resultSet.getObject(4);
            // Pattern.quote is needed because split takes a regular expression, in which an
            // unquoted dot matches any character.
            String [] reqdVerArray = requiredVersion.split(Pattern.quote("."));
            String [] actVerArray = actualVersion.split(Pattern.quote("."));
            // only the first three version parts have to match
            for (int i=0; i < 3; i++) {
                if (!reqdVerArray[i].equals(actVerArray[i])) {
                    throw new SfSystemException("Current database schema version (" + actualVersion + ")" +
                                        " doesn't match system required version (" + requiredVersion + ").");
                }   
            }
            String is_complete_status = resultSet.getString(5);

            // Only the text values t and 1 count as a completed migration; any other value fails
            // even when the version matches.
            if ((!is_complete_status.equals("t")) && (!is_complete_status.equals("1"))) {
                throw new SfSystemException("Though current database schema version (" + actualVersion + ")" +
                        " match the system required version (" + requiredVersion + ") ,the data migration did not end sucessfully OR had some issues."+
                        " Please report this to the System Administrator");
            }
            }

        }
        catch (SQLException e) {
            throw new SfSystemException(e);
        }
        finally {
            // conn stays null if getDbConnection throws, and close is then skipped.
            if (conn != null) {
                conn.close();
            }
        }
    }
   
}
