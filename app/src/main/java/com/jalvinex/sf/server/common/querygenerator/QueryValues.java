package com.jalvinex.sf.server.common.querygenerator;

import com.galroto.ctf.applicationregistry.ApplicationRegistry;
import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.types.SfKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Converts values between the value types of the schema ("String", "Integer", "Long", "Double",
 * "Boolean", "Date", "Clob" and key class names such as "UserKey") and what JDBC binds and reads.
 */
public final class QueryValues {

    /** Value type of text columns. */
    public static final String STRING = "String";

    /** Value type of integer columns and counts. */
    public static final String INTEGER = "Integer";

    /** Value type of long integer columns. */
    public static final String LONG = "Long";

    /** Value type of floating point columns. */
    public static final String DOUBLE = "Double";

    /** Value type of flag columns. */
    public static final String BOOLEAN = "Boolean";

    /** Value type of date and time columns. */
    public static final String DATE = "Date";

    /** Value type of long text columns. */
    public static final String CLOB = "Clob";

    /** Suffix of the key value types. */
    private static final String KEY_SUFFIX = "Key";

    /** Package of the key classes. */
    private static final String KEY_PACKAGE = "com.jalvinex.sf.server.types.";

    private static final Map<String, Constructor<?>> smKeyConstructors = new ConcurrentHashMap<String, Constructor<?>>();

    /**
     * A null parameter, bound with the SQL type of its value type.
     */
    public static final class NullParameter {
        private final int mSqlType;

        NullParameter(int sqlType) {
            mSqlType = sqlType;
        }

        /** @return the SQL type to bind the null with */
        public int getSqlType() {
            return mSqlType;
        }
    }

    private QueryValues() {
    }

    /**
     * @param type a value type
     * @return whether values of that type are keys
     */
    public static boolean isKeyType(String type) {
        return type != null && type.endsWith(KEY_SUFFIX);
    }

    /**
     * Converts a value to what is bound for a column of the given type.
     *
     * @param value the value; keys stand for their guid
     * @param type the value type of the column it is compared with, or null if unknown
     * @param database the database type, {@link AbstractQuery#POSTGRESQL} or {@link AbstractQuery#ORACLE}
     * @return the JDBC value to bind, or a {@link NullParameter}
     */
    public static Object toParameter(Object value, String type, int database) {
        if (value instanceof SfKey) {
            value = ((SfKey) value).getGuid();
        }
        if (value == null) {
            return new NullParameter(getSqlType(type));
        }
        if (BOOLEAN.equals(type)) {
            boolean flag = toBoolean(value);
            if (database == AbstractQuery.ORACLE) {
                return flag ? "1" : "0";
            }
            return Boolean.valueOf(flag);
        }
        if (INTEGER.equals(type) && !(value instanceof Date)) {
            return Integer.valueOf(toNumber(value).intValue());
        }
        if (LONG.equals(type) && !(value instanceof Date)) {
            return Long.valueOf(toNumber(value).longValue());
        }
        if (DOUBLE.equals(type)) {
            return Double.valueOf(toNumber(value).doubleValue());
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Boolean) {
            if (database == AbstractQuery.ORACLE) {
                return ((Boolean) value).booleanValue() ? "1" : "0";
            }
            return value;
        }
        if (value instanceof Number && (type == null || INTEGER.equals(type) || LONG.equals(type))) {
            return value;
        }
        return value.toString();
    }

