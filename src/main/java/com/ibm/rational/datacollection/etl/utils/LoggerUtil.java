/*
 * Gives each ETL thread, meaning a thread whose name starts with "dcc_etl", its own log4j logger
 * and its own data logger that writes CSV rows. Each is cached in an inheritable thread local. On
 * the first call on a thread, a logger named after the thread gets a new rolling file appender
 * whose settings are copied from the "dccetl" or "dccetldata" appender on the given logger or its
 * ancestors. Threads that are not ETL threads just get the given logger. flushAndRemoveETLLoggers
 * flushes the buffered appenders and clears both caches. logHeadForETLData and logDataForETLData
 * write the CSV header and rows through the data logger.
 */
package com.ibm.rational.datacollection.etl.utils;

import com.hp.hpl.jena.reasoner.IllegalParameterException;
import com.ibm.rational.datacollection.etl.logging.DCCETLRollingAppender;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.nls.ETLMsgKey;
import com.ibm.rational.datacollection.model.DCSResource;

import java.io.File;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

public class LoggerUtil {

	/**
	 * Per-thread cache of the main ETL logger. Because the thread local is inheritable, a thread
	 * started from an ETL thread begins with its parent's cached logger.
	 */
	private static InheritableThreadLocal<Logger> loggerETLLocal = new InheritableThreadLocal<Logger>();

	/**
	 * Per-thread cache of the data logger, kept in the same way as the main logger cache.
	 */
	private static InheritableThreadLocal<Logger> loggerETLDataLocal = new InheritableThreadLocal<Logger>();

	/**
	 * Provides ETL threads a dedicated logger.
	 * 
	 * @param loggerName
	 *            the name of the logger whose settings are copied.
	 * @return the category with the given name. if needed a category will be
	 *         created
	 * @throws IllegalParameterException
	 *             when logger name is null
	 */
	synchronized public static Logger getETLLogger(String loggerName) {
		if (loggerName == null) {
			throw new IllegalParameterException("logger name can not be null");
		}

		// A cached logger is returned at once. A logger is only built on the first call on a
		// thread, or on the first call after flushAndRemoveETLLoggers has cleared the cache.
		Logger result = loggerETLLocal.get();
		if (result == null) {
			Logger logger = LogManager.getLogger(loggerName);
			if (logger != null) {
				String etlThreadName = getCurrentETLThreadName();
				// Threads outside the "dcc_etl" naming get the given logger itself. It is not
				// cached, so each call repeats the lookup.
				if (etlThreadName != null) {

					// Naming the logger after the thread keeps each ETL thread's output separate.
					// Turning additivity off keeps these messages out of ancestor appenders, such
					// as the template's own appender.
					result = LogManager.getLogger(etlThreadName);
					result.setAdditivity(false);

					// Copies the template's effective level, found by walking up its ancestors.
					result.setLevel(getLevel(logger));

					RollingFileAppender appender = new DCCETLRollingAppender();

					// The template appender may sit on the given logger or on any ancestor. If
					// none is found, or it is not a DCCETLRollingAppender, the new appender keeps
					// its default settings.
					Appender originalAppender = getETLAppender(logger,
							"dccetl");

					if (originalAppender != null
							&& (originalAppender instanceof DCCETLRollingAppender)) {
						DCCETLRollingAppender origDCSETLAppender = (DCCETLRollingAppender) originalAppender;
						String fileName = origDCSETLAppender.getOrigFile();
						// Without an original file, the path falls back to "logs/" plus the thread
						// name, e.g. "logs/dcc_etl_mg1_rg1".
						if (fileName == null) {
							StringBuilder fileBuilder = new StringBuilder();
							fileBuilder.append("logs")
									.append("/").append(etlThreadName);
							fileName = fileBuilder.toString();
						}
						appender.setName("dccetl");
						appender.setFile(fileName);
						// Events are buffered rather than flushed one by one. This is why
						// flushAndRemoveETLLoggers flushes the appender before the thread's cached
						// logger is dropped.
						appender.setImmediateFlush(false);
						appender.setBufferSize(origDCSETLAppender
								.getBufferSize());

						appender.setBufferedIO(origDCSETLAppender
								.getBufferedIO());

						appender.setMaximumFileSize(origDCSETLAppender
								.getMaximumFileSize());

						appender.setMaxBackupIndex(origDCSETLAppender
								.getMaxBackupIndex());

						appender.setLayout(origDCSETLAppender.getLayout());

					}
					// Removing an existing "dccetl" appender first keeps two appenders with the
					// same name from both writing; it is closed so its file is released.
					Appender oldAppender = result.getAppender("dccetl");
					result.removeAppender("dccetl"); // remove
																							// the
																							// old
																							// exist,
																							// for
																							// some
																							// appender
																							// attributes
																							// is
																							// different.
					if (oldAppender != null) {
						oldAppender.close();
					}

					// Applies the options set above before the appender is attached and starts
					// receiving events.
					appender.activateOptions();

					result.addAppender(appender);

					// Cached so that later calls on this thread reuse this logger and appender.
					loggerETLLocal.set(result);
				} else {
					result = logger;
				}
			}
		}
		return result;
	}

