package com.jalvinex.sf.server.common.querygenerator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Collects the text of one SQL statement and the values bound to its parameters, in order. Every
 * value taken from the caller becomes a parameter; only names of the schema and the generator's
 * own keywords go into the text.
 */
public class SqlBuilder {

    private final StringBuilder mSql = new StringBuilder();

    private final List<Object> mParameters = new ArrayList<Object>();

    private final int mDatabase;

    /** Bind variable values of the queries being written, innermost first. */
    private final Deque<Map<String, Object>> mBindValues = new ArrayDeque<Map<String, Object>>();

    /**
     * @param database the database type, {@link AbstractQuery#POSTGRESQL} or {@link AbstractQuery#ORACLE}
     */
    public SqlBuilder(int database) {
        mDatabase = database;
    }

    /** @return the database type the statement is written for */
    public int getDatabase() {
        return mDatabase;
    }

    /**
     * @param text SQL text written by the generator
     * @return this builder
     */
    public SqlBuilder append(String text) {
        mSql.append(text);
        return this;
    }

    /**
     * Writes a parameter and binds a value to it.
     *
     * @param value the value, a bind variable whose value is looked up, or null
     * @param type the value type of the column the value is compared with, or null
     * @return this builder
     */
    public SqlBuilder appendParameter(Object value, String type) {
        if (value instanceof BindVariable) {
            value = getBindValue((BindVariable) value);
        }
        mSql.append('?');
        mParameters.add(QueryValues.toParameter(value, type, mDatabase));
        return this;
    }

    /**
     * @param variable a bind variable
     * @return its value: the value set on the query being written, else the variable's own value
     */
    public Object getBindValue(BindVariable variable) {
        for (Map<String, Object> values : mBindValues) {
            if (values.containsKey(variable.getName())) {
                return values.get(variable.getName());
            }
        }
        return variable.getValue();
    }

    /**
     * Makes the bind variable values of a query visible while it is written.
     *
     * @param values the values by bind variable name
     */
    public void pushBindValues(Map<String, Object> values) {
        mBindValues.push(values);
    }

    /**
     * Ends the scope opened by {@link #pushBindValues(Map)}.
     */
    public void popBindValues() {
        mBindValues.pop();
    }

    /** @return the SQL text written so far */
    public String getSql() {
        return mSql.toString();
    }

    /** @return the values bound so far, in parameter order */
    public List<Object> getParameters() {
        return Collections.unmodifiableList(mParameters);
    }

    /** @return the number of characters written so far */
    public int length() {
        return mSql.length();
    }
}
