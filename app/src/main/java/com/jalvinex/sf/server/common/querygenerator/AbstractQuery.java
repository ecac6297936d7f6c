package com.jalvinex.sf.server.common.querygenerator;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.DataSource;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.GenericDataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.types.SfKey;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What queries and unions of queries share: the database they run on, bind variable values,
 * distinct rows, limits, and running the statement into a data list, a list of values or a list of
 * rows of values.
 * <p>
 * Rows of a typed data list, e.g. an ArtifactList, are instances of the row class of the same name
 * ending in "Row" instead of "List" (ArtifactRow), filled through the setters named after the
 * aliases of the selected elements. Rows of a generic data list hold the selected values in select
 * order. Post processors then work on each row; only the rows they keep are added.
 */
public abstract class AbstractQuery {

    /** Database type of PostgreSQL. */
    public static final int POSTGRESQL = 1;

    /** Database type of Oracle. */
    public static final int ORACLE = 2;

    private static final Logger smLogger = Logger.getLogger(AbstractQuery.class);

    private static volatile int smDatabase;

    /** Setters of row classes, by class and alias; a missing setter is kept as a marker. */
    private static final Map<Class<?>, Map<String, Object>> smSetters = new ConcurrentHashMap<Class<?>, Map<String, Object>>();

    private static final Object NO_SETTER = new Object();

    private final Map<String, Object> mBindValues = new HashMap<String, Object>();

    private final List<PostProcessor> mPostProcessors = new ArrayList<PostProcessor>();

    private SelectProcessor mSelectProcessor;

    private boolean mDistinct;

    private int mLimit;

    private int mOffset;

    /**
     * @return the database type of the main database, {@link #POSTGRESQL} or {@link #ORACLE}
     */
    public static int getDatabase() {
        if (smDatabase == 0) {
            smDatabase = toDatabase(DataSource.getDatabaseType());
        }
        return smDatabase;
    }

    /**
     * Sets the database type from the product name of a connection to the main database.
     *
     * @param connection a connection to the main database
     * @throws SQLException if the product name cannot be read
     */
    public static void setDatabase(Connection connection) throws SQLException {
        smDatabase = toDatabase(connection.getMetaData().getDatabaseProductName());
    }

    private static int toDatabase(String productName) {
        if ("PostgreSQL".equals(productName)) {
            return POSTGRESQL;
        }
        if ("Oracle".equals(productName)) {
            return ORACLE;
        }
        throw new SfSystemException("Unsupported database " + productName);
    }

    /**
     * @param distinct whether duplicate rows are left out
     */
    public void setDistinct(boolean distinct) {
        mDistinct = distinct;
    }

    /** @return whether duplicate rows are left out */
    public boolean isDistinct() {
        return mDistinct;
    }

    /**
     * @param limit the most rows returned; less than 1 for no limit
     */
    public void setLimit(int limit) {
        mLimit = limit;
    }

    /** @return the most rows returned; less than 1 for no limit */
    public int getLimit() {
        return mLimit;
    }

    /**
     * @param offset the number of rows skipped before the first one returned
     */
    public void setOffset(int offset) {
        mOffset = offset;
    }

    /** @return the number of rows skipped before the first one returned */
    public int getOffset() {
        return mOffset;
    }

    /**
     * @param name the name of a bind variable
     * @param value its value
     */
    public void setBindVariableValue(String name, Object value) {
        mBindValues.put(name, value);
    }

    /**
     * @param values bind variable values by name
     */
    public void setBindVariableValues(Map values) {
        mBindValues.putAll(values);
    }

    /** @return the bind variable values set on this query, by name */
    protected Map<String, Object> getBindValues() {
        return mBindValues;
    }

    /**
     * Adds a post processor; the post processors added run in order on each row.
     *
     * @param processor the post processor
     */
    public void addPostProcessor(PostProcessor processor) {
        mPostProcessors.add(processor);
    }

    /**
     * Appends a post processor to the chain of the first one, or adds it if there is none.
     *
     * @param processor the post processor
     */
    public void addOrAppendPostProcessor(PostProcessor processor) {
        if (mPostProcessors.isEmpty()) {
            mPostProcessors.add(processor);
        } else {
            mPostProcessors.get(0).append(processor);
        }
    }

