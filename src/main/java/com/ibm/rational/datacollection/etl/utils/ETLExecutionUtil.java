/*
 * Static helpers for the ETL work on a connection that the caller passes in. Values come from a
 * small expression evaluator (evaluate, callFunction, evaluateCase, split), which reads a Context
 * of resource group, input row, referred objects and parameters. Each call to
 * executePreparedStatement builds a Delivery. It computes the row's columns, resolves or creates
 * parent rows for lookups, checks delivery keys under a per-table lock, then inserts or updates
 * and recurses into a fact table's partition table. In batch mode rows are only added to batches
 * and flagged pending; executePreparedStatementBatch runs them later. Surrogate keys come from the
 * shared indexMap, seeded from the database once per table.
 */
package com.ibm.rational.datacollection.etl.utils;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSParameter;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.DeliveryType;
import com.ibm.rational.datacollection.model.FactTableMapping;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.OutRow;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.SubFromCharType;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TransformType;
import com.ibm.rational.datacollection.model.Transformation;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.DateUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.StringConstants;
import com.ibm.rational.datacollection.model.utils.StringUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Execution of the ETL on the warehouse: parameters and local transforms, delivery of input rows
 * into the target tables (surrogate keys, lookups, insert or update by delivery type), batches and
 * the REPLACE action.
 */
public class ETLExecutionUtil {