	/**
	 * Provides threads of etl dedicated data log.
	 * 
	 * @param loggerName
	 *            the name of the logger whose settings are copied.
	 * @return Logger with the given name, if no logger was found, it will be
	 *         created if needed.
	 * 
	 */
	public synchronized static Logger getETLDataLogger(String loggerName) {

		if (loggerName == null) {
			throw new IllegalParameterException("logger name can not be null");
		}

		Logger result = loggerETLDataLocal.get();
		if (result == null) {
			Logger logger = LogManager.getLogger(loggerName);
			if (logger != null) {
				String etlThreadName = getCurrentETLThreadName();
				if (etlThreadName != null) {

					// The "data" suffix keeps this logger apart from the same thread's main
					// logger, which carries the bare thread name.
					result = LogManager.getLogger(etlThreadName + "data");
					result.setAdditivity(false);

					result.setLevel(getLevel(logger));

					RollingFileAppender appender = new DCCETLRollingAppender();
					Appender originalAppender = getETLAppender(logger,
							"dccetldata");
					if (originalAppender != null
							&& (originalAppender instanceof DCCETLRollingAppender)) {
						DCCETLRollingAppender origDCSETLAppender = (DCCETLRollingAppender) originalAppender;
						String fileName = origDCSETLAppender.getOrigFile();
						if (fileName == null) {
							StringBuilder fileBuilder = new StringBuilder();
							fileBuilder.append("logs")
									.append("/").append(etlThreadName);
							fileName = fileBuilder.toString();
						} else {
							// Here the template's file path is a format pattern filled in with the
							// thread name. Example: "logs/%s.csv" on thread "dcc_etl_mg1" gives
							// "logs/dcc_etl_mg1.csv". getETLLogger instead uses the template path
							// as it stands.
							fileName = String.format(fileName, etlThreadName);
						}
						appender.setName("dccetldata");
						appender.setFile(fileName);
						appender.setImmediateFlush(false);
						appender.setBufferSize(origDCSETLAppender
								.getBufferSize());

						appender.setBufferedIO(origDCSETLAppender
								.getBufferedIO());

						appender.setMaximumFileSize(origDCSETLAppender
								.getMaximumFileSize());

						appender.setMaxBackupIndex(origDCSETLAppender
								.getMaxBackupIndex());

						appender.setLayout(origDCSETLAppender.getLayout());

					}

					// As in getETLLogger, an earlier appender with this name is removed and closed
					// before the new one is added.
					Appender oldAppender = result.getAppender("dccetldata");
					result.removeAppender("dccetldata");
					if (oldAppender != null) {
						oldAppender.close();
					}

					appender.activateOptions();

					result.addAppender(appender);

					loggerETLDataLocal.set(result);
				} else {
					result = logger;
				}
			}
		}
		return result;
	}

	synchronized public static void flushAndRemoveETLLoggers() {
		Logger result = loggerETLLocal.get();
		Appender ap;
		if (result != null) {
			// The appender is looked up from the cached thread logger, where getETLLogger attached
			// it.
			ap = getETLAppender(result,
					"dccetl");

			if (ap != null && (ap instanceof DCCETLRollingAppender)) {
				DCCETLRollingAppender rootAppender = ((DCCETLRollingAppender) ap);
				rootAppender.flush();
			}
			// The appender is flushed but not closed or removed. Clearing the cache makes the next
			// getETLLogger call on this thread build a new appender, which replaces and closes
			// this one.
			loggerETLLocal.set(null);
		}
		result = loggerETLDataLocal.get();
		if (result != null) {
			ap = getETLAppender(result,
					"dccetldata");

			if (ap != null && (ap instanceof DCCETLRollingAppender)) {
				DCCETLRollingAppender rootAppender = ((DCCETLRollingAppender) ap);
				rootAppender.flush();
			}
			loggerETLDataLocal.set(null);
		}

	}