    /**
     * Removes all post processors.
     */
    public void clearPostProcessor() {
        mPostProcessors.clear();
    }

    /**
     * @param processor what selectSingle collects from each row instead of its first value
     */
    public void addSelectProcessor(SelectProcessor processor) {
        mSelectProcessor = processor;
    }

    /**
     * Writes the statement. The bind variable values set on this query are looked up before those
     * of enclosing statements and those passed at execution.
     *
     * @param builder the statement being written
     */
    public abstract void appendSelect(SqlBuilder builder);

    /**
     * @return the elements whose values each row of the result holds, in order
     */
    protected abstract List<FieldElement> getResultElements();

    /**
     * Adds the values the statement binds.
     *
     * @param values the values found so far
     */
    public abstract void collectBindVariables(Collection<Object> values);

    /**
     * @return the SQL text of the statement, for logging
     */
    public String getQuery() {
        return buildStatement(getDatabase(), null).getSql();
    }

    /**
     * Writes the statement for a database with the given bind variable values.
     *
     * @param database the database type
     * @param bindValues values by bind variable name for the variables the query sets no value for,
     *            or null
     * @return the statement
     */
    SqlBuilder buildStatement(int database, Map bindValues) {
        SqlBuilder builder = new SqlBuilder(database);
        builder.pushBindValues(bindValues != null ? bindValues : new HashMap<String, Object>());
        appendSelect(builder);
        builder.popBindValues();
        return builder;
    }

    /**
     * @return the rows as a generic data list
     */
    public DataList execute() {
        return execute(new GenericDataList(), null);
    }

    /**
     * @param bindValues values by bind variable name, or null
     * @return the rows as a generic data list
     */
    public DataList execute(Map bindValues) {
        return execute(new GenericDataList(), bindValues);
    }

    /**
     * @param list the list to fill
     * @return the list, filled
     */
    public DataList execute(DataList list) {
        return execute(list, null);
    }

    /**
     * Runs the query and adds the rows the post processors keep to the list. The list's column
     * names become the aliases of the selected elements. When the query has a limit and more rows
     * match, the list is marked as truncated.
     *
     * @param list the list to fill
     * @param bindValues values by bind variable name, or null
     * @return the list, filled
     */
    public DataList execute(DataList list, Map bindValues) {
        String[] columnNames = getColumnNames();
        int limit = mLimit;
        List<Object[]> rows;
        if (limit > 0) {
            // one row more than the limit tells whether rows were left out
            mLimit = limit + 1;
            try {
                rows = run(bindValues);
            } finally {
                mLimit = limit;
            }
            if (rows.size() > limit) {
                rows = rows.subList(0, limit);
                list.setIsTruncated(true);
            }
        } else {
            rows = run(bindValues);
        }
        list.setColumnNames(columnNames);
        Class<?> rowClass = getRowClass(list.getClass());
        for (Object[] values : rows) {
            DataRow row = createRow(rowClass, columnNames, values);
            if (processRow(row)) {
                list.add(row);
            }
        }
        return list;
    }

