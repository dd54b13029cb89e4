/*
 * Drains ResourceRow items from a shared DataStorage queue on its own thread and writes each row
 * into the target tables of one resource through prepared insert and update statements. call()
 * first picks the resource's table mappings that this consumer was given. On the first polled row
 * it prepares statements through initialize, which runs initializeETLStorage and then
 * initializeTable for each table. It then loops, filtering, projecting, de-duplicating and
 * delivering rows until the queue is empty and ended or the consumer is cancelled. The TaskStatus
 * totals and indexMap are passed in from outside, while the per-table audit maps are filled during
 * the run, written to the data logger and cleared in call()'s finally block, which also closes
 * every prepared statement.
 */
package com.ibm.rational.datacollection.etl.consumer;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.utils.ETLExecutionUtil;
import com.ibm.rational.datacollection.etl.utils.ExceptionUtil;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.etl.utils.LoggerUtil;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.DeliveryType;
import com.ibm.rational.datacollection.model.FactTableMapping;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.InRow;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.utils.DateUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Each instance holds one connection. The totals taken from TaskStatus and indexMap come from the
 * caller, while the HashMap and LinkedHashMap fields are plain maps used from call() and its
 * private helpers.
 */
public class DataConsumer implements Callable<Void> {
	/**
	 * These four totals are taken from the TaskStatus given to the constructor and stay null when
	 * none is given, so every update to them is guarded by a null check.
	 */
	private AtomicLong processedResources = null;
	private AtomicLong failedResources = null;
	private AtomicLong insertedRows = null;
	private AtomicLong updatedRows = null;
	private Logger logger = null;
	private Logger logger_data = null;
	private ResourceGroup rg = null;
	private DBType type = null;
	private DCSResource resource = null;
	private Connection con = null;
	/**
	 * Holds the next surrogate key value per qualified table name, seeded in initializeETLStorage
	 * from JDBCUtil.getAutoIncrIDByDBKey; putIfAbsent keeps whichever entry was stored first.
	 */
	private ConcurrentMap<String, AtomicInteger> indexMap = null;
	private DataStorage<ResourceRow> storage = null;
	/**
	 * Holds the lookup statements built by JDBCUtil.generatePHPreparedStatement, keyed as that
	 * method chooses; they are closed and the map set to null in call()'s finally block.
	 */
	private Map<String, PreparedStatement> phStmtMap = null;
	private Map<String, String> phPSStrMap = null;
	/**
	 * Holds the SQL text of each table's statements, keyed by map URI, in the same slot order as
	 * tablePStmtMap: insert at index 0 and update at index 1 when there is one.
	 */
	private Map<String, String[]> tablePSStrMap = null;
	private Map<String, Map<String, String>> tableDeliveryPSStrMap = null;
	/**
	 * The per-table audit counters are keyed by map URI, created by initializeAuditMap, handed to
	 * ETLExecutionUtil on every row, and logged and dropped at the end of call().
	 */
	private Map<String, AtomicInteger> tableInRowsMap = null;
	private Map<String, AtomicInteger> tableUpRowsMap = null;
	private Map<String, AtomicInteger> tableQueryCacheHitMap = null;
	private Map<String, AtomicInteger> tableQueryCacheMissMap = null;
	private Map<String, AtomicLong> tableSQLTimeMap = null;
	private Map<String, AtomicLong> tableTransformFilterTimeMap = null;
	private Map<String, AtomicLong> tableTransformTimeMap = null;
	private Map<String, AtomicLong> tableTransformLookUpQueryTimeMap = null;
	private Map<String, AtomicLong> tableTransformLookUpLockTimeMap = null;
	private Map<String, AtomicLong> tableTransformLockTimeMap = null;
	private Map<String, AtomicLong> tableTransformCheckDKTimeMap = null;
	private Map<String, AtomicLong> tableTransformPHTimeMap = null;
	/**
	 * Maps each map URI to its qualified table name. It is a LinkedHashMap, so audit lines are
	 * written in the order the tables were first registered.
	 */
	private Map<String, String> tableMapMap = null;
	/**
	 * In batch mode, executePreparedStatementBatch is called after each resource row with false
	 * and once after the loop with true.
	 */
	private boolean isBatch = false;
	private String startTime = null;
	/**
	 * The field is volatile because cancel() may set it from another thread while call() checks it
	 * between tables and rows.
	 */
	protected volatile boolean isCancelled = false;
	private List<TableMapping> containedTMs = null;
	/**
	 * The constructor only stores references: a null type falls back to DB2 and a null logger to
	 * the ETL logger for this class. No statement is prepared until call() receives its first row.
	 */
	public DataConsumer(DataStorage<ResourceRow> storage, ResourceGroup rg, List<TableMapping> containedTMs,
			DCSResource resource, Connection con, DBType type, ConcurrentMap<String, AtomicInteger> indexMap,
			TaskStatus status, Logger logger, boolean isBatch, String startTime) {
		this.storage = storage;
		this.rg = rg;
		this.containedTMs = containedTMs;
		this.resource = resource;
		this.con = con;
		this.indexMap = indexMap;
		this.isBatch = isBatch;
		this.startTime = startTime;
		if (status != null) {
			this.processedResources = status.getProcessedResources();
			this.failedResources = status.getFailedResources();
			this.insertedRows = status.getInsertedRows();
			this.updatedRows = status.getUpdatedRows();
		}
		if (type == null)
			this.type = DBType.DB2;
		else
			this.type = type;
		if (logger == null)
			this.logger = LoggerUtil.getETLLogger(DataConsumer.class.getName());
		else {
			this.logger = logger;
		}
		// The data logger receives one audit line per table mapping in call()'s finally block.
		this.logger_data = LoggerUtil.getETLDataLogger("dccetldata");
		this.phStmtMap = new HashMap<String, PreparedStatement>();
	}