	/**
	 * Names built by getETLThreadName, or by DCSThreadFactory with parent name "etl", start with
	 * "dcc_etl". Any other thread yields null, and the logger getters then fall back to the given
	 * logger.
	 */
	public static String getCurrentETLThreadName() {
		String result = null;
		String threadName = Thread.currentThread().getName();
		if (threadName != null
				&& threadName.startsWith("dcc_etl")) {
			result = threadName;
		}
		return result;
	}

	public static void logHeadForETLData(Logger logger) {
		if (logger == null) {
			return;
		}
		// The header is skipped when the data appender's file already exists and is non-empty, so
		// a reused file gets only one header. Without such an appender, the header is always
		// written.
		Appender dataAppender = getETLAppender(logger, "dccetldata");
		String filePath;
		if (dataAppender != null
				&& (dataAppender instanceof DCCETLRollingAppender)) {
			filePath = ((DCCETLRollingAppender) dataAppender).getFile();
			File file = new File(filePath);
			if (file.exists() && (file.length() > 0)) {
				return;
			}
		}
		// Seventeen comma-separated column titles, in the same order as the row written by the
		// long logDataForETLData overload.
		StringBuilder headBuilder = new StringBuilder();
		headBuilder.append(
				ETLMessages.getServerString("ETL_DATA_TITLE_RESOURCE"))
				.append(",");

		headBuilder.append(
				ETLMessages.getServerString("ETL_DATA_TITLE_THREAD"))
				.append(",");
		headBuilder.append(
				ETLMessages
						.getServerString("ETL_DATA_TITLE_TABLEMAPPING"))
				.append(",");
		headBuilder.append(
				ETLMessages
						.getServerString("ETL_DATA_TITLE_DBTABLE"))
				.append(",");
		headBuilder.append(
				ETLMessages
						.getServerString("ETL_DATA_TITLE_INSERTROWS"))
				.append(",");
		headBuilder.append(
				ETLMessages
						.getServerString("ETL_DATA_TITLE_UPDATEROWS"))
				.append(",");
		headBuilder.append(
				ETLMessages
						.getServerString("ETL_DATA_TITLE_TOTALEXECUTEDSQL"))
				.append(",");
		headBuilder.append(
				ETLMessages.getServerString("ETL_DATA_TITLE_SQLCOSTTIME")).append(",");

		headBuilder.append(
				ETLMessages
						.getServerString("ETL_DATA_TITLE_TRANSFORMFILTER_COSTTIME"))
				.append(",");

		headBuilder.append(
				ETLMessages.getServerString("ETL_DATA_TITLE_TRANSFORM_COSTTIME")).append(",");

		headBuilder.append(
				ETLMessages
						.getServerString("ETL_DATA_TITLE_TRANSFORMLOCK_COSTTIME"))
				.append(",");

		headBuilder.append(
				ETLMessages
						.getServerString("ETL_DATA_TITLE_TRANSFORMCHECKDK_COSTTIME"))
				.append(",");
		headBuilder.append(
				ETLMessages
						.getServerString(ETLMsgKey.ETL_DATA_TITLE_TRANSFORMLOOKUPQUERY_COSTTIME))
				.append(",");
		headBuilder.append(
				ETLMessages
						.getServerString(ETLMsgKey.ETL_DATA_TITLE_TRANSFORMLOOKUPLOCK_COSTTIME))
				.append(",");
		headBuilder.append(
				ETLMessages
						.getServerString(ETLMsgKey.ETL_DATA_TITLE_QUERY_CACHE_HIT))
				.append(",");
		headBuilder.append(
				ETLMessages
						.getServerString(ETLMsgKey.ETL_DATA_TITLE_QUERY_CACHE_MISS))
				.append(",");
		headBuilder.append(
				ETLMessages
						.getServerString(ETLMsgKey.ETL_DATA_TITLE_TRANSFORMPLACEHOLDERINSERT_COSTTIME));

		logger.info(headBuilder.toString());
	}