    /**
     * Reads one column of the current row of a result set as a value of the given type. An SQL
     * type set on the selected element takes precedence.
     *
     * @param resultSet the result set
     * @param index the 1-based column index
     * @param type the value type
     * @param sqlType the SQL type set on the element, or {@link Types#OTHER}
     * @return the value, or null for an SQL null
     * @throws SQLException if the column cannot be read
     */
    public static Object read(ResultSet resultSet, int index, String type, int sqlType) throws SQLException {
        switch (sqlType) {
            case Types.TIMESTAMP:
            case Types.DATE:
                type = DATE;
                break;
            case Types.BIGINT:
                type = LONG;
                break;
            case Types.INTEGER:
            case Types.SMALLINT:
                type = INTEGER;
                break;
            case Types.VARCHAR:
            case Types.CHAR:
                type = STRING;
                break;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.NUMERIC:
            case Types.DECIMAL:
                type = DOUBLE;
                break;
            case Types.BOOLEAN:
            case Types.BIT:
                type = BOOLEAN;
                break;
            default:
                break;
        }
        if (DATE.equals(type)) {
            Timestamp timestamp = resultSet.getTimestamp(index);
            return timestamp == null ? null : new Date(timestamp.getTime());
        }
        // an element typed with setSqlType reads as the JDBC getter of its type: the MAX or SUM of no rows is 0
        if (sqlType == Types.BIGINT) {
            return resultSet.getLong(index);
        }
        if (sqlType == Types.INTEGER || sqlType == Types.SMALLINT) {
            return resultSet.getInt(index);
        }
        Object value = resultSet.getObject(index);
        if (value == null) {
            return null;
        }
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            value = clob.getSubString(1, (int) clob.length());
        }
        return fromValue(value, type);
    }

    /**
     * Converts a value read from the database to a value of the given type.
     *
     * @param value the value, not null
     * @param type the value type, or null to keep the value as it is
     * @return the converted value
     */
    public static Object fromValue(Object value, String type) {
        if (type == null) {
            return value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
        }
        if (STRING.equals(type) || CLOB.equals(type)) {
            return value.toString();
        }
        if (INTEGER.equals(type)) {
            return Integer.valueOf(toNumber(value).intValue());
        }
        if (LONG.equals(type)) {
            return Long.valueOf(toNumber(value).longValue());
        }
        if (DOUBLE.equals(type)) {
            return Double.valueOf(toNumber(value).doubleValue());
        }
        if (BOOLEAN.equals(type)) {
            return Boolean.valueOf(toBoolean(value));
        }
        if (DATE.equals(type)) {
            return value instanceof Date ? new Date(((Date) value).getTime()) : value;
        }
        if (isKeyType(type)) {
            return newKey(type, value.toString());
        }
        return value;
    }

    /**
     * Makes the key of a guid. For the keys of any object, item or folder (ObjectKey, ItemKey,
     * FolderKey), whose classes are abstract, the application registry makes the key of the
     * object's own type from the guid's prefix, e.g. an ArtifactKey for "artf1001".
     *
     * @param type a key value type, e.g. "UserKey"
     * @param guid the guid
     * @return a key of that class
     */
    public static Object newKey(String type, String guid) {
        try {
            Constructor<?> constructor = smKeyConstructors.get(type);
            if (constructor == null) {
                Class<?> keyClass = Class.forName(KEY_PACKAGE + type);
                if (Modifier.isAbstract(keyClass.getModifiers())) {
                    return ApplicationRegistry.getInstance().getObjectKey(guid);
                }
                constructor = keyClass.getConstructor(String.class);
                smKeyConstructors.put(type, constructor);
            }
            return constructor.newInstance(guid);
        } catch (ReflectiveOperationException e) {
            throw new SfSystemException("Cannot create key of type " + type, e);
        }
    }

    /**
     * @param type a value type
     * @return the SQL type used to bind nulls of that type
     */
    public static int getSqlType(String type) {
        if (INTEGER.equals(type)) {
            return Types.INTEGER;
        }
        if (LONG.equals(type)) {
            return Types.BIGINT;
        }
        if (DOUBLE.equals(type)) {
            return Types.DOUBLE;
        }
        if (DATE.equals(type)) {
            return Types.TIMESTAMP;
        }
        if (BOOLEAN.equals(type)) {
            return Types.BOOLEAN;
        }
        return Types.VARCHAR;
    }

    /**
     * Flags are read from booleans, numbers (non-zero is true) and the strings "1", "t", "true"
     * and "y", whatever the case.
     */
    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim().toLowerCase();
        return "1".equals(text) || "t".equals(text) || "true".equals(text) || "y".equals(text);
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
        }
        String text = value.toString().trim();
        if (text.indexOf('.') >= 0) {
            return Double.valueOf(text);
        }
        return Long.valueOf(text);
    }
}