	@Override
	public Void call() throws Exception {
		// If the resource, connection or table list is missing, call() returns at once without
		// touching the queue.
		if (this.resource == null || this.con == null || this.containedTMs == null) {
			return null;
		}

		List<TableMapping> tempTables = this.resource.getTableMappings();
		if (tempTables.size() == 0) {
			this.logger.error(ETLMessages.getServerString("CONSUMER_ERROR_NO_TABLES", this.resource));
			return null;
		}
		// The loop keeps this resource's mappings that appear in containedTMs, in the resource's
		// order. A fact table's partition mapping is collected and removed afterwards, because
		// initialize() prepares it together with its fact table rather than treating it as a
		// separate entry in the row loop.
		List<TableMapping> tables = new ArrayList<TableMapping>();
		List<TableMapping> removedTables = new ArrayList<TableMapping>();
		for (TableMapping tm : tempTables) {
			if (this.containedTMs.contains(tm)) {
				tables.add(tm);
				if ((tm instanceof FactTableMapping)) {
					TableMapping partitionTM = ((FactTableMapping) tm).getPartitionTableMapping();
					if (partitionTM != null)
						removedTables.add(partitionTM);
				}
			}
		}
		// When every mapping was filtered out, the same error is logged as for a resource without
		// tables.
		if (tables.size() == 0) {
			this.logger.error(ETLMessages.getServerString("CONSUMER_ERROR_NO_TABLES", this.resource));
			return null;
		}
		if (removedTables.size() > 0) {
			tables.removeAll(removedTables);
		}
		this.logger.info(ETLMessages.getServerString("CONSUMER_INFO_PROCESS_BEGIN", this.resource));
		// The thread name is captured now so the audit lines written in the finally block can name
		// it.
		String threadName = Thread.currentThread().getName();

		boolean isInitialized = false;
		// These per-call maps are keyed by map URI and filled by initialize(). tableInColumnsMap
		// instead records the projected rows already delivered per table, and is used to skip
		// duplicates.
		Map<String, PreparedStatement[]> tablePStmtMap = new HashMap<String, PreparedStatement[]>();
		Map<String, Boolean[]> tableInsertOrUpdateMap = new HashMap<String, Boolean[]>();
		Map<String, Map<String, PreparedStatement>> tableDeliveryPStmtMap = new HashMap<String, Map<String, PreparedStatement>>();
		Map<String, List<InRow>> tableInColumnsMap = new HashMap<String, List<InRow>>();
		Map<String, List<DataFilter>> tableFiltersMap = new HashMap<String, List<DataFilter>>();
		Map<String, List<ColumnMapping>> tableColumnsMap = new HashMap<String, List<ColumnMapping>>();

		// Replace actions run before any row is read and cover all of the resource's mappings, not
		// only those in containedTMs.
		List<String> replaceTables = ModelUtil.getReplaceTablesFromList(tempTables);
		if ((replaceTables != null) && (replaceTables.size() > 0)) {
			ETLExecutionUtil.executeReplaceAction(this.con, this.type, replaceTables);
		}
		// sumReadTime accumulates milliseconds spent waiting in poll and sumDeliverTime
		// milliseconds spent processing; both are reported in the end message.
		long sumReadTime = 0L;
		long sumDeliverTime = 0L;
		int cProcessedResource = 0;
		try {
			// The loop keeps running on an empty queue until the storage is marked ended, so the
			// producer must end the storage for a normal exit; cancellation is the only other way
			// out.
			while (!this.isCancelled && (!this.storage.isEmpty() || !this.storage.isEnded())) {
				// poll with a timeout instead of blocking, so the loop condition is re-checked when the queue is empty
				long stime = System.currentTimeMillis();

				// poll returns null on timeout, and in that case only the timing sums change for
				// this iteration.
				ResourceRow resourceRow = this.storage.poll(ETLConstants.POLL_QUEUE_WAIT_TIMEOUT,
						TimeUnit.MILLISECONDS);
				long rtime = System.currentTimeMillis();
				if (resourceRow != null) {
					// Statements are prepared only when the first row arrives, so a resource that
					// yields no rows opens no statements; isInitialized also gates the final batch
					// flush.
					if (!isInitialized) {
						initialize(tables, tablePStmtMap, tableDeliveryPStmtMap, tableInsertOrUpdateMap, tableFiltersMap,
								tableColumnsMap);
						isInitialized = true;
					}
					List<InRow> inRows = resourceRow.getInRows();
					try {
						// Each resource row is applied to every table in turn; for each table,
						// every InRow is filtered, projected onto that table's columns, checked
						// against rows already delivered, then written.
						for (TableMapping table : tables) {
							String mapName = table.getMapURI();
							// The filter timer covers filtering, projection and the duplicate
							// check, in nanoseconds from DateUtil.getDurationNano.
							AtomicLong filterTime = this.tableTransformFilterTimeMap.get(mapName);
							if (this.isCancelled) {
								break;
							}
							for (InRow inRow : inRows) {
								if (this.isCancelled) {
									break;
								}
								long filterStartT = System.nanoTime();
								// A true result excludes the row for this table; only rows for
								// which it returns false are delivered.
								boolean isFiltered = ModelUtil.isInRowFilted(this.rg, tableFiltersMap.get(mapName),
										inRow.getInColumns());
								if (!isFiltered) {
									String tableMapURI = table.getMapURI();
									List<InRow> tableInRows = tableInColumnsMap.get(tableMapURI);
									if (tableInRows == null) {
										tableInRows = new ArrayList<InRow>();
										tableInColumnsMap.put(tableMapURI, tableInRows);
									} else if (tableInRows.size() == ETLConstants.DEFAULT_ETL_STORAGE_SIZE) {
										tableInRows.clear();
									}
									// For a fact table with a partition, this list also holds the
									// partition's extra columns, merged in initialize(), so one
									// projection serves both tables.
									List<ColumnMapping> tableColumns = tableColumnsMap.get(mapName);
									InRow tableInRow = ModelUtil.getInColumnsFromTableMappings(tableColumns, inRow,
											this.rg);
									// A null projection, or one equal to a row already delivered
									// for this table, is skipped but still timed; the check relies
									// on InRow equality.
									if ((tableInRow == null) || (tableInRows.contains(tableInRow))) {
										filterTime.addAndGet(DateUtil.getDurationNano(filterStartT));
									} else {
										tableInRows.add(tableInRow);
										Map<String, InColumn> inColumnMap = tableInRow.getInColumns();
										filterTime.addAndGet(DateUtil.getDurationNano(filterStartT));

										if (this.isCancelled) {
											break;
										}
										try {
											// Writes one projected row for one table. The shared
											// statement, index, audit and cache maps are passed in
											// so the row counts and timings land in this
											// consumer's maps and the TaskStatus totals.
											ETLExecutionUtil.executePreparedStatement(this.con, this.type,
													this.resource, table, inColumnMap, this.indexMap, tablePStmtMap,
													tableInsertOrUpdateMap, this.phStmtMap, tableDeliveryPStmtMap,
													this.rg, this.insertedRows, this.updatedRows, this.logger,
													this.tableTransformTimeMap, this.tableTransformLookUpQueryTimeMap,
													this.tableTransformLookUpLockTimeMap, this.tableTransformPHTimeMap,
													this.tableTransformLockTimeMap, this.tableTransformCheckDKTimeMap,
													this.tableSQLTimeMap, this.tableInRowsMap, this.tableUpRowsMap,
													this.tableQueryCacheHitMap, this.tableQueryCacheMissMap,
													this.tablePSStrMap, this.tableDeliveryPSStrMap, this.phPSStrMap,
													this.isBatch, this.startTime);
										} catch (Exception e) {
											throw e;
										}
									}
								} else {
									filterTime.addAndGet(DateUtil.getDurationNano(filterStartT));
								}
							}
						}
					} catch (Exception e) {
						// Any failure while handling a resource row counts that row once as failed
						// and ends call() with an ETLException; the finally block still closes the
						// statements and writes the audit data.
						if (this.failedResources != null) {
							this.failedResources.incrementAndGet();
						}
						this.logger.error(ExceptionUtil.getExceptionMessageFromThrowable(e));
						throw new ETLException("CONSUMER_ERROR_PROCESS_RESOURCE", e);
					}
					// This point is also reached when cancellation broke out of the table loop, so
					// such a partly handled row is counted as processed.
					cProcessedResource++;
					if (this.processedResources != null) {
						this.processedResources.incrementAndGet();
					}
					// Every 100 resource rows the duplicate lists are cleared, so duplicates are
					// only detected within a span of up to 100 resource rows; for example, rows
					// 101 to 200 start with empty lists.
					if (cProcessedResource % 100 == 0) {
						tableInColumnsMap.clear();
						this.logger.debug(
								new StringBuilder("The consumer of the resource \"").append(this.resource).append("\"")
										.append(" has processed ").append(cProcessedResource).append(" resources.")
										.toString());
					}
					// This total is shared by all consumers of the group, so whichever consumer
					// brings it to a multiple of 1000 logs the message.
					if ((this.processedResources != null) && (this.processedResources.get() % 1000L == 0L)) {
						this.logger.debug(new StringBuilder("All consumers for the resource group has processed ")
								.append(this.processedResources.intValue()).append(" resources.").toString());
					}
					// In batch mode the statements filled for this resource row are flushed before
					// the next poll.
					if ((this.isBatch) && (!this.isCancelled)) {
						try {
							ETLExecutionUtil.executePreparedStatementBatch(this.con, tables, tablePStmtMap,
									tableInsertOrUpdateMap, this.tablePSStrMap, this.tableInRowsMap, this.tableUpRowsMap,
									this.tableSQLTimeMap, this.tableTransformTimeMap, this.logger, false);
						} catch (Exception e) {
							throw e;
						}
					}
				}
				long dtime = System.currentTimeMillis();

				// Both sums also include the iterations in which poll returned null.
				sumReadTime += rtime - stime;
				sumDeliverTime += dtime - rtime;
			}
			// The final flush, with true as the last argument, runs only in batch mode, only if
			// statements were prepared, and only if not cancelled; its time is added to the
			// delivery sum.
			if ((this.isBatch) && (isInitialized) && (!this.isCancelled)) {
				long time = System.currentTimeMillis();
				try {
					ETLExecutionUtil.executePreparedStatementBatch(this.con, tables, tablePStmtMap,
							tableInsertOrUpdateMap, this.tablePSStrMap, this.tableInRowsMap, this.tableUpRowsMap,
							this.tableSQLTimeMap, this.tableTransformTimeMap, this.logger, true);
				} catch (Exception e) {
					throw e;
				}
				sumDeliverTime += System.currentTimeMillis() - time;
			}
			// The summary and clear happen only when the last count was not already handled at a
			// multiple of 100; for example, 250 rows log here, while 200 rows were already
			// reported inside the loop.
			if ((cProcessedResource > 0) && (cProcessedResource % 100 != 0)) {
				tableInColumnsMap.clear();
				this.logger.debug(new StringBuilder("The total number of the processed resource \"")
						.append(this.resource).append("\"").append(" is ").append(cProcessedResource).append(".")
						.toString());
			}
			this.logger.info(ETLMessages.getServerString("CONSUMER_INFO_PROCESS_END", this.resource,
					Integer.valueOf(cProcessedResource), Long.valueOf(sumReadTime), Long.valueOf(sumDeliverTime)));

			return null;
		} finally {
			// close all statements and write the per-table audit data
			Collection<PreparedStatement[]> pstmtCollection = tablePStmtMap.values();
			// Each array holds the insert statement at index 0 and, for non-APPEND tables with a
			// normal column, the update statement at index 1.
			for (PreparedStatement[] pstmt : pstmtCollection) {
				if ((pstmt != null) && (pstmt.length > 0)) {
					pstmt[0].close();
					if (pstmt.length == 2) {
						pstmt[1].close();
					}
				}
			}
			tablePStmtMap.clear();
			tablePStmtMap = null;
			if (this.tablePSStrMap != null) {
				this.tablePSStrMap.clear();
				this.tablePSStrMap = null;
			}
			// The delivery key statements built for each table and lookup parent are closed here.
			Collection<Map<String, PreparedStatement>> deliveryPSMapCollection = tableDeliveryPStmtMap.values();
			for (Map<String, PreparedStatement> deliveryPSMap : deliveryPSMapCollection) {
				Collection<PreparedStatement> deliveryPSCollection = deliveryPSMap.values();
				for (PreparedStatement deliveryPS : deliveryPSCollection) {
					deliveryPS.close();
				}
				deliveryPSMap.clear();
				deliveryPSMap = null;
			}
			tableFiltersMap.clear();
			tableFiltersMap = null;
			tableDeliveryPStmtMap.clear();
			tableDeliveryPStmtMap = null;
			if (this.tableDeliveryPSStrMap != null) {
				this.tableDeliveryPSStrMap.clear();
				this.tableDeliveryPSStrMap = null;
			}
			// Setting phStmtMap to null here means each instance serves a single call().
			Collection<PreparedStatement> pss = this.phStmtMap.values();
			for (PreparedStatement ps : pss) {
				ps.close();
			}
			this.phStmtMap.clear();
			this.phStmtMap = null;
			// tableMapMap is only created by initializeAuditMap, so when no row ever arrived
			// nothing is logged here.
			if (this.tableMapMap != null) {
				Set<String> tableMaps = this.tableMapMap.keySet();
				for (String tableMap : tableMaps) {
					String tableName = this.tableMapMap.get(tableMap);
					AtomicInteger inputRows = this.tableInRowsMap.get(tableMap);
					AtomicInteger updateRows = this.tableUpRowsMap.get(tableMap);
					AtomicLong sqlCostTime = this.tableSQLTimeMap.get(tableMap);
					AtomicLong filterCostTime = this.tableTransformFilterTimeMap.get(tableMap);
					AtomicLong transCostTime = this.tableTransformTimeMap.get(tableMap);
					AtomicLong transLookUpQueryCostTime = this.tableTransformLookUpQueryTimeMap
							.get(tableMap);
					AtomicLong transLookUpLockCostTime = this.tableTransformLookUpLockTimeMap
							.get(tableMap);
					AtomicInteger queryCacheHit = this.tableQueryCacheHitMap.get(tableMap);
					AtomicInteger queryCacheMiss = this.tableQueryCacheMissMap.get(tableMap);
					AtomicLong transPHCostTime = this.tableTransformPHTimeMap.get(tableMap);
					AtomicLong lockCostTime = this.tableTransformLockTimeMap.get(tableMap);
					AtomicLong checkDKCostTime = this.tableTransformCheckDKTimeMap.get(tableMap);
					// One audit line is written per registered mapping, including partition and
					// lookup parent tables, with the counts and timings accumulated over the whole
					// run.
					LoggerUtil.logDataForETLData(this.logger_data, this.resource, threadName, tableMap, tableName,
							inputRows.get(), updateRows.get(), sqlCostTime.get(), filterCostTime.get(),
							transCostTime.get(), transLookUpQueryCostTime.get(), transLookUpLockCostTime.get(),
							queryCacheHit.get(), queryCacheMiss.get(), transPHCostTime.get(), lockCostTime.get(),
							checkDKCostTime.get());
				}
				// The audit maps are dropped only after every line has been written.
				clearAuditMaps();
			}
		}
	}

