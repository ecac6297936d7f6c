package com.jalvinex.sf.server.common.util;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.common.DataSource;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ObjectTypeFields;
import com.jalvinex.sf.server.types.ObjectType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Generates the ids of objects: the prefix of the object type followed by a number, e.g.
 * "artf1001". The numbers of each type are counted in the table object_id_counter, whose row for a
 * type holds the next number to hand out (next_id); a type without a row starts at
 * {@link #FIRST_ID}. Numbers are handed out in blocks of one or more; the counter is made or
 * counted on in the statement that reads it, so the row stays locked until the transaction of the caller ends and no
 * number is handed out twice, in this server or another one using the same database. That row lock
 * is the only one: a lock in this server besides it would be held by a thread waiting for the row
 * while the transaction holding the row waits for it.
 */
public final class IdGenerator {

    /** The number of the first object of a type. */
    public static final int FIRST_ID = 1001;

    /**
     * Counts a block on: a type's first block makes its row (next_id of FIRST_ID + count), every later one adds its
     * count; in one statement, so two callers taking the first id of a type at once both get ids.
     */
    private static final String SQL_ALLOCATE =
            "INSERT INTO object_id_counter (object_type_name, next_id) VALUES (?, ?) ON CONFLICT (object_type_name)"
            + " DO UPDATE SET next_id = object_id_counter.next_id + ? RETURNING next_id";

    private static final String SQL_SET =
            "UPDATE object_id_counter SET next_id = ? WHERE object_type_name = ?";

    private static final String SQL_INSERT =
            "INSERT INTO object_id_counter (object_type_name, next_id) VALUES (?, ?)";

    private IdGenerator() {
    }

    /**
     * @param objectType the type of the new object
     * @return a new id: the prefix of the type followed by the next number of the type
     */
    public static String generateId(ObjectType objectType) {
        return generateId(objectType, true);
    }

    /**
     * @param objectType the type of the new object
     * @param withPrefix whether the id starts with the prefix of the type
     * @return a new id: the next number of the type, after the prefix of the type if asked for
     */
    public static String generateId(ObjectType objectType, boolean withPrefix) {
        String prefix = withPrefix ? getPrefix(objectType) : "";
        return prefix + allocateIds(objectType, 1);
    }

    /**
     * Hands out a block of numbers of one type.
     *
     * @param objectType the type
     * @param count how many numbers to hand out
     * @return the first number of the block; the block holds it and the count - 1 numbers after it
     */
    public static int allocateIds(ObjectType objectType, int count) {
        String typeName = getCounterName(objectType);
        Connection connection = null;
        boolean localTransaction = false;
        try {
            connection = DataSource.getDataSource().getConnection();
            localTransaction = beginLocalTransaction(connection);
            int firstId = allocate(connection, typeName, count) - count;
            if (localTransaction) {
                connection.commit();
            }
            return firstId;
        } catch (SQLException e) {
            rollback(connection, localTransaction);
            throw new SfSystemException("Cannot allocate ids of " + typeName, e);
        } finally {
            close(connection, localTransaction);
        }
    }

    /**
     * Sets the number the next id of a type gets.
     *
     * @param objectType the type
     * @param startId the number following the last number used
     */
    public static void setStartId(ObjectType objectType, int startId) {
        String typeName = getCounterName(objectType);
        Connection connection = null;
        boolean localTransaction = false;
        try {
            connection = DataSource.getDataSource().getConnection();
            localTransaction = beginLocalTransaction(connection);
            if (update(connection, SQL_SET, startId, typeName) == 0) {
                insert(connection, typeName, startId);
            }
            if (localTransaction) {
                connection.commit();
            }
        } catch (SQLException e) {
            rollback(connection, localTransaction);
            throw new SfSystemException("Cannot set the start id of " + typeName, e);
        } finally {
            close(connection, localTransaction);
        }
    }

    /**
     * The prefix of the ids of a type: the one the type carries, else the one deployed for it in
     * the object_type table.
     *
     * @param objectType the type
     * @return the prefix
     * @throws SfSystemException if the type has no prefix
     */
    public static String getPrefix(ObjectType objectType) {
        if (objectType == null) {
            throw new SfSystemException("No object type given");
        }
        if (objectType.getPrefix() != null) {
            return objectType.getPrefix();
        }
        ObjectTypeFields objectTypeFields = new ObjectTypeFields();
        Query query = new Query();
        FieldElement nameField = query.addMember(objectTypeFields.name(), "name");
        FieldElement prefixField = query.addMember(objectTypeFields.prefix(), "prefix");
        query.addWhere(new EqualityClause(nameField, EqualityClause.EQUALS, objectType.getObjectTypeName()));
        query.addSelect(prefixField);
        List prefixes = query.selectSingle(null);
        if (prefixes.isEmpty() || prefixes.get(0) == null) {
            throw new SfSystemException("Object type has no id prefix: " + objectType.getTypeString());
        }
        return (String) prefixes.get(0);
    }

    private static String getCounterName(ObjectType objectType) {
        if (objectType == null) {
            throw new SfSystemException("No object type given");
        }
        return objectType.getObjectTypeName();
    }

    /**
     * Outside a managed transaction the connection commits each statement; the counter is then
     * updated and read in a transaction of its own.
     */
    private static boolean beginLocalTransaction(Connection connection) throws SQLException {
        if (connection.getAutoCommit()) {
            connection.setAutoCommit(false);
            return true;
        }
        return false;
    }

    private static int update(Connection connection, String sql, int value, String typeName)
            throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            statement.setInt(1, value);
            statement.setString(2, typeName);
            return statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    private static int allocate(Connection connection, String typeName, int count) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(SQL_ALLOCATE);
        try {
            statement.setString(1, typeName);
            statement.setInt(2, FIRST_ID + count);
            statement.setInt(3, count);
            ResultSet resultSet = statement.executeQuery();
            try {
                resultSet.next();
                return resultSet.getInt(1);
            } finally {
                resultSet.close();
            }
        } finally {
            statement.close();
        }
    }

    private static void insert(Connection connection, String typeName, int nextId)
            throws SQLException {
        PreparedStatement statement = connection.prepareStatement(SQL_INSERT);
        try {
            statement.setString(1, typeName);
            statement.setInt(2, nextId);
            statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    private static void rollback(Connection connection, boolean localTransaction) {
        if (connection != null && localTransaction) {
            try {
                connection.rollback();
            } catch (SQLException e) {
                // the failure that led here is reported
            }
        }
    }

    private static void close(Connection connection, boolean localTransaction) {
        if (connection == null) {
            return;
        }
        try {
            if (localTransaction) {
                try {
                    connection.setAutoCommit(true);
                } catch (SQLException e) {
                    // the connection is closed below all the same
                }
            }
            connection.close();
        } catch (SQLException e) {
            throw new SfSystemException(e);
        }
    }
}
