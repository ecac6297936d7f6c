/*
 * Acts as the invocation handler behind DAO proxies, turning each call on an interface method into
 * one SQL query described by the method's Query annotation. executeQuery picks the SQL text for
 * the database type recorded once at class load, maps the call's arguments to the annotation's
 * input names and may fill MessageFormat placeholders. runQuery then binds the param names as JDBC
 * parameters, and populateResult turns each row into a HashMap keyed by upper-case column name.
 */
package com.jalvinex.sf.server.common.dao;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.sql.WrappedConnection;
import com.jalvinex.sf.common.util.DbConnection;
import com.jalvinex.sf.server.common.querygenerator.AbstractQuery;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "cast"})
class DAOHandler implements InvocationHandler  {
    
    private static Logger smLogger = Logger.getLogger(DAOHandler.class);
    
    Class mQueries = null; 

    // Runs once at class load and opens a connection only so AbstractQuery can record the database
    // type; a failure is just logged, and executeQuery then throws if the type is neither
    // PostgreSQL nor Oracle.
    static 
	 	{

			  try{
			    WrappedConnection conn = DbConnection.getDbConnection();
			    AbstractQuery.setDatabase(conn);
			    conn.close();
			    }catch( Exception e ){
			      smLogger.error("Unable to determine the database "+e.getMessage(),e);
			    }
		
        }
    
    DAOHandler(Class queries) {
        mQueries = queries;
    }

    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable {
       
        Object retval = null;
        retval = executeQuery(method, args);
        return retval;
    }
    
    @SuppressFBWarnings({"SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING"})
    Object executeQuery(Method method, Object[] args) throws Exception {
        String query = null;
        String param = null;
        String[] params = null;
        String input = null;
        String[] inputs = null;
        Map paramsMap = new HashMap();
        
        Annotation[] an = method.getDeclaredAnnotations();
        // The Query annotation must be the first annotation declared on the method; any other
        // first annotation fails this cast.
        Query q = (Query)an[0];

        query = q.sql();
        // sql() is the default text: on PostgreSQL postgresSql() is used only when sql() is empty,
        // while on Oracle a non-empty oracleSql() replaces sql(), so sql "A" with oracleSql "B"
        // runs B on Oracle and A on PostgreSQL.
        if( AbstractQuery.getDatabase() == AbstractQuery.POSTGRESQL )
	       {
			     if (query == null || query.length() == 0) {
			     		query = q.postgresSql();
				      
						 }
 	      }
        else if(AbstractQuery.getDatabase() == AbstractQuery.ORACLE)
        {
         	if(q.oracleSql() !=null && q.oracleSql().length() > 0)       
         	{
         		query = q.oracleSql();
	      	  }
        }
        else
        {
         	throw new RuntimeException("Could not determine the database");
        }
        	  
        param = q.param();
        // Names are split on commas with no trimming, so "id,name" gives two names and "id, name"
        // gives " name"; an empty string means none.
        params = param.length() > 0 ? param.split(",") : new String[0];

        input  = q.input();
        inputs = input.length() > 0 ? input.split(",") : new String[0];
       
        try{        
          makeQueryParameterMap(paramsMap,args,inputs);
          
          String messageFormatIfAny = q.format();
          
          if( messageFormatIfAny.length() > 0 ) {    
             
            query = formatQuery(query, messageFormatIfAny, paramsMap);            
          }
        }catch(RuntimeException e){
        	smLogger.error("Error in constructing query parameters for query : "+method.getName(),e);
        	throw e;
        }
        Class returnTypeRowClassIfAny = getReturnTypeRowClass(method);
        
        return runQuery(query, params, paramsMap, returnTypeRowClassIfAny);
        
        
    }

    // Each name in the format list is looked up in paramsMap and becomes the next MessageFormat
    // argument, so with format "table,id" the value for table fills {0} and id fills {1} in the
    // query text before it is prepared.
    private String formatQuery(String query, String messageFormatIfAny, Map paramsMap) {
      String returnSql = null;
      String[] keys = messageFormatIfAny.split(",");
      Object[] values = new Object[keys.length];
      int i = 0;
      for( String key: keys ) {
        
        Object value = paramsMap.get(key);
        // a number goes in as its digits, without the locale's grouping
        values[i++] = value instanceof Number ? value.toString() : value;
        
      }
      
      // quotes are doubled, so the SQL's string literals keep them
      returnSql = MessageFormat.format(query.replace("'", "''"), values);
      
      return returnSql;
    }