	/**
	 * Runs once per call(), on the first row. It creates the SQL text maps, lets
	 * initializeETLStorage seed surrogate indexes, audit maps, parameter values and lookup
	 * statements, then prepares insert and update statements for each table and its partition.
	 */
	private void initialize(List<TableMapping> tables, Map<String, PreparedStatement[]> tablePStmtMap,
			Map<String, Map<String, PreparedStatement>> deliveryKeysPStmtMap, Map<String, Boolean[]> tableInsertOrUpdate,
			Map<String, List<DataFilter>> tableFiltersMap, Map<String, List<ColumnMapping>> tableColumnsMap)
					throws SQLException, ETLException {
		if (this.tableDeliveryPSStrMap == null) {
			this.tableDeliveryPSStrMap = new HashMap<String, Map<String, String>>();
		}
		if (this.phPSStrMap == null) {
			this.phPSStrMap = new HashMap<String, String>();
		}
		initializeETLStorage(tables, deliveryKeysPStmtMap);
		for (TableMapping table : tables) {
			if (table != null) {
				String tableMap = table.getMapURI();
				// The map passed in from call() starts empty, so this is normally null; a present
				// entry is kept unchanged.
				List<ColumnMapping> tableColumns = tableColumnsMap.get(tableMap);
				initializeTable(table, tablePStmtMap, deliveryKeysPStmtMap, tableInsertOrUpdate, tableFiltersMap,
						false);
				FactTableMapping partitionTable = null;
				if ((table instanceof FactTableMapping)) {
					partitionTable = ((FactTableMapping) table).getPartitionTableMapping();
				}
				if (partitionTable != null) {
					// The partition takes the fact table's surrogate key before its statements are
					// built, because initializeTable passes table.getSurrogateKey() to the
					// delivery key statement.
					initializeAuditMap(partitionTable);
					partitionTable.setSurrogateKey(table.getSurrogateKey());
					ModelUtil.setParameterValues(partitionTable, this.rg);
					initializeTable(partitionTable, tablePStmtMap, deliveryKeysPStmtMap, tableInsertOrUpdate,
							tableFiltersMap, true);
					// The projected column list is the fact table's columns followed by those
					// partition columns not already present; for example, fact [A, B] and
					// partition [B, C] give [A, B, C].
					if (tableColumns == null) {
						tableColumns = new ArrayList<ColumnMapping>();
						tableColumns.addAll(table.getColumnMappings());
						List<ColumnMapping> pColumns = partitionTable.getColumnMappings();
						for (ColumnMapping pColumn : pColumns) {
							if (!tableColumns.contains(pColumn)) {
								tableColumns.add(pColumn);
							}
						}
						tableColumnsMap.put(tableMap, tableColumns);
					}
				} else if (tableColumns == null)
					tableColumnsMap.put(tableMap, table.getColumnMappings());
			}
		}
		this.logger
				.info(ETLMessages.getServerString("CONSUMER_INFO_INITIALIZE_FINISH", this.resource));
	}