	public static void logDataForETLData(Logger logger, DCSResource resource,
			String threadName, String tableMap, String tableName,
			int inputRows, int updateRows, long sqlCostTime,
			long filterCostTime, long transCostTime,
			long transLookUpQueryCostTime, long transLookUpLockCostTime,
			int queryCacheHit, int queryCacheMiss,
			long transPHCostTime, long lockCostTime, long checkDKTime) {
		if (logger == null || resource == null || threadName == null
				|| tableMap == null || tableName ==null) {
			return;
		}
		// A row whose counters and times are all zero is not written.
		if (inputRows == 0 && updateRows == 0 && 0 == sqlCostTime
				&& 0 == filterCostTime && 0 == transCostTime
				&& 0 == transLookUpQueryCostTime && 0 == transLookUpLockCostTime
				&& queryCacheHit == 0 && queryCacheMiss == 0
				&& 0 == transPHCostTime && 0 == lockCostTime && 0 == checkDKTime) {
			return;
		}

		StringBuilder rowBuilder = new StringBuilder();
		rowBuilder.append(resource.toString()).append(",");

		rowBuilder.append(threadName).append(",");
		rowBuilder.append(tableMap).append(",");
		rowBuilder.append(tableName).append(",");
		rowBuilder.append(inputRows).append(",");
		rowBuilder.append(updateRows).append(",");
		// Total executed SQL is insert rows plus update rows, e.g. 3 and 2 give 5.
		rowBuilder.append(inputRows + updateRows).append(",");
		// nanoseconds to seconds
		double temp = (double) sqlCostTime / 1E09;
		// Example: 1,500,000,000 ns is written as 1.5.
		rowBuilder.append(temp).append(",");
		temp = (double) filterCostTime / 1E09;
		rowBuilder.append(temp).append(",");
		temp = (double) transCostTime / 1E09;
		rowBuilder.append(temp).append(",");
		// Lock time and check-DK time come before the lookup times, following the header's column
		// order rather than the parameter order.
		temp = (double) lockCostTime / 1E09;
		rowBuilder.append(temp).append(",");
		temp = (double) checkDKTime / 1E09;
		rowBuilder.append(temp).append(",");
		temp = (double) transLookUpQueryCostTime / 1E09;
		rowBuilder.append(temp).append(",");
		temp = (double) transLookUpLockCostTime / 1E09;
		rowBuilder.append(temp).append(",");
		rowBuilder.append(queryCacheHit).append(",");
		rowBuilder.append(queryCacheMiss).append(",");
		temp = (double) transPHCostTime / 1E09;
		rowBuilder.append(temp);

		logger.info(rowBuilder.toString());
	}

	public static void logDataForETLData(Logger logger, String threadName,
			int updateRows, long sqlCostTime, long transCostTime) {
		if (logger == null || threadName == null) {
			return;
		}
		if (updateRows == 0 && 0 == sqlCostTime && 0 == transCostTime) {
			return;
		}

		// Row for work that has no resource or table. It writes twelve fields matching the
		// header's first twelve columns, with empty strings where no value applies, and updateRows
		// fills both the update column and the total column.
		StringBuilder rowBuilder = new StringBuilder();
		// resource
		rowBuilder.append("").append(",");

		// thread
		rowBuilder.append(threadName).append(",");

		// tableMapping
		rowBuilder.append("").append(",");

		// dbTable
		rowBuilder.append("").append(",");

		// Insert rows
		rowBuilder.append("").append(",");

		// UpdateRows
		rowBuilder.append(updateRows).append(",");

		// Total executed SQL
		rowBuilder.append(updateRows).append(",");

		// SQL Time
		double temp = (double) sqlCostTime / 1E09;
		rowBuilder.append(temp).append(",");

		// filter cost time
		rowBuilder.append("").append(",");

		// transfrom cost time
		temp = (double) transCostTime / 1E09;
		rowBuilder.append(temp).append(",");

		// lock cost time
		rowBuilder.append("").append(",");

		// checkdk cost time
		rowBuilder.append("");

		logger.info(rowBuilder.toString());
	}

	/**
	 * Returns the first explicit level on the logger or its ancestors. Example: a logger with no
	 * level under a root set to INFO gives INFO. Returns null when no level is set anywhere.
	 */
	private static Level getLevel(Category logger) {
		Level result = null;
		if (logger != null) {
			Category tempC = logger;
			while (tempC != null) {
				result = tempC.getLevel();
				if (result != null) {
					break;
				}
				tempC = tempC.getParent();
			}
		}
		return result;
	}

	/**
	 * Finds the named appender on the logger or on the nearest ancestor that has it, whatever
	 * their additivity. Returns null when none has it.
	 */
	private static Appender getETLAppender(Category logger, String appendName) {
		Appender result = null;
		if (logger != null && appendName != null) {
			Category tempC = logger;
			while (tempC != null) {
				result = tempC.getAppender(appendName);
				if (result != null) {
					break;
				}
				tempC = tempC.getParent();
			}
		}
		return result;
	}

}
