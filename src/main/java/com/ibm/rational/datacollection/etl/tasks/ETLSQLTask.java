/*
 * Evaluates the SQL map group's parameters once, then runs each PureSQL statement, with the
 * parameter values filled in, on one warehouse connection. The update counts are summed into the
 * status's updated rows and the data log. Any exception marks the status Failed. The finally block
 * closes the connection, stamps the end time, records the run and flushes the loggers, whatever
 * the outcome.
 */
package com.ibm.rational.datacollection.etl.tasks;

import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.utils.ETLExecutionUtil;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.etl.utils.LoggerUtil;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.PureSQL;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the PureSQL statements of a SQL map group in the warehouse, in order, after setting the
 * values of its parameters into them. The rows they change count as updated rows of the map
 * group's status; the first failing statement fails the task.
 */
public class ETLSQLTask extends ETLBaseTask {

	/**
	 * @param status the status of the run, a child of the map group's status
	 */
	public ETLSQLTask(SQLMapGroup mg, DBType type, String jdbcStr, boolean enableSecurity,
			ConcurrentMap<String, AtomicInteger> indexMap, TaskStatus status) {
		// The two nulls fill the base resource group and resource group slots, which a SQL map
		// group does not have.
		super(mg, null, null, type, jdbcStr, enableSecurity, indexMap, status);
	}

	@Override
	public Void call() throws Exception {
		Connection con = null;
		try {
			initialize();
			SQLMapGroup sqlMG = (SQLMapGroup) mg;
			long transStart = System.nanoTime();
			// With no resource group, getsourceid gives the star source id and ?name reads the
			// parameter of that name.
			ETLExecutionUtil.initializeParams(sqlMG.getDCSParameters(), null, logger);
			logger.info(ETLMessages.getServerString("ETL_INFO_SQLTASK_SET_PARAMETERS", mg.getName(), //$NON-NLS-1$
					sqlMG.getDCSParameters()));
			// Only parameter evaluation is timed here; the data log reports it as the transform
			// time.
			long transTime = System.nanoTime() - transStart;
			con = ConnectionPool.createConnection(type, jdbcStr, enableSecurity, logger);
			long sqlStart = System.nanoTime();
			int updateRows = 0;
			for (PureSQL pureSQL : sqlMG.getPureSQLs()) {
				// Cancellation is checked only between statements; rows counted so far are still
				// added below.
				if (isCancelled()) {
					break;
				}
				String statement = ETLExecutionUtil.setParamsValuesForStatement(sqlMG.getDCSParameters(),
						pureSQL.getStatement());
				logger.debug("Execute the SQL statement " + pureSQL.getName() + ": " + statement); //$NON-NLS-1$ //$NON-NLS-2$
				Statement stmt = con.createStatement();
				try {
					stmt.execute(statement);
					// getUpdateCount is -1 for a query or when there is no count, so an UPDATE of
					// 5 rows followed by a SELECT adds 5 + 0.
					updateRows += Math.max(stmt.getUpdateCount(), 0);
				} catch (SQLException e) {
					// This leaves the loop, so later statements don't run and the rows of earlier
					// ones never reach the status.
					throw new ETLException("ETL_ERROR_SQLTASK_SQLEXECUTION_FAILED", e, pureSQL.getName(), statement); //$NON-NLS-1$
				} finally {
					stmt.close();
				}
			}
			status.getUpdatedRows().addAndGet(updateRows);
			LoggerUtil.logDataForETLData(logger_data, Thread.currentThread().getName(), updateRows,
					System.nanoTime() - sqlStart, transTime);
			// A cancelled run keeps whatever status type it already has.
			if (!isCancelled()) {
				status.setStatusType(TaskStatusType.Success);
			}
		} catch (Exception e) {
			status.setStatusType(TaskStatusType.Failed);
			if (logger != null) {
				logger.error(ETLMessages.getServerString("ETL_ERROR_SQLTASK_FAILED", mg.getName()), e); //$NON-NLS-1$
			}
		} finally {
			if (con != null) {
				ConnectionPool.closeConection(con);
			}
			status.setEndTime(System.currentTimeMillis());
			if (logger != null) {
				JDBCUtil.updateETLInfo(type, jdbcStr, mg, status, null, false);
				logger.info(ETLMessages.getServerString("ETL_INFO_TASK_END", mg.getName())); //$NON-NLS-1$
			}
			LoggerUtil.flushAndRemoveETLLoggers();
		}
		return null;
	}
}