	/**
	 * Builds the insert statement for every table, and an update statement only for non-APPEND
	 * tables with a normal column mapping. Generated SQL that is null or empty raises an
	 * ETLException before any statement is stored for the table.
	 */
	private void initializeTable(TableMapping table, Map<String, PreparedStatement[]> tablePStmtMap,
			Map<String, Map<String, PreparedStatement>> deliveryKeysPStmtMap, Map<String, Boolean[]> tableInsertOrUpdate,
			Map<String, List<DataFilter>> tableFiltersMap, boolean isPartition) throws ETLException, SQLException {
		String tableMap = table.getMapURI();
		PreparedStatement[] pstmts = null;
		String[] psStrs = null;
		if (this.tablePSStrMap == null) {
			this.tablePSStrMap = new HashMap<String, String[]>();
		}
		String preparedInsertSQL = JDBCUtil.generateInsertPreparedStatement(table);
		if ((preparedInsertSQL == null) || (preparedInsertSQL.length() == 0)) {
			throw new ETLException("CONSUMER_ERROR_GENERATE_INSERTSTMT_EMPTY", table);
		}
		PreparedStatement ipstmt = this.con.prepareStatement(preparedInsertSQL);
		if ((table.getDeliveryType() != DeliveryType.APPEND)
				&& (ModelUtil.containedNormalColumnMapping(table))) {
			String preparedUpdateSQL = JDBCUtil.generateUpdatetPreparedStatement(table, isPartition);
			if ((preparedUpdateSQL == null) || (preparedUpdateSQL.length() == 0)) {
				throw new ETLException("CONSUMER_ERROR_GENERATE_UPDATESTMT_EMPTY", table);
			}
			pstmts = new PreparedStatement[2];
			PreparedStatement upstmt = this.con.prepareStatement(preparedUpdateSQL);
			pstmts[1] = upstmt;
			psStrs = new String[2];
			psStrs[1] = preparedUpdateSQL;

			this.logger.trace(
					new StringBuilder("Generate the update preapred statement of the mapping table ").append(tableMap)
							.append(" for ").append(table.getQualifiedName()).append(":\n").append(psStrs[1]).toString());
		} else {
			// A single-slot array is used when there is no update statement; call()'s finally
			// block checks the length before closing index 1.
			pstmts = new PreparedStatement[1];
			psStrs = new String[1];
		}
		pstmts[0] = ipstmt;
		psStrs[0] = preparedInsertSQL;
		// Non-APPEND tables also get delivery key lookup statements, built from key names that
		// depend on isPartition.
		if (DeliveryType.APPEND != table.getDeliveryType()) {
			JDBCUtil.generateDeliveryKeysPreparedStatement(table,
					ModelUtil.getDeliveryKeyNamesFromTableMapping(table, isPartition), this.con, deliveryKeysPStmtMap,
					table.getSurrogateKey(), this.tableDeliveryPSStrMap, this.logger, this.isBatch);
		}
		this.logger.trace(
				new StringBuilder("Generate the insert preapred statement of the mapping table ").append(tableMap)
						.append(" for ").append(table.getQualifiedName()).append(":\n").append(psStrs[0]).toString());

		tablePStmtMap.put(tableMap, pstmts);
		this.tablePSStrMap.put(tableMap, psStrs);
		// Filters are computed once per map URI. A null result leaves no entry, so call() then
		// passes null to isInRowFilted for that table.
		if (!tableFiltersMap.containsKey(tableMap)) {
			List<DataFilter> filters = ModelUtil.getFiltersFromTableMappings(table);
			if (filters != null) {
				tableFiltersMap.put(tableMap, filters);
			}
		}
		// In batch mode both insert and update flags start as true; the array is passed to
		// ETLExecutionUtil with each row and each batch flush.
		if (this.isBatch) {
			Boolean[] insertOrUpdateArray = new Boolean[2];
			insertOrUpdateArray[0] = Boolean.valueOf(true);
			insertOrUpdateArray[1] = Boolean.valueOf(true);
			tableInsertOrUpdate.put(tableMap, insertOrUpdateArray);
		}
	}

