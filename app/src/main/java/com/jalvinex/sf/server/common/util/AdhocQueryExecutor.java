/*
 * Runs one SQL query on a single worker thread so the caller can stop waiting after a time limit.
 * The worker creates a forward-only, read-only statement and publishes it through statementHolder,
 * which lets the timeout path cancel and close the statement still running. Any failure other than
 * a timeout reaches the caller as an SQLException carrying only the message, and the executor is
 * shut down in every case.
 */
package com.jalvinex.sf.server.common.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

@SuppressFBWarnings( { "ODR_OPEN_DATABASE_RESOURCE" })
public class AdhocQueryExecutor {

	public static ResultSet executeQuery(final Connection connection,
			final String sqlQuery, final int maxQueryTimeOut, final int resultsLimit)
			throws Exception, TimeoutException {
		ExecutorService queryExecutor = Executors.newSingleThreadExecutor();
		final AtomicReference<java.sql.Statement> statementHolder = new AtomicReference<java.sql.Statement>();
		Callable<ResultSet> queryExecutableValue = new Callable<ResultSet>() {

			@SuppressFBWarnings("OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE")
			public ResultSet call() throws Exception {
				java.sql.Statement statement = connection.createStatement(
						java.sql.ResultSet.TYPE_FORWARD_ONLY,
						java.sql.ResultSet.CONCUR_READ_ONLY);
				statementHolder.set(statement);
				// A positive resultsLimit only sets the JDBC fetch size hint; zero or negative
				// leaves the driver's default.
				if ( resultsLimit > 0 ) {
					statement.setFetchSize(resultsLimit);
					
				}

				return statement.executeQuery(sqlQuery);
			}
		};
		Future<ResultSet> queryResult = queryExecutor
				.submit(queryExecutableValue);
		try {
			// maxQueryTimeOut is in milliseconds; zero or negative waits until the query finishes.
			if ( maxQueryTimeOut > 0 ) {
				return queryResult.get(maxQueryTimeOut, TimeUnit.MILLISECONDS);
			} else {
				return queryResult.get();
			}
		} catch (TimeoutException exception) {
			queryResult.cancel(true);
			java.sql.Statement runningStatement = statementHolder.get();
			if ( runningStatement != null ) {
				try {
					runningStatement.cancel();
					runningStatement.close();
				} catch (SQLException ignored) {
				}
			}
			throw new TimeoutException("Query Takes long time to execute");
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		} finally {
			queryExecutor.shutdown();
		}
	}
}