    private List runQuery(String query, String[] params, Map paramsMap, Class returnTypeRowClassIfAny) throws Exception {
        WrappedConnection conn = DbConnection.getDbConnection();
        PreparedStatement statement = null;
        ResultSet rs = null ;
        List retval = new ArrayList();
        try{
            statement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
            smLogger.debug("Executing Query : "+query);
            if(params != null){
              
              // JDBC parameters are numbered from 1, so param i binds to index i+1; a name listed
              // twice binds the same value twice, and a name with no mapped value is bound as a
              // null string.
              for(int i = 0, paramIndex=1; i<params.length; i++, paramIndex++){
                //Bind parameters
                  String paramName= params[i];
                  Object param = paramsMap.get(paramName);
                  smLogger.debug("param name : "+paramName+", value : "+param);
                  if(param instanceof Integer){
                      statement.setInt(paramIndex,((Integer)param).intValue());
                  }else if(param instanceof Boolean){
                    statement.setInt(paramIndex, ((Boolean)param).booleanValue()?1:0);
                  } else if( param instanceof Date ) {
                    statement.setTimestamp(paramIndex, new Timestamp(((Date)param).getTime()));
                  } else if( param instanceof Long ) {
                    statement.setLong(paramIndex, ((Long)param).longValue());
                  } else {
                      statement.setString(paramIndex, param == null ? null : param.toString());
                  }

              }
            }
            rs = statement.executeQuery();
            populateResult(rs, retval, returnTypeRowClassIfAny);
        }finally{
            //Release JDBC/Connection resources
            try{
            	// Each close sits in its own try, so a failure closing the result set or statement
            	// is logged and the connection is still closed.
            	if(rs != null){
            		rs.close();
            	}
            }catch (SQLException e){
                smLogger.error("ResultSet close error", e);
            }
            try{
            	if(statement != null){
            		statement.close();
            	}
            }catch (SQLException e){
                smLogger.error("PreparedStatment close error", e);
            }
            conn.close();
        }
        return retval;
    }

    // Column names are read once from the metadata, then each row becomes a HashMap keyed by the
    // upper-cased names; a timestamp column "created" yields CREATED with the value and
    // CREATED_string with its toString text.
    private void populateResult(ResultSet rs, List retval, Class returnTypeRowClassIfAny) throws Exception {
        
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        String[] columns = new String[columnCount];
        for(int i=1; i<=columnCount;i++) {

            columns[i-1] = rsmd.getColumnName(i);
        }
        
        while(rs.next()){
	        {   
	            Map row = new HashMap();
	            for(int i=0; i<columnCount;i++) {
	                Object data = rs.getObject(columns[i]);
		        row.put(columns[i].toUpperCase(), data);
		        
			// Non-string values also get a string form under the "_string" suffixed key
			if (data != null && !(data instanceof String)) {
			        row.put(columns[i].toUpperCase()+"_string", data.toString());
			}	


	            }
	            retval.add(row);
	        }
        }
    }    

    // Returns the first type argument of the generic return type, e.g. Foo for List<Foo>, or
    // HashMap when the return type is raw; the argument must be a plain class for the cast to
    // hold.
    private Class getReturnTypeRowClass(Method method) {
        
        Type type = method.getGenericReturnType();
        ParameterizedType ptype = null;
        if( type instanceof ParameterizedType ) {
          ptype = (ParameterizedType)type;
        }
        Class returnTypeRowClassIfAny = HashMap.class;
         
        if( ptype != null && ptype.getActualTypeArguments().length > 0 ) {

            returnTypeRowClassIfAny = (Class)ptype.getActualTypeArguments()[0];
        }
        
        return returnTypeRowClassIfAny;
    }

    // A null args array, as for a method with no parameters, counts as empty; the argument count
    // must equal the number of input names, and the i-th argument is stored under the i-th name.
    private void makeQueryParameterMap(Map paramsMap, Object[] args, String[] inputs) {
        
        int i = 0;

        if( args == null ) {
          args = new Object[0];
        }

        if( args.length != inputs.length ) {
          throw new RuntimeException("Arguments mismatch between method signature and query annotation");
        }
        
        for(String input: inputs){
            paramsMap.put(input, args[i]);
            paramsMap.get(input);
            i++;
        }
    }
}