    /**
     * @return the aliases of the selected elements, in their order
     */
    private String[] getColumnNames() {
        List<FieldElement> elements = getResultElements();
        String[] columnNames = new String[elements.size()];
        for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = elements.get(i).getAlias();
        }
        return columnNames;
    }

    /**
     * @param list the list to fill
     * @param startRow the index of the first row wanted, counting from 0
     * @param endRow the index of the last row wanted; negative for all rows from startRow on
     * @return the list, filled with the wanted rows the post processors keep
     */
    public DataList execute(DataList list, int startRow, int endRow) {
        return execute(list, null, startRow, endRow);
    }

    /**
     * Runs the query for a window of its rows, within the limit and offset set on it.
     *
     * @param list the list to fill
     * @param bindValues values by bind variable name, or null
     * @param startRow the index of the first row wanted, counting from 0
     * @param endRow the index of the last row wanted; negative for all rows from startRow on
     * @return the list, filled with the wanted rows the post processors keep
     */
    public DataList execute(DataList list, Map bindValues, int startRow, int endRow) {
        int limit = mLimit;
        int offset = mOffset;
        int start = Math.max(startRow, 0);
        int windowLimit = endRow < 0 ? 0 : Math.max(endRow - start + 1, 1);
        if (limit > 0) {
            if (start >= limit) {
                // no row lies within the limit; the list still gets its column names
                list.setColumnNames(getColumnNames());
                return list;
            }
            int remaining = limit - start;
            windowLimit = windowLimit < 1 ? remaining : Math.min(windowLimit, remaining);
        }
        mOffset = offset + start;
        mLimit = windowLimit;
        try {
            return execute(list, bindValues);
        } finally {
            mLimit = limit;
            mOffset = offset;
        }
    }

    /**
     * @param bindValues values by bind variable name, or null
     * @return the first selected value of each row
     */
    public List selectSingle(Map bindValues) {
        return (List) selectSingle(new ArrayList<Object>(), bindValues);
    }

    /**
     * Adds the first selected value of each row to a collection, or what the select processor
     * makes of the row.
     *
     * @param container the collection to fill
     * @param bindValues values by bind variable name, or null
     * @return the collection, filled
     */
    public Collection selectSingle(Collection container, Map bindValues) {
        if (mSelectProcessor != null && !mSelectProcessor.isValidSelectList(getResultElements())) {
            throw new QueryException("The select list does not suit the select processor");
        }
        for (Object[] values : run(bindValues)) {
            if (mSelectProcessor != null) {
                mSelectProcessor.processRowData(container, values);
            } else {
                container.add(values[0]);
            }
        }
        return container;
    }

    /**
     * @param bindValues values by bind variable name, or null
     * @return the selected values of each row, as an Object[] per row
     */
    public List selectMultiple(Map bindValues) {
        return run(bindValues);
    }

    private boolean processRow(DataRow row) {
        for (PostProcessor processor : mPostProcessors) {
            if (!processor.processRow(row)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the statement on the main database.
     *
     * @param bindValues values by bind variable name, or null
     * @return the selected values of each row
     */
    protected List<Object[]> run(Map bindValues) {
        SqlBuilder statement = buildStatement(getDatabase(), bindValues);
        List<FieldElement> elements = getResultElements();
        List<Object[]> rows = new ArrayList<Object[]>();
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Executing query: " + statement.getSql());
        }
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean prepared = false;
        try {
            connection = DataSource.getDataSource().getConnection();
            beforeRun(connection);
            prepared = true;
            preparedStatement = connection.prepareStatement(statement.getSql());
            bind(preparedStatement, statement.getParameters());
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                Object[] values = new Object[elements.size()];
                for (int i = 0; i < values.length; i++) {
                    FieldElement element = elements.get(i);
                    values[i] = QueryValues.read(resultSet, i + 1, element.getValueType(), element.getSqlType());
                }
                rows.add(values);
            }
        } catch (SQLException e) {
            throw new QuerySearchExecutionException("Query failed: " + statement.getSql(), e);
        } finally {
            if (prepared) {
                try {
                    afterRun(connection);
                } catch (SQLException e) {
                    smLogger.error("Unable to restore the connection settings", e);
                }
            }
            close(resultSet, preparedStatement, connection);
        }
        return rows;
    }

    /**
     * Prepares the connection before the statement runs.
     *
     * @param connection the connection the statement runs on
     * @throws SQLException if the connection cannot be prepared
     */
    protected void beforeRun(Connection connection) throws SQLException {
    }

    /**
     * Restores what {@link #beforeRun(Connection)} changed.
     *
     * @param connection the connection the statement ran on
     * @throws SQLException if the connection cannot be restored
     */
    protected void afterRun(Connection connection) throws SQLException {
    }

    /**
     * Runs a statement that changes the connection's settings.
     */
    protected static void runSetting(Connection connection, String sql) throws SQLException {
        Statement statement = connection.createStatement();
        try {
            statement.execute(sql);
        } finally {
            statement.close();
        }
    }

    private static void bind(PreparedStatement statement, List<Object> parameters) throws SQLException {
        for (int i = 0; i < parameters.size(); i++) {
            Object parameter = parameters.get(i);
            if (parameter instanceof QueryValues.NullParameter) {
                statement.setNull(i + 1, ((QueryValues.NullParameter) parameter).getSqlType());
            } else if (parameter instanceof Timestamp) {
                statement.setTimestamp(i + 1, (Timestamp) parameter);
            } else if (parameter instanceof String) {
                statement.setString(i + 1, (String) parameter);
            } else {
                statement.setObject(i + 1, parameter);
            }
        }
    }

    private static void close(ResultSet resultSet, Statement statement, Connection connection) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            smLogger.error("Unable to close the statement", e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    smLogger.error("Unable to close the connection", e);
                }
            }
        }
    }

    /**
     * @return the row class of a data list class: the class of the same package named like the
     *         list with "Row" instead of "List", looked up through the list's superclasses; the
     *         generic row class if there is none
     */
    private static Class<?> getRowClass(Class<?> listClass) {
        for (Class<?> c = listClass; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c == GenericDataList.class || c == DataList.class) {
                break;
            }
            String name = c.getName();
            if (name.endsWith("List")) {
                try {
                    Class<?> rowClass = Class.forName(name.substring(0, name.length() - 4) + "Row", true,
                        c.getClassLoader());
                    if (DataRow.class.isAssignableFrom(rowClass)) {
                        return rowClass;
                    }
                } catch (ClassNotFoundException e) {
                    // look at the superclass
                }
            }
        }
        return GenericDataRow.class;
    }

    private static DataRow createRow(Class<?> rowClass, String[] columnNames, Object[] values) {
        if (rowClass == GenericDataRow.class) {
            GenericDataRow row = new GenericDataRow();
            for (Object value : values) {
                row.add(value);
            }
            return row;
        }
        try {
            DataRow row = (DataRow) rowClass.getDeclaredConstructor().newInstance();
            for (int i = 0; i < columnNames.length; i++) {
                Method setter = getSetter(rowClass, columnNames[i]);
                if (setter != null) {
                    setter.invoke(row, convert(values[i], setter.getParameterTypes()[0]));
                }
            }
            return row;
        } catch (ReflectiveOperationException e) {
            throw new SfSystemException("Unable to fill a row of class " + rowClass.getName(), e);
        }
    }

    private static Method getSetter(Class<?> rowClass, String alias) {
        Map<String, Object> setters = smSetters.get(rowClass);
        if (setters == null) {
            setters = new ConcurrentHashMap<String, Object>();
            smSetters.put(rowClass, setters);
        }
        Object setter = setters.get(alias);
        if (setter == null) {
            String name = "set" + Character.toUpperCase(alias.charAt(0)) + alias.substring(1);
            setter = NO_SETTER;
            for (Method method : rowClass.getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
                    setter = method;
                    break;
                }
            }
            setters.put(alias, setter);
        }
        return setter == NO_SETTER ? null : (Method) setter;
    }

    /**
     * Converts a value read from the database to the type of a setter's parameter.
     */
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            if (type == boolean.class) {
                return Boolean.FALSE;
            }
            if (type.isPrimitive()) {
                return convert(Integer.valueOf(0), type);
            }
            return null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value instanceof SfKey
                ? ((SfKey) value).getGuid() : value.toString();
        }
        if (type == int.class || type == Integer.class) {
            return QueryValues.fromValue(value, QueryValues.INTEGER);
        }
        if (type == long.class || type == Long.class) {
            return QueryValues.fromValue(value, QueryValues.LONG);
        }
        if (type == double.class || type == Double.class) {
            return QueryValues.fromValue(value, QueryValues.DOUBLE);
        }
        if (type == boolean.class || type == Boolean.class) {
            return QueryValues.fromValue(value, QueryValues.BOOLEAN);
        }
        if (type == Date.class && value instanceof Date) {
            return value;
        }
        String simpleName = type.getSimpleName();
        if (QueryValues.isKeyType(simpleName)) {
            String guid = value instanceof SfKey
                ? ((SfKey) value).getGuid() : value.toString();
            return QueryValues.newKey(simpleName, guid);
        }
        return value;
    }
}
