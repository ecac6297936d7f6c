package com.jalvinex.sf.server.common.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The SQL of a method of a DAO interface (see {@link DAO}). The statement takes its values as
 * "?" parameters: {@link #param()} names the value of each "?" in order, {@link #input()} names
 * the method's arguments in order. Rows come back as Maps keyed by the upper case column names.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Query {

    /**
     * @return the SQL for every database; on PostgreSQL {@link #postgresSql()} is used when this is
     *         empty, on Oracle {@link #oracleSql()} replaces it when given
     */
    String sql() default "";

    /**
     * @return the SQL for PostgreSQL, used when {@link #sql()} is empty
     */
    String postgresSql() default "";

    /**
     * @return the SQL for Oracle, used instead of {@link #sql()} when given
     */
    String oracleSql() default "";

    /**
     * @return the names of the values of the "?" parameters in order, separated by ","; a name may
     *         repeat
     */
    String param() default "";

    /**
     * @return the names of the method's arguments in order, separated by ","
     */
    String input() default "";

    /**
     * @return the names of the arguments whose values fill the {0}, {1}... of the SQL text, in
     *         order, separated by ","; empty when the SQL has none
     */
    String format() default "";
}
