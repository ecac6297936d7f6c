/*
 * String pieces that adhoc query code joins into PostgreSQL statements. They include wrappers that
 * limit or count a subquery, a table listing query filtered by owner, and a column description
 * query filtered by table name.
 */
package com.jalvinex.sf.client.apps.sfmain;

public class AdhocQueryConstants {
  /**
   * In Java source "\\d" is the two characters backslash and d, the command that lists tables.
   */
  public static final String SHOW_TABLES_CMD = "\\d";
  /**
   * Joined as PSQL_SELECT_SUBQUERY + query + PSQL_LIMIT_END + n, these wrap any query as a
   * subquery and cap it at n rows.
   */
  public static final String PSQL_SELECT_SUBQUERY = "SELECT * FROM (";
  public static final String PSQL_LIMIT_END = " ) AS __queryResults__ limit ";
  public static final String SELECT_STRING = "select";
  public static final String POSTGRES_LIMIT = " limit ";
  public static final String NULL_STRING = null;
  public static final String BLOB_MESSAGE = "@BLOB@";
  public static final String SHOW_TAB_QUERY = "select * from pg_tables where tableowner='";
  /**
   * COUNT_QUERY + query + COUNT_QUERY_END wraps a query to return its row count.
   */
  public static final String COUNT_QUERY = "select count(*) from (";
  public static final String COUNT_QUERY_END = " ) AS __resultCount__";
  /**
   * The table name goes between this string and TABLE_DESCRIPTION_QUERY_CONTD, which closes the
   * quote. Columns come out in attnum order, with system columns left out.
   */
  public static final String TABLE_DESCRIPTION_QUERY = "SELECT a.attname AS Column,"
      + "t.typname AS Type, case when a.attnotnull = 't' THEN 'not null' when "
      + "a.attnotnull = 'f' THEN '' end as Modifier FROM pg_class c,pg_attribute a, "
      + "pg_type t WHERE c.relname ='";

  public static final String TABLE_DESCRIPTION_QUERY_CONTD = "' AND a.attnum > 0 "
      + "AND a.attrelid = c.oid AND a.atttypid = t.oid ORDER BY a.attnum";
  public static final String USER_SESSION_TABLE = "user_session";

}
