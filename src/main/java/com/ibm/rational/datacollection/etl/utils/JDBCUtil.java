package com.ibm.rational.datacollection.etl.utils;

import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.FactTableMapping;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.DateUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.StringConstants;
import com.ibm.rational.datacollection.model.utils.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * All SQL of the ETL engine on the warehouse: the control tables in the CONFIG schema
 * (DCS_ETL_INFO, DCS_ETL_RUN, DCS_PROPERTIES, see conf/ddl), the statements generated for the
 * target tables of the table mappings, and their metadata.
 */
public class JDBCUtil {

	private static final Logger logger = Logger.getLogger(JDBCUtil.class);

	private static final String PROPERTY_ENABLED = "enabled"; //$NON-NLS-1$

	/**
	 * @return the column labels of the statement's result, in select order
	 */
	public static List<String> getSelectedColumnsFromPreparedStatement(PreparedStatement ps) throws SQLException,
			ETLException {
		ResultSetMetaData metaData = ps.getMetaData();
		List<String> result = new ArrayList<String>();
		// A driver may return null metadata for a statement that has not run yet. That counts as
		// no columns and ends in the exception below.
		int count = metaData == null ? 0 : metaData.getColumnCount();
		for (int i = 1; i <= count; i++) {
			result.add(metaData.getColumnLabel(i));
		}
		if (result.isEmpty()) {
			throw new ETLException("DBFETCHER_ERROR_RESOURCE_STATEMENT_NOCOLUMNS"); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * @return {modifiedSince (yyyy-MM-dd HH:mm:ss.SSS, may be null), loadType} of the resource of
	 *         the resource group URL, or null when no row exists
	 */
	public static String[] getResourceModifiedSince(Connection con, String rgURL, DCSResource resource)
			throws SQLException {
		PreparedStatement ps = con.prepareStatement("SELECT MODIFIED_SINCE, LOAD_TYPE FROM " + table("DCS_ETL_INFO") //$NON-NLS-1$ //$NON-NLS-2$
				+ " WHERE RG_URL = ? AND RESOURCE_NAME = ?"); //$NON-NLS-1$
		try {
			ps.setString(1, rgURL);
			ps.setString(2, resource.getName());
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			Timestamp ts = rs.getTimestamp(1);
			// A null MODIFIED_SINCE stays null inside the array, whereas a missing row makes the
			// whole result null.
			String modifiedSince = ts == null ? null : DateUtil.getDateFromMillis(StringConstants.TIMESTAMP_PATTERN, ts.getTime());
			return new String[] { modifiedSince, rs.getString(2) };
		} finally {
			ps.close();
		}
	}

	/**
	 * Writes the modified-since point and load type of a resource of the resource group URL.
	 * 
	 * @param modifiedSince yyyy-MM-dd HH:mm:ss.SSS, or null
	 * @param onlyIfMissing true to write the row only when the resource has none yet
	 * @return true when the row is written (or kept)
	 */
	public static boolean updateResourceModifiedSince(Connection con, DBType type, String rgURL,
			DCSResource resource, String modifiedSince, String loadType, boolean onlyIfMissing) {
		try {
			// Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss with an optional fraction. Any other
			// text throws IllegalArgumentException, which the catch below turns into a false
			// return.
			Timestamp ts = modifiedSince == null ? null : Timestamp.valueOf(modifiedSince);
			int count = 0;
			// The update runs first and an insert follows only when no row changed, so this method
			// writes at most one row per resource and resource group URL. With onlyIfMissing, an
			// existing row is left untouched and still counts as written.
			if (!onlyIfMissing) {
				PreparedStatement ps = con.prepareStatement("UPDATE " + table("DCS_ETL_INFO") //$NON-NLS-1$ //$NON-NLS-2$
						+ " SET MODIFIED_SINCE = ?, LOAD_TYPE = ? WHERE RG_URL = ? AND RESOURCE_NAME = ?"); //$NON-NLS-1$
				try {
					ps.setTimestamp(1, ts);
					ps.setString(2, loadType);
					ps.setString(3, rgURL);
					ps.setString(4, resource.getName());
					count = ps.executeUpdate();
				} finally {
					ps.close();
				}
			} else if (getResourceModifiedSince(con, rgURL, resource) != null) {
				return true;
			}
			// Count is 0 here when the update matched no row, or when onlyIfMissing found no row.
			if (count == 0) {
				PreparedStatement ps = con.prepareStatement("INSERT INTO " + table("DCS_ETL_INFO") //$NON-NLS-1$ //$NON-NLS-2$
						+ " (RG_URL, RESOURCE_NAME, MODIFIED_SINCE, LOAD_TYPE) VALUES (?, ?, ?, ?)"); //$NON-NLS-1$
				try {
					ps.setString(1, rgURL);
					ps.setString(2, resource.getName());
					ps.setTimestamp(3, ts);
					ps.setString(4, loadType);
					ps.executeUpdate();
				} finally {
					ps.close();
				}
			}
			return true;
		} catch (Exception e) {
			logger.error(ETLMessages.getServerString("JDBC_UTIL_ERROR_EXECUTE_STATEMENT", "DCS_ETL_INFO"), e); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	/**
	 * Records a run of the map group and resource group, with the resource group's repository item
	 * id as source id.
	 */
	public static void updateETLInfo(DBType type, String jdbcStr, MapGroup mg, TaskStatus status, ResourceGroup rg,
			boolean fullLoad) throws ETLException {
		updateETLInfo(type, jdbcStr, mg, status, rg, fullLoad, rg == null ? null : rg.getRepoItemID());
	}

	/**
	 * Records a run of the map group and resource group (null for a SQL map group) in DCS_ETL_RUN.
	 */
	public static void updateETLInfo(DBType type, String jdbcStr, MapGroup mg, TaskStatus status, ResourceGroup rg,
			boolean fullLoad, String sourceId) throws ETLException {
		// Each call opens and closes its own connection.
		Connection con = ConnectionPool.createConnection(type, jdbcStr, false, logger);
		try {
			PreparedStatement ps = con.prepareStatement("INSERT INTO " + table("DCS_ETL_RUN") //$NON-NLS-1$ //$NON-NLS-2$
					+ " (MAPGROUP, RESOURCE_GROUP, SOURCE_ID, STATUS, START_TIME, END_TIME, RETRIEVED_RESOURCES," //$NON-NLS-1$
					+ " PROCESSED_RESOURCES, FAILED_RESOURCES, INSERTED_ROWS, UPDATED_ROWS, FULL_LOAD)" //$NON-NLS-1$
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"); //$NON-NLS-1$
			try {
				ps.setString(1, mg.getName());
				ps.setString(2, rg == null ? null : rg.getName());
				ps.setString(3, sourceId);
				ps.setString(4, String.valueOf(status.getStatusType()));
				ps.setTimestamp(5, new Timestamp(status.getStartTime().get()));
				ps.setTimestamp(6, new Timestamp(status.getEndTime().get()));
				ps.setLong(7, status.getRetreivedResources().get());
				ps.setLong(8, status.getProcessedResources().get());
				ps.setLong(9, status.getFailedResources().get());
				ps.setLong(10, status.getInsertedRows().get());
				ps.setLong(11, status.getUpdatedRows().get());
				// F for a full load, D otherwise.
				ps.setString(12, fullLoad ? "F" : "D"); //$NON-NLS-1$ //$NON-NLS-2$
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			// Only SQLException is wrapped. The connection is closed in every case.
			throw new ETLException("JDBC_UTIL_ERROR_EXECUTE_STATEMENT", e, "DCS_ETL_RUN"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			ConnectionPool.closeConection(con);
		}
	}

	/**
	 * INSERT INTO table (surrogate key, columns of getInsertColumns) VALUES (?, ...).
	 */
	public static String generateInsertPreparedStatement(TableMapping table) throws SQLException, ETLException {
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		// The surrogate key is always the first column and the first mark. getInsertColumns leaves
		// it out so it is not listed twice, and callers bind in this order. For surrogate key ID
		// and columns NAME, id, CODE this gives INSERT INTO T (ID, NAME, CODE) VALUES (?, ?, ?).
		if (hasSurrogateKey(table)) {
			names.append(table.getSurrogateKey());
			marks.append("?"); //$NON-NLS-1$
		}
		for (ColumnMapping column : getInsertColumns(table)) {
			names.append(names.length() > 0 ? ", " : "").append(column.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			marks.append(marks.length() > 0 ? ", ?" : "?"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new StringBuilder("INSERT INTO ").append(table.getQualifiedName()).append(" (").append(names) //$NON-NLS-1$ //$NON-NLS-2$
				.append(") VALUES (").append(marks).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * UPDATE table SET (columns of getUpdateColumns) = ? WHERE (delivery keys, plus the surrogate
	 * key for a partition table) = ?.
	 */
	public static String generateUpdatetPreparedStatement(TableMapping table, boolean isPartition)
			throws SQLException, ETLException {
		StringBuilder sql = new StringBuilder("UPDATE ").append(table.getQualifiedName()).append(" SET "); //$NON-NLS-1$ //$NON-NLS-2$
		boolean first = true;
		for (ColumnMapping column : getUpdateColumns(table)) {
			sql.append(first ? "" : ", ").append(column.getName()).append(" = ?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			first = false;
		}
		List<String> keys = ModelUtil.getDeliveryKeyNamesFromTableMapping(table, isPartition);
		// Returns null when there is nothing to set or no key to match, so a table with only
		// delivery key columns gets no update statement. Bind the SET values first, then the keys
		// in list order.
		if (first || keys == null || keys.isEmpty()) {
			return null;
		}
		return sql.append(where(keys)).toString();
	}

	/**
	 * Prepares SELECT selectColumn (the first key column when null) FROM table WHERE keyColumns = ?
	 * on con and stores it, with its text, under the table's map URI and
	 * getStatementKey(selectColumn, keyColumns). Nothing is prepared for an empty key list or a
	 * statement already stored.
	 */
	public static void generateDeliveryKeysPreparedStatement(TableMapping table, List<String> keyColumns,
			Connection con, Map<String, Map<String, PreparedStatement>> deliveryKeysPStmtMap, String selectColumn,
			Map<String, Map<String, String>> tableDeliveryPSStrMap, Logger logger, boolean isBatch)
			throws SQLException, ETLException {
		if (keyColumns == null || keyColumns.isEmpty()) {
			return;
		}
		String mapURI = table.getMapURI();
		String key = getStatementKey(selectColumn, keyColumns);
		Map<String, PreparedStatement> statements = deliveryKeysPStmtMap.get(mapURI);
		if (statements == null) {
			statements = new HashMap<String, PreparedStatement>();
			deliveryKeysPStmtMap.put(mapURI, statements);
		}
		// A statement is prepared once per map URI and key, then reused. Stored statements stay
		// open, and this method never closes them.
		if (statements.containsKey(key)) {
			return;
		}
		// When no select column is given, the first key column is selected.
		String sql = new StringBuilder("SELECT ").append(selectColumn == null ? keyColumns.get(0) : selectColumn) //$NON-NLS-1$
				.append(" FROM ") //$NON-NLS-1$
				.append(table.getQualifiedName()).append(where(keyColumns)).toString();
		statements.put(key, con.prepareStatement(sql));
		if (tableDeliveryPSStrMap != null) {
			Map<String, String> texts = tableDeliveryPSStrMap.get(mapURI);
			if (texts == null) {
				texts = new HashMap<String, String>();
				tableDeliveryPSStrMap.put(mapURI, texts);
			}
			texts.put(key, sql);
		}
		if (logger != null) {
			logger.trace("Generate the delivery key statement: " + sql); //$NON-NLS-1$
		}
	}

	/**
	 * Prepares the insert of a placeholder row into the parent table of a lookup column whose
	 * not-match rule is INSERT: the parent's surrogate key and the lookup key columns. It is stored
	 * under getPHKey(lookupColumn).
	 */
	public static void generatePHPreparedStatement(Connection con, LookupColumnMapping lookupColumn,
			Map<String, PreparedStatement> phStmtMap, Map<String, String> phPSStrMap, Logger logger)
			throws SQLException, ETLException {
		String key = getPHKey(lookupColumn);
		// Only the INSERT not-match rule gets a placeholder statement. Other rules, and keys
		// already stored, return without preparing anything.
		if (lookupColumn.getNotMatchType() != NotMatchType.INSERT
				|| phStmtMap.containsKey(key)) {
			return;
		}
		TableMapping parent = lookupColumn.getParentTableMapping();
		// The parent must name a surrogate key. It is always the first bound value, followed by
		// the lookup key columns in getLookupKeyNames order.
		StringBuilder names = new StringBuilder(parent.getSurrogateKey());
		StringBuilder marks = new StringBuilder("?"); //$NON-NLS-1$
		for (String name : getLookupKeyNames(lookupColumn)) {
			names.append(", ").append(name); //$NON-NLS-1$
			marks.append(", ?"); //$NON-NLS-1$
		}
		String sql = new StringBuilder("INSERT INTO ").append(parent.getQualifiedName()).append(" (").append(names) //$NON-NLS-1$ //$NON-NLS-2$
				.append(") VALUES (").append(marks).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		phStmtMap.put(key, con.prepareStatement(sql));
		if (phPSStrMap != null) {
			phPSStrMap.put(key, sql);
		}
		if (logger != null) {
			logger.trace("Generate the placeholder statement: " + sql); //$NON-NLS-1$
		}
	}

	/**
	 * @return the largest surrogate key in the table, 0 when it is empty
	 */
	public static int getAutoIncrIDByDBKey(Connection con, String qualifiedTableName, String surrogateKey)
			throws ETLException {
		try {
			PreparedStatement ps = con.prepareStatement("SELECT MAX(" + surrogateKey + ") FROM " + qualifiedTableName); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				ResultSet rs = ps.executeQuery();
				// MAX over an empty table gives one row holding SQL NULL, which getInt reads as 0.
				return rs.next() ? rs.getInt(1) : 0;
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ETLException("JDBC_UTIL_ERROR_EXECUTE_STATEMENT", e, qualifiedTableName); //$NON-NLS-1$
		}
	}

	/**
	 * Reads the warehouse metadata of every table of every stored map group (with partition and
	 * lookup parent tables) into its column mappings: SQL type, length, scale and, where the mapping
	 * has none, the column default.
	 */
	public static void setColumnMappings(DBType type, String jdbcStr) throws ETLException {
		// Insertion order is kept, and a table reached from several map groups is read once.
		Set<TableMapping> tables = new LinkedHashSet<TableMapping>();
		Set<String> ids = MapGroupStorage.getMapGroupURIs();
		if (ids != null) {
			for (String id : ids) {
				MapGroup mg = MapGroupStorage.getMapGroup(id);
				if (mg != null) {
					addTables(mg.getContainedTableMappings(), tables);
					for (DCSResource resource : mg.getContainedResources()) {
						addTables(resource.getTableMappings(), tables);
					}
				}
			}
		}
		if (tables.isEmpty()) {
			logger.warn(ETLMessages.getServerString("JDBC_UTIL_ERROR_EMPTY_MAPGROUP")); //$NON-NLS-1$
			return;
		}
		Connection con = ConnectionPool.createConnection(type, jdbcStr, false, logger);
		try {
			DatabaseMetaData metaData = con.getMetaData();
			for (TableMapping table : tables) {
				Map<String, Object[]> columns = new HashMap<String, Object[]>();
				try {
					ResultSet rs = metaData.getColumns(null, table.getDBSchema(), table.getName(), null);
					try {
						while (rs.next()) {
							// Names are upper-cased with Locale.ENGLISH so that mapping names
							// match case-insensitively whatever the default locale. getInt reads a
							// null COLUMN_SIZE or DECIMAL_DIGITS as 0.
							columns.put(rs.getString("COLUMN_NAME").toUpperCase(Locale.ENGLISH), new Object[] { //$NON-NLS-1$
									rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									rs.getString("COLUMN_DEF") }); //$NON-NLS-1$
						}
					} finally {
						rs.close();
					}
				} catch (SQLException e) {
					// A metadata failure on one table aborts the whole run, whereas a table or
					// column that is not found is only logged.
					throw new ETLException("JDBC_UTIL_ERROR_GET_METADATA", e, table.getQualifiedName()); //$NON-NLS-1$
				}
				// When no columns come back for this schema and name, the table is logged and
				// skipped.
				if (columns.isEmpty()) {
					logger.error(ETLMessages.getServerString("JDBC_UTIL_ERROR_GET_METADATA", table.getQualifiedName())); //$NON-NLS-1$
					continue;
				}
				for (ColumnMapping column : table.getColumnMappings()) {
					Object[] info = column.getName() == null ? null
							: columns.get(column.getName().toUpperCase(Locale.ENGLISH));
					if (info == null) {
						logger.error(ETLMessages.getServerString("JDBC_UTIL_ERROR_COLUMN_NOT_EXIST", column.getName(), //$NON-NLS-1$
								table.getQualifiedName()));
						continue;
					}
					column.setSQLType((Integer) info[0]);
					column.setLength((Integer) info[1]);
					column.setScale((Integer) info[2]);
					// A default already set in the mapping wins over the database default.
					if (column.getDefaultValue() == null && info[3] != null) {
						column.setDefaultValue(getDefaultValue((String) info[3]));
					}
				}
			}
		} catch (SQLException e) {
			throw new ETLException("JDBC_UTIL_ERROR_GET_METADATA", e, jdbcStr); //$NON-NLS-1$
		} finally {
			ConnectionPool.closeConection(con);
		}
	}

	/**
	 * Writes a row (load type D, no modified-since) for each resource of the given map groups in
	 * the resource group that has none yet, so that every resource of a delta resource group has
	 * its row.
	 */
	public static void syncResourceGroupModifiedSince(DBType type, String jdbcStr, List<String> mapGroupIds,
			ResourceGroup rg) throws ETLException {
		Set<DCSResource> resources = new LinkedHashSet<DCSResource>();
		for (String id : mapGroupIds) {
			MapGroup mg = MapGroupStorage.getMapGroup(id);
			// Only resources that belong to both a listed map group and the base resource group
			// are synced. The set keeps each resource once across map groups.
			if (mg != null && rg.getBaseResourceGroup() != null) {
				for (DCSResource resource : mg.getContainedResources()) {
					if (rg.getBaseResourceGroup().getResources().contains(resource)) {
						resources.add(resource);
					}
				}
			}
		}
		// onlyIfMissing is true, so existing rows keep their modified-since point and load type.
		writeModifiedSince(type, jdbcStr, rg.getURL(), resources, null, "D", true); //$NON-NLS-1$
	}

	/**
	 * Writes the modified-since point and load type set by a user on the named resource group into
	 * the rows of all resources of its base resource group.
	 * 
	 * @param modifiedSince a timestamp (yyyy-MM-dd[ HH:mm:ss[.SSS]]) or null
	 */
	public static void updateResourceGroupModifiedSince(DBType type, String jdbcStr, String rgName,
			String modifiedSince, String loadType) throws ETLException {
		ResourceGroup rg = MapGroupStorage.getResourceGroupFromStorage(rgName);
		// Without a stored resource group, or without its base resource group, nothing is written
		// and no error is raised.
		if (rg == null || rg.getBaseResourceGroup() == null) {
			return;
		}
		String ms = null;
		if (modifiedSince != null && modifiedSince.trim().length() > 0) {
			ms = modifiedSince.trim();
			// A value of exactly 10 characters is taken as a bare yyyy-MM-dd date and gets
			// midnight appended, because Timestamp.valueOf rejects a date alone. A blank value is
			// written as null.
			ms = ms.length() == 10 ? ms + " 00:00:00.000" : ms; //$NON-NLS-1$
		}
		writeModifiedSince(type, jdbcStr, rg.getURL(), rg.getBaseResourceGroup().getResources(), ms,
				loadType == null ? "D" : loadType, false); //$NON-NLS-1$
	}

	/**
	 * @return the "enabled" property in the warehouse; false when it is not set
	 */
	public static boolean isDccEnabled(DBType type, String jdbcStr) throws ETLException {
		Connection con = ConnectionPool.createConnection(type, jdbcStr, false, logger);
		try {
			PreparedStatement ps = con.prepareStatement("SELECT PROP_VALUE FROM " + table("DCS_PROPERTIES") //$NON-NLS-1$ //$NON-NLS-2$
					+ " WHERE NAME = ?"); //$NON-NLS-1$
			try {
				ps.setString(1, PROPERTY_ENABLED);
				ResultSet rs = ps.executeQuery();
				// Boolean.parseBoolean is true only for "true" in any letter case. A missing row
				// or a null value reads as false.
				return rs.next() && Boolean.parseBoolean(rs.getString(1));
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ETLException("JDBC_UTIL_ERROR_EXECUTE_STATEMENT", e, "DCS_PROPERTIES"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			ConnectionPool.closeConection(con);
		}
	}

	/**
	 * Sets the "enabled" property in the warehouse to true.
	 */
	public static void enableDcc(DBType type, String jdbcStr) throws ETLException {
		setDccEnabled(type, jdbcStr, true);
	}

	/**
	 * Sets the "enabled" property in the warehouse to false.
	 */
	public static void disableDcc(DBType type, String jdbcStr) throws ETLException {
		setDccEnabled(type, jdbcStr, false);
	}

	/**
	 * @return the start time (yyyy-MM-dd HH:mm:ss.SSS) of the last successful run of the map group
	 *         for the resource group (any, when null), or null when there is none
	 */
	public static String getLastRunTime(DBType type, String jdbcStr, String rgName, String mapGroup)
			throws ETLException {
		Connection con = ConnectionPool.createConnection(type, jdbcStr, false, logger);
		try {
			PreparedStatement ps = con.prepareStatement("SELECT MAX(START_TIME) FROM " + table("DCS_ETL_RUN") //$NON-NLS-1$ //$NON-NLS-2$
					+ " WHERE MAPGROUP = ? AND STATUS = ?" + (rgName == null ? "" : " AND RESOURCE_GROUP = ?")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try {
				ps.setString(1, mapGroup);
				// This matches the text updateETLInfo stores, String.valueOf of the status type.
				ps.setString(2, String.valueOf(TaskStatusType.Success));
				if (rgName != null) {
					ps.setString(3, rgName);
				}
				ResultSet rs = ps.executeQuery();
				// MAX returns one row holding SQL NULL when no run matches, so the result is null
				// in that case.
				Timestamp ts = rs.next() ? rs.getTimestamp(1) : null;
				return ts == null ? null : DateUtil.getDateFromMillis(StringConstants.TIMESTAMP_PATTERN, ts.getTime());
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ETLException("JDBC_UTIL_ERROR_EXECUTE_STATEMENT", e, "DCS_ETL_RUN"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			ConnectionPool.closeConection(con);
		}
	}

	/**
	 * @return the key under which generateDeliveryKeysPreparedStatement stores a statement
	 */
	public static String getStatementKey(String selectColumn, List<String> keyColumns) {
		// The key list's toString keeps order, so [A, B] and [B, A] give different keys. A null
		// select column gives "null|[A, B]", which differs from naming A explicitly even though
		// the SQL is the same.
		return selectColumn + "|" + keyColumns; //$NON-NLS-1$
	}

	/**
	 * @return the key under which generatePHPreparedStatement stores a statement
	 */
	public static String getPHKey(LookupColumnMapping lookupColumn) {
		return lookupColumn.getTableMapping().getMapURI() + "|" + lookupColumn.getName(); //$NON-NLS-1$
	}

	/**
	 * @return the names of the parent table columns the lookup keys match, in order, once each
	 */
	public static List<String> getLookupKeyNames(LookupColumnMapping lookupColumn) {
		Set<String> names = new LinkedHashSet<String>();
		// A repeated key name keeps its first position.
		for (LookupKey key : lookupColumn.getLookupKeys()) {
			names.add(key.getName());
		}
		return new ArrayList<String>(names);
	}

	/**
	 * @return the column mappings bound by the insert statement, in order: all but the one
	 *         named as the surrogate key, once per name
	 */
	public static List<ColumnMapping> getInsertColumns(TableMapping table) {
		List<ColumnMapping> result = new ArrayList<ColumnMapping>();
		Set<String> names = new LinkedHashSet<String>();
		if (hasSurrogateKey(table)) {
			names.add(table.getSurrogateKey().toUpperCase(Locale.ENGLISH));
		}
		for (ColumnMapping column : table.getColumnMappings()) {
			// Names are compared upper-cased, so the first mapping of a name is kept and later
			// ones in any case are dropped. Mappings without a name are skipped.
			if (column.getName() != null && names.add(column.getName().toUpperCase(Locale.ENGLISH))) {
				result.add(column);
			}
		}
		return result;
	}

	/**
	 * @return the column mappings set by the update statement, in order: the insert columns that
	 *         are no delivery keys
	 */
	public static List<ColumnMapping> getUpdateColumns(TableMapping table) {
		List<ColumnMapping> result = new ArrayList<ColumnMapping>();
		for (ColumnMapping column : getInsertColumns(table)) {
			// Delivery keys are matched in the WHERE clause and never set.
			if (!column.isDeliveryKey()) {
				result.add(column);
			}
		}
		return result;
	}

	/**
	 * @return true when the table mapping names a surrogate key
	 */
	public static boolean hasSurrogateKey(TableMapping table) {
		return table.getSurrogateKey() != null && table.getSurrogateKey().length() > 0;
	}

	private static void setDccEnabled(DBType type, String jdbcStr, boolean enabled) throws ETLException {
		Connection con = ConnectionPool.createConnection(type, jdbcStr, false, logger);
		try {
			PreparedStatement ps = con.prepareStatement("UPDATE " + table("DCS_PROPERTIES") //$NON-NLS-1$ //$NON-NLS-2$
					+ " SET PROP_VALUE = ? WHERE NAME = ?"); //$NON-NLS-1$
			int count;
			try {
				ps.setString(1, String.valueOf(enabled));
				ps.setString(2, PROPERTY_ENABLED);
				count = ps.executeUpdate();
			} finally {
				ps.close();
			}
			// When no row for the property exists yet, it is inserted instead.
			if (count == 0) {
				ps = con.prepareStatement("INSERT INTO " + table("DCS_PROPERTIES") + " (NAME, PROP_VALUE) VALUES (?, ?)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				try {
					ps.setString(1, PROPERTY_ENABLED);
					ps.setString(2, String.valueOf(enabled));
					ps.executeUpdate();
				} finally {
					ps.close();
				}
			}
		} catch (SQLException e) {
			throw new ETLException("JDBC_UTIL_ERROR_EXECUTE_STATEMENT", e, "DCS_PROPERTIES"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			ConnectionPool.closeConection(con);
		}
	}

	private static void writeModifiedSince(DBType type, String jdbcStr, String rgURL, Iterable<DCSResource> resources,
			String modifiedSince, String loadType, boolean onlyIfMissing) throws ETLException {
		Connection con = ConnectionPool.createConnection(type, jdbcStr, false, logger);
		try {
			// The first resource that fails stops the loop. Rows already written for earlier
			// resources are not undone here.
			for (DCSResource resource : resources) {
				if (!updateResourceModifiedSince(con, type, rgURL, resource, modifiedSince, loadType, onlyIfMissing)) {
					throw new ETLException("ETL_ERROR_FAILED_UPDATE_MODIFIEDSINCE", resource); //$NON-NLS-1$
				}
			}
		} finally {
			ConnectionPool.closeConection(con);
		}
	}

	private static void addTables(List<TableMapping> list, Set<TableMapping> tables) {
		for (TableMapping table : list) {
			// add returns false for a table already collected, which also ends the recursion when
			// mappings refer to each other.
			if (table != null && tables.add(table)) {
				if (table instanceof FactTableMapping) {
					FactTableMapping partition = ((FactTableMapping) table).getPartitionTableMapping();
					if (partition != null) {
						addTables(Collections.<TableMapping> singletonList(partition), tables);
					}
				}
				List<LookupColumnMapping> lookups = ModelUtil.getLookupColumnsFromTableMapping(table);
				if (lookups != null) {
					for (LookupColumnMapping lookup : lookups) {
						if (lookup.getParentTableMapping() != null) {
							addTables(Collections.singletonList(lookup.getParentTableMapping()), tables);
						}
					}
				}
			}
		}
	}

	/**
	 * A column default as the metadata gives it: ((n)) and (text) as SQL Server writes them,
	 * 'text' quoted.
	 */
	private static String getDefaultValue(String columnDef) {
		String value = columnDef.trim();
		value = StringUtil.getDBVarcharValue(value, StringConstants.DEFAULT_NUMERIC_PATTERN);
		value = StringUtil.getDBVarcharValue(value, StringConstants.DEFAULT_VARCHAR_PATTERN);
		// This check runs before the quotes are handled, so only an unquoted NULL means no
		// default.
		if ("NULL".equalsIgnoreCase(value)) { //$NON-NLS-1$
			return null;
		}
		return StringUtil.getDBVarcharValue(value, StringConstants.DB_VARCHAR_REG);
	}

	private static String where(List<String> keys) {
		StringBuilder sql = new StringBuilder(" WHERE "); //$NON-NLS-1$
		for (int i = 0; i < keys.size(); i++) {
			// For keys [A, B] this gives " WHERE A = ? AND B = ?".
			sql.append(i > 0 ? " AND " : "").append(keys.get(i)).append(" = ?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return sql.toString();
	}

	private static String table(String name) {
		return StringUtil.getDBSchema("CONFIG") + "." + name; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