	/**
	 * For each table, the method seeds the surrogate index, registers audit maps and binds group
	 * parameters. Then, for every lookup column, it prepares the statements that locate parent
	 * rows and registers the parent for auditing.
	 */
	private void initializeETLStorage(List<TableMapping> tables,
			Map<String, Map<String, PreparedStatement>> deliveryKeysPStmtMap) throws SQLException, ETLException {
		for (TableMapping table : tables) {
			String tableName = table.getQualifiedName();
			String surrogateKey = table.getSurrogateKey();
			// Only tables with a non-empty surrogate key get an index entry; parent tables below
			// need only a non-null surrogate key.
			if ((surrogateKey != null) && (surrogateKey.length() > 0)) {
				AtomicInteger dIndex = null;
				dIndex = this.indexMap.get(tableName);
				if (dIndex == null) {
					int dataIndex = -1;
					try {
						dataIndex = JDBCUtil.getAutoIncrIDByDBKey(this.con, tableName, surrogateKey);
					} catch (ETLException e) {
						throw e;
					}
					dIndex = new AtomicInteger(dataIndex);
					// putIfAbsent keeps any entry stored by another consumer between the get and
					// this call, so all consumers share one counter per table.
					this.indexMap.putIfAbsent(tableName, dIndex);
				}
			}
			initializeAuditMap(table);

			FactTableMapping partitionTable = null;
			if ((table instanceof FactTableMapping)) {
				partitionTable = ((FactTableMapping) table).getPartitionTableMapping();
			}
			// Group parameter values are bound to the table, and to its partition, before any
			// statement for them is generated.
			ModelUtil.setParameterValues(table, this.rg);
			if (partitionTable != null) {
				initializeAuditMap(partitionTable);
				ModelUtil.setParameterValues(partitionTable, this.rg);
			}
			List<LookupColumnMapping> lookupColumns = ModelUtil.getLookupColumnsFromTableMapping(table);
			for (LookupColumnMapping lookupColumn : lookupColumns) {
				TableMapping parentTable = lookupColumn.getParentTableMapping();
				String parentTableName = parentTable.getQualifiedName();
				String parentColumn = lookupColumn.getParentColumn();
				String parentSurrogate = parentTable.getSurrogateKey();
				if (parentSurrogate != null) {
					AtomicInteger dIndex = this.indexMap.get(parentTableName);
					if (dIndex == null) {
						int dataIndex = -1;
						try {
							dataIndex = JDBCUtil.getAutoIncrIDByDBKey(this.con, parentTableName, parentSurrogate);
						} catch (ETLException e) {
							throw e;
						}
						dIndex = new AtomicInteger(dataIndex);
						this.indexMap.putIfAbsent(parentTableName, dIndex);
					}
				}
				// With an AND condition, one statement covers all lookup key columns; otherwise
				// one statement is built per key column. For example, keys [X, Y] give one
				// statement on (X, Y) or two statements, on (X) and on (Y).
				boolean lookupAnd = lookupColumn.isLookupAndCondition();
				List<LookupKey> lookupKeys = lookupColumn.getLookupKeys();
				List<String> columns = new ArrayList<String>();
				if (lookupAnd) {
					for (LookupKey tempLookupKey : lookupKeys) {
						columns.add(tempLookupKey.getName());
					}

					JDBCUtil.generateDeliveryKeysPreparedStatement(parentTable, columns, this.con, deliveryKeysPStmtMap,
							parentColumn, this.tableDeliveryPSStrMap, this.logger, this.isBatch);
				} else {
					for (LookupKey tempLookupKey : lookupKeys) {
						columns.clear();
						columns.add(tempLookupKey.getName());

						JDBCUtil.generateDeliveryKeysPreparedStatement(parentTable, columns, this.con,
								deliveryKeysPStmtMap, parentColumn, this.tableDeliveryPSStrMap, this.logger,
								this.isBatch);
					}
				}
				// Each parent also gets a statement on its own delivery keys, looked up by the
				// parent column.
				JDBCUtil.generateDeliveryKeysPreparedStatement(parentTable,
						ModelUtil.getDeliveryKeyNamesFromTableMapping(parentTable, false), this.con, deliveryKeysPStmtMap,
						parentColumn, this.tableDeliveryPSStrMap, this.logger, this.isBatch);

				JDBCUtil.generatePHPreparedStatement(this.con, lookupColumn, this.phStmtMap, this.phPSStrMap,
						this.logger);

				// The parent table gets audit entries so its lookup timings appear in the audit
				// log.
				initializeAuditMap(parentTable);
			}
		}
	}

