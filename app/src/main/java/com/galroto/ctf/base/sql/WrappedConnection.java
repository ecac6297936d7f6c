/*
 * Wraps a JDBC connection and passes each interface method on to it with the same arguments,
 * returning its result and letting its SQLException through unchanged. Only close() differs: it
 * turns an SQLException of the wrapped connection into the unchecked SfSystemException, whose
 * exception id is computed from that cause, so callers can close in a finally block without a
 * nested try. The wrapper holds no state but the wrapped connection, so autocommit, transaction,
 * savepoints and warnings are all those of the wrapped connection. Objects it returns, such as
 * statements, are those the wrapped connection made, not wrapped again.
 */
package com.galroto.ctf.base.sql;

import com.galroto.ctf.base.SfSystemException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A database connection that passes every call to the connection it wraps, except that
 * {@link #close()} throws no checked exception, so it can be called in a finally block.
 */
public class WrappedConnection implements Connection {

    /** The wrapped connection. */
    private final Connection mConnection;

    /**
     * @param connection the connection to wrap
     */
    public WrappedConnection(Connection connection) {
        // No null check is made here, so a null connection fails with a NullPointerException only
        // at the first forwarded call.
        mConnection = connection;
    }

    /**
     * Closes the wrapped connection (returning it to its pool).
     *
     * @throws SfSystemException if closing fails
     */
    @Override
    public void close() {
        try {
            // A second close is passed on as well; what it does then is up to the wrapped
            // connection.
            mConnection.close();
        } catch (SQLException e) {
            // The SQLException becomes the cause, so the message of the new exception is the
            // cause's description and its exception id is derived from that cause when first asked
            // for.
            throw new SfSystemException(e);
        }
    }

    /**
     * Unlike close, every other method keeps the checked exception of the Connection interface and
     * rethrows the wrapped connection's exception unchanged.
     */
    @Override
    public void abort(Executor value) throws SQLException {
        mConnection.abort(value);
    }

    @Override
    public void clearWarnings() throws SQLException {
        mConnection.clearWarnings();
    }

    /**
     * Commit and rollback act on the wrapped connection's transaction; this class keeps no
     * transaction state of its own.
     */
    @Override
    public void commit() throws SQLException {
        mConnection.commit();
    }

    @Override
    public Array createArrayOf(String value, Object[] value2) throws SQLException {
        return mConnection.createArrayOf(value, value2);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return mConnection.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return mConnection.createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return mConnection.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return mConnection.createSQLXML();
    }

    @Override
    public Statement createStatement() throws SQLException {
        // The statement is returned as the wrapped connection made it; it is not wrapped, so
        // closing it goes to that object directly.
        return mConnection.createStatement();
    }

    @Override
    public Statement createStatement(int value, int value2) throws SQLException {
        return mConnection.createStatement(value, value2);
    }

    @Override
    public Statement createStatement(int value, int value2, int value3) throws SQLException {
        return mConnection.createStatement(value, value2, value3);
    }

    @Override
    public Struct createStruct(String value, Object[] value2) throws SQLException {
        return mConnection.createStruct(value, value2);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return mConnection.getAutoCommit();
    }

    @Override
    public String getCatalog() throws SQLException {
        return mConnection.getCatalog();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return mConnection.getClientInfo();
    }

    @Override
    public String getClientInfo(String value) throws SQLException {
        return mConnection.getClientInfo(value);
    }

    @Override
    public int getHoldability() throws SQLException {
        return mConnection.getHoldability();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return mConnection.getMetaData();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return mConnection.getNetworkTimeout();
    }

    @Override
    public String getSchema() throws SQLException {
        return mConnection.getSchema();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return mConnection.getTransactionIsolation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return mConnection.getTypeMap();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return mConnection.getWarnings();
    }

    @Override
    public boolean isClosed() throws SQLException {
        // The wrapper has no closed flag, so after close() this reports whatever the wrapped
        // connection says about itself.
        return mConnection.isClosed();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return mConnection.isReadOnly();
    }

    @Override
    public boolean isValid(int value) throws SQLException {
        // The timeout is in seconds, as JDBC defines it, and is passed on without a range check.
        return mConnection.isValid(value);
    }

    @Override
    public boolean isWrapperFor(Class<?> value) throws SQLException {
        return mConnection.isWrapperFor(value);
    }

    @Override
    public String nativeSQL(String value) throws SQLException {
        return mConnection.nativeSQL(value);
    }

    @Override
    public CallableStatement prepareCall(String value) throws SQLException {
        return mConnection.prepareCall(value);
    }

    @Override
    public CallableStatement prepareCall(String value, int value2, int value3) throws SQLException {
        return mConnection.prepareCall(value, value2, value3);
    }

    @Override
    public CallableStatement prepareCall(String value, int value2, int value3, int value4) throws SQLException {
        return mConnection.prepareCall(value, value2, value3, value4);
    }

    @Override
    public PreparedStatement prepareStatement(String value) throws SQLException {
        return mConnection.prepareStatement(value);
    }

    /**
     * The overloads taking column names, a generated-keys flag or column indexes pass their second
     * argument through unchanged.
     */
    @Override
    public PreparedStatement prepareStatement(String value, String[] value2) throws SQLException {
        return mConnection.prepareStatement(value, value2);
    }

    @Override
    public PreparedStatement prepareStatement(String value, int value2) throws SQLException {
        return mConnection.prepareStatement(value, value2);
    }

    @Override
    public PreparedStatement prepareStatement(String value, int[] value2) throws SQLException {
        return mConnection.prepareStatement(value, value2);
    }

    @Override
    public PreparedStatement prepareStatement(String value, int value2, int value3) throws SQLException {
        return mConnection.prepareStatement(value, value2, value3);
    }

    @Override
    public PreparedStatement prepareStatement(String value, int value2, int value3, int value4) throws SQLException {
        return mConnection.prepareStatement(value, value2, value3, value4);
    }

    @Override
    public void releaseSavepoint(Savepoint value) throws SQLException {
        mConnection.releaseSavepoint(value);
    }

    @Override
    public void rollback() throws SQLException {
        mConnection.rollback();
    }

    @Override
    public void rollback(Savepoint value) throws SQLException {
        mConnection.rollback(value);
    }

    @Override
    public void setAutoCommit(boolean value) throws SQLException {
        // The setting is stored on the wrapped connection, not here, so it stays with that
        // connection when this wrapper is dropped.
        mConnection.setAutoCommit(value);
    }

    @Override
    public void setCatalog(String value) throws SQLException {
        mConnection.setCatalog(value);
    }

    @Override
    public void setClientInfo(Properties value) throws SQLClientInfoException {
        // The two setClientInfo methods declare SQLClientInfoException, as the Connection
        // interface does, and rethrow it unchanged.
        mConnection.setClientInfo(value);
    }

    @Override
    public void setClientInfo(String value, String value2) throws SQLClientInfoException {
        mConnection.setClientInfo(value, value2);
    }

    @Override
    public void setHoldability(int value) throws SQLException {
        mConnection.setHoldability(value);
    }

    @Override
    public void setNetworkTimeout(Executor value, int value2) throws SQLException {
        // The timeout is in milliseconds; the executor is handed to the wrapped connection as
        // given.
        mConnection.setNetworkTimeout(value, value2);
    }

    @Override
    public void setReadOnly(boolean value) throws SQLException {
        mConnection.setReadOnly(value);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Savepoints returned belong to the wrapped connection and go back to it unchanged through
        // releaseSavepoint and rollback(Savepoint).
        return mConnection.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String value) throws SQLException {
        return mConnection.setSavepoint(value);
    }

    @Override
    public void setSchema(String value) throws SQLException {
        mConnection.setSchema(value);
    }

    @Override
    public void setTransactionIsolation(int value) throws SQLException {
        // The level is one of the Connection TRANSACTION_ constants and is passed on without
        // checking here.
        mConnection.setTransactionIsolation(value);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> value) throws SQLException {
        mConnection.setTypeMap(value);
    }

    @Override
    public <T> T unwrap(Class<T> value) throws SQLException {
        return mConnection.unwrap(value);
    }
}