	/**
	 * Group 1 of a match is used as the parameter name, both when finding references inside text
	 * and when a whole expression is one reference.
	 */
	private static final Pattern PARAMETER = Pattern.compile(StringConstants.PARAMETER_PARTERN);
	/**
	 * Group 1 of each match is the name of a referred value; a DB transform replaces every match
	 * by a bind marker.
	 */
	private static final Pattern DB_REFERENCE = Pattern.compile(StringConstants.DBTRANSFORM_PARTERN);
	/**
	 * Group 2 is the key expression and group 3 the body of ';'-separated condition:result
	 * entries; DOTALL lets the body span lines.
	 */
	private static final Pattern CASE = Pattern.compile(StringConstants.CASE_PARTERN,
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Statements already starting with SELECT, VALUES or WITH, in any case, pass through toQuery
	 * unchanged; the \b keeps a word such as SELECTED from matching.
	 */
	private static final Pattern QUERY = Pattern.compile("^(SELECT|VALUES|WITH)\\b.*", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Sentinel compared by identity, so a lookup can ask to drop the row, which null cannot do
	 * because null means a NULL value.
	 */
	private static final Object REJECTED = new Object();

	/** The warehouse of the current run, read by getdcslastmodifiedtime. */
	private static volatile DBType dwType = null;
	/**
	 * Set together with dwType. While dwType is null, getLastModifiedTime queries nothing and
	 * treats every map group as never run.
	 */
	private static volatile String dwJdbcStr = null;

	/**
	 * Sets the warehouse that parameter transforms read.
	 */
	public static void setDataWarehouse(DBType type, String jdbcStr) {
		dwType = type;
		dwJdbcStr = jdbcStr;
	}

	/**
	 * Evaluates the local transforms of the resource group's parameters into their shared values.
	 */
	public static void initializeRGParams(ResourceGroup rg, Logger logger) throws ETLException {
		// The resource group goes into the context, so getsourceid and ?predicate references in
		// the transforms can use it.
		initializeParams(rg.getDCSParameters(), rg, logger);
	}

	/**
	 * Evaluates the local transforms of the parameters into their values, in list order, so a
	 * parameter may use the ones before it.
	 */
	public static void initializeParams(List<DCSParameter> params, ResourceGroup rg, Logger logger)
			throws ETLException {
		// Taken once, so every parameter in this call sees the same currentResourceGroupStartTime.
		String startTime = DateUtil.getCurrentDate(StringConstants.TIMESTAMP_PATTERN);
		for (DCSParameter param : params) {
			Transformation transform = param.getTransformation();
			// Only LOCAL transforms that have a statement run here; other parameters keep their
			// value.
			if (transform != null && transform.getType() == TransformType.LOCAL && transform.getStatement() != null) {
				Object value = param.getValue();
				// The context has no input row, so a ?name that matches no referred predicate
				// falls back to the parameter of that name.
				Context context = new Context(rg, null, transform.getReferObjs(), params, startTime);
				// The current value is the subject of functions given no value argument; for
				// example, truncate(10) cuts the parameter's own value.
				param.setValue(evaluate(transform.getStatement(), value == null ? null : value.toString(), context));
				if (logger != null) {
					logger.debug("The parameter " + param.getName() + " is " + param.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	/**
	 * @return the statement with each {$name} replaced by the value of that parameter (empty when
	 *         it has none)
	 */
	public static String setParamsValuesForStatement(List<DCSParameter> params, String statement) {
		// A null statement gives null, not empty text.
		if (statement == null) {
			return null;
		}
		Matcher m = PARAMETER.matcher(statement);
		// StringBuffer, because Matcher.appendReplacement takes one in the Java versions this code
		// targets.
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// An unknown parameter or a null value gives empty text, so "id = {$x}" with x unset
			// becomes "id = ".
			Object value = ModelUtil.getParamValueByName(params, m.group(1));
			// quoteReplacement makes a '$' or '\' in a value literal text rather than a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString())); //$NON-NLS-1$
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Empties the tables (qualified names) before a REPLACE load.
	 */
	public static void executeReplaceAction(Connection con, DBType type, List<String> qualifiedTableNames)
			throws ETLException {
		// Tables are emptied in list order; the first failure stops the loop and leaves the later
		// tables untouched.
		for (String table : qualifiedTableNames) {
			try {
				// The table name is concatenated because JDBC cannot bind identifiers.
				PreparedStatement ps = con.prepareStatement("DELETE FROM " + table); //$NON-NLS-1$
				try {
					ps.executeUpdate();
				} finally {
					ps.close();
				}
			} catch (SQLException e) {
				throw new ETLException("JDBC_UTIL_ERROR_EXECUTE_STATEMENT", e, table); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Delivers one input row into a table (and its partition table): transforms and lookups give
	 * the column values, the delivery keys find an existing row, which is updated (UPDATE,
	 * UPDATE_INSERT, REPLACE), and a new row gets the next surrogate key and is inserted
	 * (UPDATE_INSERT, INSERT, APPEND, REPLACE). A lookup without match under REJECT drops the row.
	 * In batch mode the statements are added to their batches. The maps are keyed by the map URI
	 * of the tables.
	 */
	public static void executePreparedStatement(Connection con, DBType type, DCSResource resource, TableMapping table,
			Map<String, InColumn> inColumnMap, ConcurrentMap<String, AtomicInteger> indexMap,
			Map<String, PreparedStatement[]> tablePStmtMap, Map<String, Boolean[]> tableInsertOrUpdateMap,
			Map<String, PreparedStatement> phStmtMap, Map<String, Map<String, PreparedStatement>> tableDeliveryPStmtMap,
			ResourceGroup rg, AtomicLong insertedRows, AtomicLong updatedRows, Logger logger,
			Map<String, AtomicLong> transformTime, Map<String, AtomicLong> lookUpQueryTime,
			Map<String, AtomicLong> lookUpLockTime, Map<String, AtomicLong> phTime, Map<String, AtomicLong> lockTime,
			Map<String, AtomicLong> checkDKTime, Map<String, AtomicLong> sqlTime, Map<String, AtomicInteger> inRows,
			Map<String, AtomicInteger> upRows, Map<String, AtomicInteger> cacheHit, Map<String, AtomicInteger> cacheMiss,
			Map<String, String[]> tablePSStrMap, Map<String, Map<String, String>> tableDeliveryPSStrMap,
			Map<String, String> phPSStrMap, boolean isBatch, String startTime) throws ETLException {
		// Delivery carries the consumer's statements, maps and counters, so lookups and the
		// recursion into partition tables reach them without passing arguments.
		Delivery delivery = new Delivery();
		delivery.con = con;
		delivery.type = type;
		// There are no referred objects at row level; each transform adds its own through
		// Context.with. Parameters are the resource group's thread-local ones.
		delivery.context = new Context(rg, inColumnMap, Collections.emptyList(), rg.getDCSThreadLocalParameters(),
				startTime);
		delivery.indexMap = indexMap;
		delivery.tablePStmtMap = tablePStmtMap;
		delivery.tableInsertOrUpdateMap = tableInsertOrUpdateMap;
		delivery.phStmtMap = phStmtMap;
		delivery.tableDeliveryPStmtMap = tableDeliveryPStmtMap;
		delivery.insertedRows = insertedRows;
		delivery.updatedRows = updatedRows;
		delivery.logger = logger;
		delivery.transformTime = transformTime;
		delivery.lookUpQueryTime = lookUpQueryTime;
		delivery.lookUpLockTime = lookUpLockTime;
		delivery.phTime = phTime;
		delivery.lockTime = lockTime;
		delivery.checkDKTime = checkDKTime;
		delivery.sqlTime = sqlTime;
		delivery.inRows = inRows;
		delivery.upRows = upRows;
		delivery.cacheHit = cacheHit;
		delivery.cacheMiss = cacheMiss;
		delivery.tablePSStrMap = tablePSStrMap;
		delivery.isBatch = isBatch;
		try {
			// A null partition key marks the top-level table; partition rows are delivered from
			// inside with the parent row's key.
			delivery.deliver(table, null);
		} catch (SQLException e) {
			throw new ETLException("CONSUMER_ERROR_EXECUTE_STATEMENT", e, table.getQualifiedName()); //$NON-NLS-1$
		}
	}

	/**
	 * Executes the pending batches of the tables (and their partition tables): at the end
	 * (isFinal) or whenever a table has gathered ETLConstants.DEFAULT_ETL_DB2DB_SQL_BATCH_SIZE rows.
	 */
	public static void executePreparedStatementBatch(Connection con, List<TableMapping> tables,
			Map<String, PreparedStatement[]> tablePStmtMap, Map<String, Boolean[]> tableInsertOrUpdateMap,
			Map<String, String[]> tablePSStrMap, Map<String, AtomicInteger> inRows, Map<String, AtomicInteger> upRows,
			Map<String, AtomicLong> sqlTime, Map<String, AtomicLong> transformTime, Logger logger, boolean isFinal)
			throws ETLException {
		// Partition tables are appended after all listed tables, so in each pass their batches run
		// after their parents' batches.
		List<TableMapping> all = new ArrayList<TableMapping>(tables);
		for (TableMapping table : tables) {
			if (table instanceof FactTableMapping && ((FactTableMapping) table).getPartitionTableMapping() != null) {
				all.add(((FactTableMapping) table).getPartitionTableMapping());
			}
		}
		for (TableMapping table : all) {
			String uri = table.getMapURI();
			PreparedStatement[] pstmts = tablePStmtMap.get(uri);
			Boolean[] pending = tableInsertOrUpdateMap.get(uri);
			// A table with no statements or no pending flags from this consumer is skipped.
			if (pstmts == null || pending == null) {
				continue;
			}
			// Inserted and updated rows counted for the table include rows only added to a batch
			// and placeholder inserts into it as a parent.
			int rows = count(inRows, uri) + count(upRows, uri);
			// Outside the final call, a table's batches run only when that sum is exactly a
			// nonzero multiple of the batch size at the moment of this call.
			if (!isFinal && (rows == 0 || rows % ETLConstants.DEFAULT_ETL_DB2DB_SQL_BATCH_SIZE != 0)) {
				continue;
			}
			// Index 0 is the insert statement and 1 the update statement, matching the kind that
			// Delivery.execute flags.
			for (int i = 0; i < pstmts.length && i < pending.length; i++) {
				if (Boolean.TRUE.equals(pending[i])) {
					long start = System.nanoTime();
					try {
						pstmts[i].executeBatch();
					} catch (SQLException e) {
						throw new ETLException("CONSUMER_ERROR_EXECUTE_BATCH", e, table.getQualifiedName()); //$NON-NLS-1$
					}
					add(sqlTime, uri, start);
					// Cleared so the next pass does not run an empty batch again.
					pending[i] = Boolean.FALSE;
					if (logger != null) {
						logger.debug(ETLMessages.getServerString(i == 0 ? "ETLEXECUTIONUTIL_INFO_INSERT_EXECUTEDBATCH" //$NON-NLS-1$
								: "ETLEXECUTIONUTIL_INFO_UPDATE_EXECUTEDBATCH", table.getQualifiedName(), rows)); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * Evaluates a local transform statement. Supported: currentTimestamp,
	 * currentResourceGroupStartTime, getdbschemaprefix, getsourceid, getparameter, concat, case,
	 * truncate, subfromlastchar, subtochar, countstr, getdatefromtimestamp, getdayofweek and
	 * getdcslastmodifiedtime('map group', ...); ?name is the value of the referred predicate of
	 * that name, {$name} the parameter, other text a literal. Another function leaves the value
	 * as it is.
	 * 
	 * @param value the current value, the subject of the functions called without one
	 */
	static String evaluate(String statement, String value, Context context) throws ETLException {
		// A blank statement leaves the current value unchanged.
		String expr = statement.trim();
		if (expr.length() == 0) {
			return value;
		}
		// Looks first for a referred predicate, then an input column, then a parameter of that
		// name.
		if (expr.startsWith("?")) { //$NON-NLS-1$
			return context.reference(expr.substring(1));
		}
		// The quotes are stripped and no escapes are read: 'abc' gives abc. length > 1 stops a
		// lone quote from counting as a literal.
		if (expr.length() > 1 && (expr.startsWith("'") && expr.endsWith("'") //$NON-NLS-1$ //$NON-NLS-2$
				|| expr.startsWith("\"") && expr.endsWith("\""))) { //$NON-NLS-1$ //$NON-NLS-2$
			return expr.substring(1, expr.length() - 1);
		}
		Matcher param = PARAMETER.matcher(expr);
		// A whole-expression parameter reference gives null when unset, unlike
		// setParamsValuesForStatement, which gives empty text.
		if (param.matches()) {
			return context.parameter(param.group(1));
		}
		Matcher caseMatcher = CASE.matcher(expr);
		if (caseMatcher.matches()) {
			// The key expression is evaluated first with the same value and context; evaluateCase
			// then matches it against the body's conditions.
			return evaluateCase(evaluate(caseMatcher.group(2), value, context), caseMatcher.group(3), value, context);
		}
		String name = expr;
		List<String> args = new ArrayList<String>();
		int open = expr.indexOf('(');
		// A call needs at least one character before '(' and a trailing ')'. Arguments are split
		// at top-level commas, so concat('a,b', f(x, y)) has two arguments.
		boolean isCall = open > 0 && expr.endsWith(")"); //$NON-NLS-1$
		if (isCall) {
			name = expr.substring(0, open).trim();
			args = split(expr.substring(open + 1, expr.length() - 1), ',');
		}
		// The ENGLISH locale keeps the lowercasing independent of the default locale, such as
		// Turkish dotted and dotless i.
		name = name.toLowerCase(Locale.ENGLISH);
		// These first names work with or without parentheses; only getparameter reads its
		// arguments.
		if (StringConstants.CURRENTTIMESTAMP.equalsIgnoreCase(name)) {
			return DateUtil.getCurrentDate(StringConstants.TIMESTAMP_PATTERN);
		} else if (StringConstants.CURRENTRESOURCEGROUP_STARTTIME.equalsIgnoreCase(name)) {
			return context.startTime;
		} else if (StringConstants.GET_DBSCHEMAPREFIX.equals(name)) {
			return StringUtil.getDBSchemaPrefix();
		} else if (StringConstants.GET_SOURCEID.equals(name)) {
			String id = context.rg == null ? null : context.rg.getRepoItemID();
			return id == null ? StringConstants.STAR_SOURCE_ID : id;
		} else if (StringConstants.GET_PARAMETER.equals(name)) {
			if (!args.isEmpty()) {
				String arg = args.get(0).trim();
				// getparameter({$x}) goes through evaluate, while getparameter(x) reads parameter
				// x directly.
				return arg.startsWith("{") ? evaluate(arg, value, context) : context.parameter(arg); //$NON-NLS-1$
			}
			List<Object> refers = context.refers;
			// With no argument, a single String referred object names the parameter; otherwise the
			// current value is kept.
			return refers.size() == 1 && refers.get(0) instanceof String ? context.parameter((String) refers.get(0))
					: value;
		} else if (!isCall) {
			// A bare word that is none of the names above is literal text: abc gives abc.
			return expr;
		} else if (StringConstants.CONCAT.equals(name)) {
			StringBuilder sb = new StringBuilder();
			for (String arg : args) {
				// Each argument is evaluated against the same current value; null parts add
				// nothing.
				String part = evaluate(arg, value, context);
				sb.append(part == null ? "" : part); //$NON-NLS-1$
			}
			return sb.toString();
		} else if (StringConstants.GET_DCSLASTMODIFIEDSINCE.equals(name)) {
			return getLastModifiedTime(args, value, context);
		}
		// The first argument becomes the subject only if it looks like a value expression, so
		// truncate(?title, 20) cuts the title and truncate(20) cuts the current value.
		if (!args.isEmpty() && isValueExpression(args.get(0))) {
			value = evaluate(args.remove(0), value, context);
		}
		List<String> options = new ArrayList<String>();
		for (String arg : args) {
			options.add(evaluate(arg, value, context));
		}
		// A null subject returns null before callFunction, so functions never see a null value.
		if (value == null) {
			return null;
		}
		// Unknown function names fall through callFunction and return the value unchanged.
		return callFunction(name, value, options);
	}

	private static String callFunction(String name, String value, List<String> options) throws ETLException {
		try {
			if (StringConstants.TRUNCATE.equals(name)) {
				// The sign selects truncateString's third argument: 10 passes (10, value, true)
				// and -10 passes (10, value, false).
				int length = Integer.parseInt(options.get(0).trim());
				return StringUtil.truncateString(Math.abs(length), value, length >= 0);
			} else if (StringConstants.SUBFROMLASTCHAR.equals(name)) {
				// Takes the text after the last occurrence: "a/b/c" with "/" gives "c". When there
				// is no occurrence, -1 + 1 keeps the whole value.
				String result = value.substring(value.lastIndexOf(options.get(0)) + 1);
				// An optional second option is a number compared with the SubFromCharType
				// constants; any other number leaves the result as cut.
				int caseType = options.size() > 1 ? Integer.parseInt(options.get(1).trim()) : SubFromCharType.NORMAL;
				if (caseType == SubFromCharType.INITCAP) {
					return StringUtil.initCap(result);
				} else if (caseType == SubFromCharType.UPPER) {
					return result.toUpperCase(Locale.ENGLISH);
				} else if (caseType == SubFromCharType.LOWER) {
					return result.toLowerCase(Locale.ENGLISH);
				}
				return result;
			} else if (StringConstants.SUBTOCHAR.equals(name)) {
				int index = value.indexOf(options.get(0));
				// Takes the text before the first occurrence: "a/b" with "/" gives "a"; with no
				// occurrence the whole value is returned.
				return index < 0 ? value : value.substring(0, index);
			} else if (StringConstants.COUNTSTR.equals(name)) {
				String part = options.get(0);
				int count = 0;
				// Counts non-overlapping occurrences: "aaaa" with "aa" gives 2; an empty part
				// gives 0.
				for (int i = value.indexOf(part); part.length() > 0 && i >= 0; i = value.indexOf(part, i + part.length())) {
					count++;
				}
				return String.valueOf(count);
			} else if (StringConstants.GETDATEFROMTIMESTAMP.equals(name)) {
				return DateUtil.getDateFromMillis(StringConstants.DATE_CURRENT_PATTERN,
						DateUtil.parseDate(new StringBuilder(value)).getTime());
			} else if (StringConstants.GETDAYOFWEEK.equals(name)) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(DateUtil.parseDate(new StringBuilder(value)));
				// Calendar numbers days from 1 for Sunday to 7 for Saturday, in the default time
				// zone.
				return String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
			}
		} catch (RuntimeException e) {
			throw new ETLException("CONSUMER_ERROR_GET_REAL_VALUE", e, value, name); //$NON-NLS-1$
		}
		return value;
	}

	private static String evaluateCase(String key, String body, String value, Context context) throws ETLException {
		// Entries without a top-level ':' are skipped. The result is everything after the first
		// top-level ':', so it may hold more colons.
		for (String entry : split(body, ';')) {
			List<String> parts = split(entry, ':');
			if (parts.size() < 2) {
				continue;
			}
			String condition = parts.get(0).trim();
			String result = entry.substring(parts.get(0).length() + 1);
			// 'default', in any case, always matches. Other conditions lose their first and last
			// character and must equal the key exactly, so 'open':'O' with key open gives O. The
			// first match wins and a null key matches only default.
			if ("default".equalsIgnoreCase(condition) || condition.length() > 1 //$NON-NLS-1$
					&& condition.substring(1, condition.length() - 1).equals(key)) {
				return evaluate(result, value, context);
			}
		}
		// With no matching entry the current value is kept.
		return value;
	}

	/**
	 * The earliest of the start times of the last successful runs of the named map groups for the
	 * resource group; 1899-12-31 when one has none.
	 */
	private static String getLastModifiedTime(List<String> args, String value, Context context)
			throws ETLException {
		String result = null;
		for (String arg : args) {
			// Each argument is evaluated to a map group name and looked up for this resource
			// group.
			String time = dwType == null ? null : JDBCUtil.getLastRunTime(dwType, dwJdbcStr,
					context.rg == null ? null : context.rg.getName(), evaluate(arg, value, context));
			if (time == null) {
				// Any map group with no recorded run makes the result the default date at
				// midnight, discarding times found so far.
				return StringConstants.DEFAULT_MODIFIEDSINCE + " 00:00:00.000"; //$NON-NLS-1$
			}
			// Times are compared as strings, which finds the earliest only when all share one
			// fixed-width format. With no arguments the result is null.
			result = result == null || time.compareTo(result) < 0 ? time : result;
		}
		return result;
	}

	private static boolean isValueExpression(String arg) {
		String a = arg.trim();
		// Literals such as 20 or ',' count as options, never as the subject.
		return a.startsWith("?") || a.startsWith("{$") || a.indexOf('(') > 0; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Splits at the separator outside quotes and brackets.
	 */
	private static List<String> split(String text, char separator) {
		List<String> result = new ArrayList<String>();
		int depth = 0;
		char quote = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (quote != 0) {
				// Inside quotes, every character up to the same quote character is ignored; there
				// are no escapes.
				quote = ch == quote ? 0 : quote;
			} else if (ch == '\'' || ch == '"') {
				quote = ch;
			} else if (ch == '(') {
				depth++;
			} else if (ch == ')') {
				depth--;
			} else if (ch == separator && depth == 0) {
				result.add(text.substring(start, i));
				start = i + 1;
			}
		}
		// A blank trailing piece is dropped but empty middle pieces stay: "a,,b," gives a, empty,
		// b, and "" gives nothing.
		if (text.substring(start).trim().length() > 0) {
			result.add(text.substring(start));
		}
		return result;
	}

	private static int count(Map<String, AtomicInteger> map, String key) {
		// A missing map or key counts as 0; add and increment likewise do nothing, so only
		// counters the consumer registered are kept.
		AtomicInteger value = map == null ? null : map.get(key);
		return value == null ? 0 : value.get();
	}

	private static void add(Map<String, AtomicLong> map, String key, long startNano) {
		AtomicLong value = map == null ? null : map.get(key);
		if (value != null) {
			value.addAndGet(DateUtil.getDurationNano(startNano));
		}
	}

	private static void increment(Map<String, AtomicInteger> map, String key) {
		AtomicInteger value = map == null ? null : map.get(key);
		if (value != null) {
			value.incrementAndGet();
		}
	}

	/**
	 * What transforms see: the resource group, the input row, the referred objects of the
	 * transform, the parameters and the start time of the run.
	 */
	static class Context {
		final ResourceGroup rg;
		final Map<String, InColumn> inColumnMap;
		final List<Object> refers;
		final List<DCSParameter> params;
		final String startTime;

		Context(ResourceGroup rg, Map<String, InColumn> inColumnMap, List<Object> refers, List<DCSParameter> params,
				String startTime) {
			this.rg = rg;
			this.inColumnMap = inColumnMap;
			this.refers = refers;
			this.params = params;
			this.startTime = startTime;
		}

		/**
		 * The same row, parameters and start time, with one transform's referred objects.
		 */
		Context with(List<Object> otherRefers) {
			return new Context(rg, inColumnMap, otherRefers, params, startTime);
		}

		String reference(String name) {
			for (Object refer : refers) {
				// Predicate references need a resource group, whose type selects how the input
				// column is read.
				if (refer instanceof Predicate && rg != null && name.equals(((Predicate) refer).getName())) {
					return ModelUtil.getValueFromInColumnMap((Predicate) refer, inColumnMap, rg.getType());
				}
			}
			InColumn column = inColumnMap == null ? null : inColumnMap.get(name);
			// Example: ?status with no referred predicate and no input column named status reads
			// parameter status.
			return column == null ? parameter(name) : column.getValue();
		}

		String parameter(String name) {
			Object value = ModelUtil.getParamValueByName(params, name);
			return value == null ? null : value.toString();
		}
	}

	/**
	 * The delivery of one input row, with the statements, index map and counters of its consumer.
	 */
	private static class Delivery {
		Connection con;
		DBType type;
		Context context;
		/**
		 * Surrogate key counters shared by the consumers, keyed by qualified table name.
		 */
		ConcurrentMap<String, AtomicInteger> indexMap;
		/**
		 * Per table map URI: the insert statement at 0 and the update statement at 1.
		 */
		Map<String, PreparedStatement[]> tablePStmtMap;
		/**
		 * Pending-batch flags in the same order as the statements.
		 */
		Map<String, Boolean[]> tableInsertOrUpdateMap;
		/**
		 * Placeholder inserts into lookup parents, keyed by JDBCUtil.getPHKey.
		 */
		Map<String, PreparedStatement> phStmtMap;
		/**
		 * Per table map URI, prepared SELECTs keyed by JDBCUtil.getStatementKey of the selected
		 * column and key names.
		 */
		Map<String, Map<String, PreparedStatement>> tableDeliveryPStmtMap;
		AtomicLong insertedRows;
		AtomicLong updatedRows;
		Logger logger;
		Map<String, AtomicLong> transformTime;
		Map<String, AtomicLong> lookUpQueryTime;
		Map<String, AtomicLong> lookUpLockTime;
		Map<String, AtomicLong> phTime;
		Map<String, AtomicLong> lockTime;
		Map<String, AtomicLong> checkDKTime;
		Map<String, AtomicLong> sqlTime;
		Map<String, AtomicInteger> inRows;
		Map<String, AtomicInteger> upRows;
		Map<String, AtomicInteger> cacheHit;
		Map<String, AtomicInteger> cacheMiss;
		/**
		 * Statement texts per table, by kind, used only in error messages.
		 */
		Map<String, String[]> tablePSStrMap;
		boolean isBatch;

		/**
		 * @param partitionKey the surrogate key of the parent row when the table is a partition
		 */
		void deliver(TableMapping table, Object partitionKey) throws SQLException, ETLException {
			String uri = table.getMapURI();
			long start = System.nanoTime();
			OutRow outRow = ModelUtil.createOutRow();
			List<ColumnMapping> columns = JDBCUtil.getInsertColumns(table);
			for (ColumnMapping column : columns) {
				Object value = column instanceof LookupColumnMapping ? lookup((LookupColumnMapping) column, uri)
						: getValue(column);
				// A rejected lookup drops the row for this table and its partition; the time spent
				// is still counted.
				if (value == REJECTED) {
					add(transformTime, uri, start);
					return;
				}
				ModelUtil.putOutColumn(outRow, column, value);
			}
			add(transformTime, uri, start);
			boolean isPartition = partitionKey != null;
			// A missing delivery type means UPDATE_INSERT.
			DeliveryType deliveryType = table.getDeliveryType() == null ? DeliveryType.UPDATE_INSERT
					: table.getDeliveryType();
			// A partition row starts with its parent's key; a top-level row has no key until a
			// match or a new key.
			Object key = partitionKey;
			// The lock is held across the key check and the write, so two threads cannot both miss
			// the row and insert the same delivery keys.
			Lock lock = table.needLock() ? MapGroupStorage.getLock(table.getQualifiedName()) : null;
			if (lock != null) {
				long lockStart = System.nanoTime();
				lock.lock();
				add(lockTime, uri, lockStart);
			}
			try {
				boolean found = false;
				List<String> keys = ModelUtil.getDeliveryKeyNamesFromTableMapping(table, isPartition);
				// APPEND skips the check and always inserts; a table without delivery keys is
				// always treated as new.
				if (deliveryType != DeliveryType.APPEND && keys != null && !keys.isEmpty()) {
					long checkStart = System.nanoTime();
					Object[] match = query(table, table.getSurrogateKey(), keys, table, outRow, key);
					add(checkDKTime, uri, checkStart);
					if (match != null) {
						found = true;
						// The existing row's surrogate key is kept for the update and for the
						// partition row.
						key = match[0];
					}
				}
				PreparedStatement[] pstmts = tablePStmtMap.get(uri);
				if (pstmts == null) {
					throw new ETLException("CONSUMER_ERROR_NULL_PREPAREDSTATEMENT", table.getQualifiedName()); //$NON-NLS-1$
				}
				if (found) {
					// An existing row under INSERT, or a table without an update statement, is
					// only logged. Its key is still set, so the partition is still delivered.
					if (deliveryType == DeliveryType.INSERT || pstmts.length < 2) {
						logger.debug(ETLMessages.getServerString("CONSUMER_ERROR_DELIVERYKEY_EXIST", table.getQualifiedName(), //$NON-NLS-1$
								keys));
					} else {
						PreparedStatement ps = pstmts[1];
						int index = 1;
						for (ColumnMapping column : JDBCUtil.getUpdateColumns(table)) {
							setValue(ps, index++, ModelUtil.getColumnValueFromOutRow(outRow, column), column);
						}
						// Update columns are bound first and the delivery keys after them, so the
						// prepared UPDATE must have its parameters in that order.
						bindKeys(ps, index, keys, table, outRow, key);
						execute(ps, 1, uri, table, upRows, updatedRows);
					}
				} else if (deliveryType != DeliveryType.UPDATE) {
					// A new key is drawn only for a table with a surrogate key and no inherited
					// key, so partition rows reuse the parent's key.
					if (key == null && JDBCUtil.hasSurrogateKey(table)) {
						key = nextKey(table);
					}
					PreparedStatement ps = pstmts[0];
					int index = 1;
					if (JDBCUtil.hasSurrogateKey(table)) {
						// The insert binds the surrogate key first, then the columns in
						// getInsertColumns order.
						ps.setObject(index++, key);
					}
					for (ColumnMapping column : columns) {
						setValue(ps, index++, ModelUtil.getColumnValueFromOutRow(outRow, column), column);
					}
					execute(ps, 0, uri, table, inRows, insertedRows);
				} else {
					// UPDATE with no existing row writes nothing and skips the partition.
					return;
				}
			} finally {
				if (lock != null) {
					lock.unlock();
				}
			}
			// The partition is delivered after unlocking; with no key, as for a table without a
			// surrogate key, it is skipped.
			if (table instanceof FactTableMapping && key != null) {
				FactTableMapping partition = ((FactTableMapping) table).getPartitionTableMapping();
				if (partition != null) {
					deliver(partition, key);
				}
			}
		}

		private void execute(PreparedStatement ps, int kind, String uri, TableMapping table,
				Map<String, AtomicInteger> tableRows, AtomicLong statusRows) throws SQLException, ETLException {
			long start = System.nanoTime();
			try {
				if (isBatch) {
					// In batch mode the row is only queued and its kind flagged pending;
					// executePreparedStatementBatch runs it later.
					ps.addBatch();
					Boolean[] pending = tableInsertOrUpdateMap.get(uri);
					if (pending != null) {
						pending[kind] = Boolean.TRUE;
					}
				} else {
					ps.executeUpdate();
				}
			} catch (SQLException e) {
				String[] texts = tablePSStrMap == null ? null : tablePSStrMap.get(uri);
				throw new ETLException(kind == 0 ? "CONSUMER_ERROR_INSERT_STATEMENT" : "CONSUMER_ERROR_UPDATE_STATEMENT", //$NON-NLS-1$ //$NON-NLS-2$
						e, texts == null ? table.getQualifiedName() : texts[kind]);
			}
			add(sqlTime, uri, start);
			// Rows are counted when queued as well as when executed.
			increment(tableRows, uri);
			if (statusRows != null) {
				statusRows.incrementAndGet();
			}
			int rows = count(tableRows, uri);
			// The count is read after incrementing, so progress is logged at 1000, 2000 and so on
			// per table and kind.
			if (rows % 1000 == 0) {
				logger.info(ETLMessages.getServerString(kind == 0 ? "ETLEXECUTIONUTIL_INFO_INSERTED_1000" //$NON-NLS-1$
						: "ETLEXECUTIONUTIL_INFO_UPDATED_1000", rows, table.getQualifiedName())); //$NON-NLS-1$
			}
		}

		/**
		 * @return the value of the parent column of the matching parent row, the not-match value,
		 *         or REJECTED
		 */
		private Object lookup(LookupColumnMapping column, String uri) throws SQLException, ETLException {
			TableMapping parent = column.getParentTableMapping();
			OutRow keyRow = ModelUtil.createOutRow();
			List<ColumnMapping> keyColumns = new ArrayList<ColumnMapping>();
			boolean hasValue = false;
			boolean allValues = true;
			for (LookupKey lookupKey : column.getLookupKeys()) {
				String value = ModelUtil.getValueFromInColumnMap(lookupKey.getPredicate(), context.inColumnMap,
						context.rg.getType());
				Transformation transform = lookupKey.getTransformation();
				if (transform != null) {
					value = transform(transform, value);
				}
				ColumnMapping keyColumn = getParentColumn(parent, lookupKey.getName());
				keyColumns.add(keyColumn);
				// Blank key values are stored as null, so they take no part in the query.
				ModelUtil.putOutColumn(keyRow, keyColumn, value == null || value.length() == 0 ? null : value);
				hasValue |= value != null && value.length() > 0;
				// Keys "" and "7" give hasValue true and allValues false, so an AND lookup is not
				// run for them.
				allValues &= value != null && value.length() > 0;
			}
			// Only this first, unlocked search counts toward cacheHit and cacheMiss.
			Object[] match = find(column, parent, keyRow, keyColumns, allValues, uri);
			if (match != null) {
				increment(cacheHit, uri);
				return match[0];
			}
			increment(cacheMiss, uri);
			NotMatchType notMatch = column.getNotMatchType() == null ? NotMatchType.DEFAULT : column.getNotMatchType();
			if (notMatch == NotMatchType.REJECT) {
				return REJECTED;
			} else if (notMatch == NotMatchType.DEFAULT || !hasValue) {
				return column.getDefaultValue();
			}
			Lock lock = MapGroupStorage.getLock(parent.getQualifiedName());
			long lockStart = System.nanoTime();
			lock.lock();
			add(lookUpLockTime, uri, lockStart);
			try {
				// Searched again under the parent's lock, since another thread may have inserted
				// the placeholder in the meantime.
				match = find(column, parent, keyRow, keyColumns, allValues, uri);
				if (match != null) {
					return match[0];
				}
				long start = System.nanoTime();
				PreparedStatement ps = phStmtMap.get(JDBCUtil.getPHKey(column));
				if (ps == null) {
					throw new ETLException("CONSUMER_ERROR_NULL_PREPAREDSTATEMENT", parent.getQualifiedName()); //$NON-NLS-1$
				}
				// The placeholder gets the next parent key, bound first, then the key values in
				// getLookupKeyNames order.
				Object key = nextKey(parent);
				ps.setObject(1, key);
				int index = 2;
				List<String> names = JDBCUtil.getLookupKeyNames(column);
				for (String name : names) {
					ColumnMapping keyColumn = getParentColumn(parent, name);
					setValue(ps, index++, ModelUtil.getColumnValueFromOutRow(keyRow, keyColumn), keyColumn);
				}
				try {
					// Run at once even in batch mode, so later lookups can find the new parent
					// row.
					ps.executeUpdate();
				} catch (SQLException e) {
					throw new ETLException("CONSUMER_ERROR_INSERT_PLACEHOLDER_STATEMENT", e, parent.getQualifiedName()); //$NON-NLS-1$
				}
				add(phTime, uri, start);
				// Counted in the parent's inserted rows for batching, not in the status's inserted
				// rows.
				increment(inRows, parent.getMapURI());
				// With no parent column, or when it is the surrogate key, the new key is the
				// value. Otherwise the key row's value of that column is used, which is null
				// unless it was a lookup key.
				if (column.getParentColumn() == null || column.getParentColumn().equalsIgnoreCase(parent.getSurrogateKey())) {
					return key;
				}
				return ModelUtil.getColumnValueFromOutRow(keyRow, getParentColumn(parent, column.getParentColumn()));
			} finally {
				lock.unlock();
			}
		}

		/**
		 * The lookup query: all keys together (AND), or key by key until one matches (OR).
		 */
		private Object[] find(LookupColumnMapping column, TableMapping parent, OutRow keyRow,
				List<ColumnMapping> keyColumns, boolean allValues, String uri) throws SQLException, ETLException {
			long start = System.nanoTime();
			try {
				if (column.isLookupAndCondition()) {
					List<String> names = new ArrayList<String>();
					for (ColumnMapping keyColumn : keyColumns) {
						names.add(keyColumn.getName());
					}
					// AND needs every key value; otherwise the lookup counts as no match.
					return allValues ? query(parent, column.getParentColumn(), names, parent, keyRow, null) : null;
				}
				// OR tries each non-null key alone, in order, and the first match wins.
				for (ColumnMapping keyColumn : keyColumns) {
					if (ModelUtil.getColumnValueFromOutRow(keyRow, keyColumn) != null) {
						Object[] match = query(parent, column.getParentColumn(),
								Collections.singletonList(keyColumn.getName()), parent, keyRow, null);
						if (match != null) {
							return match;
						}
					}
				}
				return null;
			} finally {
				// Timed in finally, so failed queries count too.
				add(lookUpQueryTime, uri, start);
			}
		}

		/**
		 * Runs the prepared SELECT selectColumn FROM table WHERE keys = ?.
		 * 
		 * @return {value of the first row} or null when no row matches
		 */
		private Object[] query(TableMapping table, String selectColumn, List<String> keys, TableMapping valueTable,
				OutRow outRow, Object surrogateKey) throws SQLException, ETLException {
			Map<String, PreparedStatement> statements = tableDeliveryPStmtMap.get(table.getMapURI());
			PreparedStatement ps = statements == null ? null
					: statements.get(JDBCUtil.getStatementKey(selectColumn, keys));
			if (ps == null) {
				throw new ETLException("CONSUMER_ERROR_NULL_PREPAREDSTATEMENT", table.getQualifiedName()); //$NON-NLS-1$
			}
			bindKeys(ps, 1, keys, valueTable, outRow, surrogateKey);
			ResultSet rs = ps.executeQuery();
			try {
				// Only the first column of the first row is read; further rows are ignored.
				return rs.next() ? new Object[] { rs.getObject(1) } : null;
			} finally {
				rs.close();
			}
		}

		private void bindKeys(PreparedStatement ps, int index, List<String> keys, TableMapping table, OutRow outRow,
				Object surrogateKey) throws SQLException, ETLException {
			for (String name : keys) {
				// A key named like the table's surrogate key binds the given key when one is
				// passed.
				if (surrogateKey != null && name.equalsIgnoreCase(table.getSurrogateKey())) {
					ps.setObject(index++, surrogateKey);
				} else {
					ColumnMapping column = getParentColumn(table, name);
					setValue(ps, index++, ModelUtil.getColumnValueFromOutRow(outRow, column), column);
				}
			}
		}

		private Object getValue(ColumnMapping column) throws SQLException, ETLException {
			String value = null;
			// The first predicate with a non-null value wins.
			for (Predicate predicate : column.getPredicates()) {
				value = ModelUtil.getValueFromInColumnMap(predicate, context.inColumnMap, context.rg.getType());
				if (value != null) {
					break;
				}
			}
			if (column.getTransformation() != null) {
				value = transform(column.getTransformation(), value);
			}
			// Null, or empty text for a non-character column, becomes the default; for example, ""
			// for an INTEGER column. Empty text stays for character columns.
			if (value == null || value.length() == 0 && !isCharacter(column.getSQLType())) {
				value = column.getDefaultValue();
			}
			return value;
		}

		private String transform(Transformation transform, String value) throws SQLException, ETLException {
			if (transform.getStatement() == null) {
				return value;
			}
			Context transformContext = context.with(transform.getReferObjs());
			if (transform.getType() == TransformType.LOCAL) {
				return evaluate(transform.getStatement(), value, transformContext);
			}
			// Parameters are substituted as text; each reference then becomes a ? bound as a
			// string in order of appearance.
			String statement = setParamsValuesForStatement(context.params, transform.getStatement());
			Matcher m = DB_REFERENCE.matcher(statement);
			StringBuffer sql = new StringBuffer();
			List<String> values = new ArrayList<String>();
			while (m.find()) {
				values.add(transformContext.reference(m.group(1)));
				m.appendReplacement(sql, "?"); //$NON-NLS-1$
			}
			m.appendTail(sql);
			// The statement is prepared and closed on every call; closing it also closes its
			// result set.
			PreparedStatement ps = con.prepareStatement(toQuery(sql.toString(), type));
			try {
				for (int i = 0; i < values.size(); i++) {
					ps.setString(i + 1, values.get(i));
				}
				ResultSet rs = ps.executeQuery();
				return rs.next() ? rs.getString(1) : null;
			} finally {
				ps.close();
			}
		}

		private Object nextKey(TableMapping table) throws ETLException {
			String name = table.getQualifiedName();
			AtomicInteger index = indexMap.get(name);
			if (index == null) {
				// putIfAbsent, then get, so threads racing on the first use share one counter;
				// with a seed of 41 the keys are 42, 43, and so on.
				indexMap.putIfAbsent(name, new AtomicInteger(JDBCUtil.getAutoIncrIDByDBKey(con, name,
						table.getSurrogateKey())));
				index = indexMap.get(name);
			}
			return Integer.valueOf(index.incrementAndGet());
		}
	}

	/**
	 * A DB transform is a query, or an expression that is selected alone in the database's form.
	 */
	private static String toQuery(String statement, DBType type) {
		String sql = statement.trim();
		if (QUERY.matcher(sql).matches()) {
			// Examples for 1+1: ORACLE gives SELECT 1+1 FROM DUAL, SQLSERVER gives SELECT 1+1, and
			// any other type gives VALUES (1+1).
			return sql;
		} else if (type == DBType.ORACLE) {
			return "SELECT " + sql + " FROM DUAL"; //$NON-NLS-1$ //$NON-NLS-2$
		} else if (type == DBType.SQLSERVER) {
			return "SELECT " + sql; //$NON-NLS-1$
		}
		return "VALUES (" + sql + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the column mapping of that name in the table, or a VARCHAR one when it has none
	 */
	private static ColumnMapping getParentColumn(TableMapping table, String name) {
		for (ColumnMapping column : table.getColumnMappings()) {
			if (name.equalsIgnoreCase(column.getName())) {
				return column;
			}
		}
		return ModelUtil.createColumnMapping(name, false, table);
	}

	private static boolean isCharacter(int sqlType) {
		// These types keep empty text and are cut to the column length; all others turn empty text
		// into NULL.
		return sqlType == Types.VARCHAR || sqlType == Types.CHAR || sqlType == Types.LONGVARCHAR
				|| sqlType == Types.CLOB || sqlType == Types.NVARCHAR || sqlType == Types.NCHAR;
	}

	/**
	 * Binds a value by the column's SQL type: text cut to the column length, numbers and
	 * timestamps parsed, other objects as they are.
	 */
	private static void setValue(PreparedStatement ps, int index, Object value, ColumnMapping column)
			throws SQLException, ETLException {
		int sqlType = column.getSQLType();
		// SQL NULL is set with the column's own type.
		if (value == null || !isCharacter(sqlType) && "".equals(value)) { //$NON-NLS-1$
			ps.setNull(index, sqlType);
			return;
		}
		if (!(value instanceof String)) {
			// Non-string values, such as keys from nextKey or values read back from lookups, are
			// bound as they are.
			ps.setObject(index, value);
			return;
		}
		String text = (String) value;
		try {
			switch (sqlType) {
			case Types.TIMESTAMP:
				ps.setTimestamp(index, new Timestamp(DateUtil.parseDate(new StringBuilder(text)).getTime()));
				break;
			case Types.DATE:
				ps.setDate(index, new java.sql.Date(DateUtil.parseDate(new StringBuilder(text)).getTime()));
				break;
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.BIGINT:
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				// Every numeric type is bound as a trimmed BigDecimal, so fitting "12.5" into an
				// INTEGER column is up to the driver.
				ps.setBigDecimal(index, new BigDecimal(text.trim()));
				break;
			default:
				// Text is cut only for character types with a positive length; other types are
				// bound as plain text.
				ps.setString(index, column.getLength() > 0 && isCharacter(sqlType)
						? StringUtil.truncateString(column.getLength(), text, true) : text);
			}
		} catch (IllegalArgumentException e) {
			// NumberFormatException is an IllegalArgumentException, so bad number text ends up
			// here, with the text and the column name.
			throw new ETLException("CONSUMER_ERROR_GET_REAL_VALUE", e, text, column.getName()); //$NON-NLS-1$
		}
	}
}