	/**
	 * Lazily creates each audit map and adds a zeroed counter for the mapping's URI only when it
	 * is absent, so registering a table again as a partition or lookup parent keeps the values it
	 * has already accumulated. A null mapping is ignored.
	 */
	private void initializeAuditMap(TableMapping tm) {
		if (tm == null)
			return;
		String tableURI = tm.getMapURI();
		if (this.tableMapMap == null) {
			this.tableMapMap = new LinkedHashMap<String, String>();
		}
		if (!this.tableMapMap.containsKey(tableURI)) {
			this.tableMapMap.put(tableURI, tm.getQualifiedName());
		}
		if (this.tableInRowsMap == null) {
			this.tableInRowsMap = new LinkedHashMap<String, AtomicInteger>();
		}
		if (!this.tableInRowsMap.containsKey(tableURI)) {
			this.tableInRowsMap.put(tableURI, new AtomicInteger(0));
		}
		if (this.tableQueryCacheHitMap == null) {
			this.tableQueryCacheHitMap = new LinkedHashMap<String, AtomicInteger>();
		}
		if (!this.tableQueryCacheHitMap.containsKey(tableURI)) {
			this.tableQueryCacheHitMap.put(tableURI, new AtomicInteger(0));
		}
		if (this.tableQueryCacheMissMap == null) {
			this.tableQueryCacheMissMap = new LinkedHashMap<String, AtomicInteger>();
		}
		if (!this.tableQueryCacheMissMap.containsKey(tableURI)) {
			this.tableQueryCacheMissMap.put(tableURI, new AtomicInteger(0));
		}
		if (this.tableUpRowsMap == null) {
			this.tableUpRowsMap = new LinkedHashMap<String, AtomicInteger>();
		}
		if (!this.tableUpRowsMap.containsKey(tableURI)) {
			this.tableUpRowsMap.put(tableURI, new AtomicInteger(0));
		}
		if (this.tableSQLTimeMap == null) {
			this.tableSQLTimeMap = new LinkedHashMap<String, AtomicLong>();
		}
		if (!this.tableSQLTimeMap.containsKey(tableURI)) {
			this.tableSQLTimeMap.put(tableURI, new AtomicLong(0L));
		}
		if (this.tableTransformFilterTimeMap == null) {
			this.tableTransformFilterTimeMap = new LinkedHashMap<String, AtomicLong>();
		}
		if (!this.tableTransformFilterTimeMap.containsKey(tableURI)) {
			this.tableTransformFilterTimeMap.put(tableURI, new AtomicLong(0L));
		}
		if (this.tableTransformTimeMap == null) {
			this.tableTransformTimeMap = new LinkedHashMap<String, AtomicLong>();
		}
		if (!this.tableTransformTimeMap.containsKey(tableURI)) {
			this.tableTransformTimeMap.put(tableURI, new AtomicLong(0L));
		}
		if (this.tableTransformLookUpLockTimeMap == null) {
			this.tableTransformLookUpLockTimeMap = new LinkedHashMap<String, AtomicLong>();
		}
		if (!this.tableTransformLookUpLockTimeMap.containsKey(tableURI)) {
			this.tableTransformLookUpLockTimeMap.put(tableURI, new AtomicLong(0L));
		}
		if (this.tableTransformLookUpQueryTimeMap == null) {
			this.tableTransformLookUpQueryTimeMap = new LinkedHashMap<String, AtomicLong>();
		}
		if (!this.tableTransformLookUpQueryTimeMap.containsKey(tableURI)) {
			this.tableTransformLookUpQueryTimeMap.put(tableURI, new AtomicLong(0L));
		}
		if (this.tableTransformPHTimeMap == null) {
			this.tableTransformPHTimeMap = new LinkedHashMap<String, AtomicLong>();
		}
		if (!this.tableTransformPHTimeMap.containsKey(tableURI)) {
			this.tableTransformPHTimeMap.put(tableURI, new AtomicLong(0L));
		}
		if (this.tableTransformLockTimeMap == null) {
			this.tableTransformLockTimeMap = new LinkedHashMap<String, AtomicLong>();
		}
		if (!this.tableTransformLockTimeMap.containsKey(tableURI)) {
			this.tableTransformLockTimeMap.put(tableURI, new AtomicLong(0L));
		}
		if (this.tableTransformCheckDKTimeMap == null) {
			this.tableTransformCheckDKTimeMap = new LinkedHashMap<String, AtomicLong>();
		}
		if (!this.tableTransformCheckDKTimeMap.containsKey(tableURI))
			this.tableTransformCheckDKTimeMap.put(tableURI, new AtomicLong(0L));
	}

	/**
	 * Clears each audit map and sets it to null; a later initializeAuditMap call would create
	 * fresh, empty maps.
	 */
	private void clearAuditMaps() {
		if (this.tableMapMap != null) {
			this.tableMapMap.clear();
			this.tableMapMap = null;
		}
		if (this.tableInRowsMap != null) {
			this.tableInRowsMap.clear();
			this.tableInRowsMap = null;
		}
		if (this.tableQueryCacheHitMap != null) {
			this.tableQueryCacheHitMap.clear();
			this.tableQueryCacheHitMap = null;
		}
		if (this.tableQueryCacheMissMap != null) {
			this.tableQueryCacheMissMap.clear();
			this.tableQueryCacheMissMap = null;
		}
		if (this.tableUpRowsMap != null) {
			this.tableUpRowsMap.clear();
			this.tableUpRowsMap = null;
		}
		if (this.tableSQLTimeMap != null) {
			this.tableSQLTimeMap.clear();
			this.tableSQLTimeMap = null;
		}
		if (this.tableTransformFilterTimeMap != null) {
			this.tableTransformFilterTimeMap.clear();
			this.tableTransformFilterTimeMap = null;
		}
		if (this.tableTransformTimeMap != null) {
			this.tableTransformTimeMap.clear();
			this.tableTransformTimeMap = null;
		}
		if (this.tableTransformLookUpQueryTimeMap != null) {
			this.tableTransformLookUpQueryTimeMap.clear();
			this.tableTransformLookUpQueryTimeMap = null;
		}
		if (this.tableTransformPHTimeMap != null) {
			this.tableTransformPHTimeMap.clear();
			this.tableTransformPHTimeMap = null;
		}
		if (this.tableTransformLookUpLockTimeMap != null) {
			this.tableTransformLookUpLockTimeMap.clear();
			this.tableTransformLookUpLockTimeMap = null;
		}
		if (this.tableTransformLockTimeMap != null) {
			this.tableTransformLockTimeMap.clear();
			this.tableTransformLockTimeMap = null;
		}
		if (this.tableTransformCheckDKTimeMap != null) {
			this.tableTransformCheckDKTimeMap.clear();
			this.tableTransformCheckDKTimeMap = null;
		}
	}

	public final boolean isCancelled() {
		return this.isCancelled;
	}

	/**
	 * The connection is committed and closed before the flag is set. If either step throws, the
	 * exception propagates and isCancelled stays false.
	 */
	public <T> void cancel(Future<T> future) throws Exception {
		if (this.con != null) {
			try {
				this.con.commit();
				ConnectionPool.closeConection(this.con);
			} catch (Exception e) {
				throw e;
			}
		}
		this.isCancelled = true;
		// cancel(true) interrupts the task's thread if it is already running, which can end a
		// waiting poll early.
		if (future != null)
			future.cancel(true);
	}
}
