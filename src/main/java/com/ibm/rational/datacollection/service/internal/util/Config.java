/*
 * Holds the data-warehouse and ETL settings. The static fetchConfiguration reads them from the
 * server configuration and pushes them into ETLConstants, ConnectionPool's Oracle settings and
 * MapGroupStorage, separately from any instance. A single instance, built from an application
 * static context given directly or taken from an HTTP request, keeps the config folders, a
 * job-status map and a merged MappingUtil. The no-argument getInstance works only after one of the
 * context-taking overloads has run.
 */
package com.ibm.rational.datacollection.service.internal.util;

import com.ibm.rational.datacollection.common.model.JobStatus;
import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.repository.service.internal.ServerConfiguration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpRequest;

public class Config {

	private static Config INSTANCE;

	/**
	 * Set once from the context's app directories; getConfigFolder can override it.
	 */
	protected File[] configFolders;

	/**
	 * isJobRunning scans the values of this map.
	 */
	protected Map<String, MapGroup> jobStatus = new HashMap<String, MapGroup>();

	protected MappingUtil mapping;

	public MappingUtil getMapping() {
		return mapping;
	}

	/**
	 * The first mapping passed in is kept as the base object, and each later one is merged into it
	 * through addMapping.
	 */
	public void addMapping(MappingUtil mapping) {
		if (this.mapping == null) {
			this.mapping = mapping;
		} else {
			this.mapping.addMapping(mapping);
		}
	}

	public Map<String, MapGroup> getJobStatus() {
		return jobStatus;
	}

	/**
	 * True as soon as any group's status is running; an empty map gives false.
	 */
	public Boolean isJobRunning() {
		Boolean ret = false;
		for (MapGroup mapGroup : jobStatus.values()) {
			if (mapGroup.getStatus() == JobStatus.running) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * These static values are defaults until fetchConfiguration overwrites them.
	 */
	static protected DBType dbType = DBType.DB2;

	static protected String connectionString = null;

	static protected String schemaPrefix = null;

	static protected Integer threadSize = 20;

	static protected Integer connectionSize = 1000;

	static protected Integer storageSize = 500;

	static protected Integer connectionRetrytimes = 10;

	/**
	 * 60 * 60 * 1000 = 3,600,000.
	 */
	static protected Integer connectionTimeout = 60 * 60 * 1000;

	static protected Long queueWaitTimeout = 60L;

	static protected Integer sqlBatchSize = 1000;

	static protected Integer jdbcConnectionTimeout = ETLConstants.JDBC_QUERY_WAIT_TIMEOUT;

	public static String getConnectionString() {
		return connectionString;
	}

	public static DBType getDbType() {
		return dbType;
	}

	public static Integer getThreadSize() {
		return threadSize;
	}

	public static Integer getConnectionSize() {
		return connectionSize;
	}

	public static Integer getStorageSize() {
		return storageSize;
	}

	public static Integer getConnectionRetrytimes() {
		return connectionRetrytimes;
	}

	public static Integer getConnectionTimeout() {
		return connectionTimeout;
	}

	public static String getSchemaPrefix() {
		return schemaPrefix;
	}

	public static Integer getJdbcConnectionTimeout() {
		return jdbcConnectionTimeout;
	}

	private Config() {
	}

	private Config(IAppStaticContext context) {
		configFolders = getConfigFolders(context);
	}

	/**
	 * If the location property is null, connectionString keeps its earlier value. Otherwise every
	 * "{password}" in it is replaced by the password property when that is set.
	 */
	public static void fetchConfiguration() {
		String connectionPwd = ServerConfiguration.INSTANCE.getStringConfigProperty(
				"com.ibm.team.datawarehouse", "db.jdbc.password");

		/* Fetching the connection String and password */
		String connectionStr = ServerConfiguration.INSTANCE.getStringConfigProperty(
				"com.ibm.team.datawarehouse", "db.jdbc.location");

		if (connectionStr != null) {
			if (connectionPwd != null) {
				connectionString = connectionStr.replace("{password}", connectionPwd);
			} else {
				connectionString = connectionStr;
			}
		}

		String dbTypeStr = ServerConfiguration.INSTANCE.getStringConfigProperty(
				"com.ibm.team.datawarehouse", "db.vendor");
		// A missing or unrecognised vendor string matches no branch and leaves dbType as it was,
		// which is DB2 unless an earlier fetch changed it.
		if ("db2".equalsIgnoreCase(dbTypeStr)) {
			dbType = DBType.DB2;
		} else if ("oracle".equalsIgnoreCase(dbTypeStr)) {
			dbType = DBType.ORACLE;
		} else if ("sqlserver".equalsIgnoreCase(dbTypeStr)) {
			dbType = DBType.SQLSERVER;
		} else if ("db2i".equalsIgnoreCase(dbTypeStr)) {
			dbType = DBType.DB2I;
		} else if ("db2z".equalsIgnoreCase(dbTypeStr)) {
			dbType = DBType.DB2Z;
		} else if ("derby_net".equalsIgnoreCase(dbTypeStr)) {
			dbType = DBType.DERBYCLIENT;
		} else if ("derby".equalsIgnoreCase(dbTypeStr)) {
			dbType = DBType.DERBY;
		}

		// The Oracle session settings are pushed whatever vendor was chosen.
		updateOracleConnectionConfigs();

		schemaPrefix = ServerConfiguration.INSTANCE.getStringConfigProperty(
				"com.ibm.team.datawarehouse", "db.schemaPrefix");

		threadSize = ServerConfiguration.INSTANCE.getIntegerConfigProperty(
				"com.ibm.rational.datacollection", "etl.thread.size");

		connectionSize = ServerConfiguration.INSTANCE.getIntegerConfigProperty(
				"com.ibm.rational.datacollection", "etl.jdbc.connection.size");

		storageSize = ServerConfiguration.INSTANCE.getIntegerConfigProperty(
				"com.ibm.rational.datacollection", "etl.storage.size");

		connectionRetrytimes = ServerConfiguration.INSTANCE
				.getIntegerConfigProperty("com.ibm.rational.datacollection",
						"etl.connection.retrytimes");

		connectionTimeout = ServerConfiguration.INSTANCE.getIntegerConfigProperty(
				"com.ibm.rational.datacollection", "etl.connection.timeout");

		queueWaitTimeout = ServerConfiguration.INSTANCE.getLongConfigProperty(
				"com.ibm.rational.datacollection", "etl.queue.wait.timeout");

		sqlBatchSize = ServerConfiguration.INSTANCE.getIntegerConfigProperty(
				"com.ibm.rational.datacollection", "etl.db2db.sql.batch.size");
		jdbcConnectionTimeout = ServerConfiguration.INSTANCE
				.getIntegerConfigProperty("com.ibm.rational.datacollection",
						"etl.jdbc.connection.timeout");

		// The constant that seeded jdbcConnectionTimeout is written back, so code reading
		// ETLConstants sees the configured value.
		if (ETLConstants.JDBC_QUERY_WAIT_TIMEOUT != jdbcConnectionTimeout) {
			ETLConstants.JDBC_QUERY_WAIT_TIMEOUT = jdbcConnectionTimeout;
		}

		/* injecting the fetched configuration in ETLConstants */
		ETLConstants.DEFAULT_ETL_THREADS_SIZE = threadSize;
		ETLConstants.DEFAULT_ETL_JDBCCONNECTION_SIZE = connectionSize;
		ETLConstants.DEFAULT_ETL_STORAGE_SIZE = storageSize;
		ETLConstants.DEFAULT_CONNECTION_RETRYTIMES = connectionRetrytimes;
		ETLConstants.DEFAULT_CONNECTION_TIMEOUT = connectionTimeout;
		ETLConstants.QUEUE_WAIT_TIMEOUT = queueWaitTimeout;
		ETLConstants.DEFAULT_ETL_DB2DB_SQL_BATCH_SIZE = sqlBatchSize;
		// The schema prefix reaches MapGroupStorage through this static field.
		MapGroupStorage.DB_SCHEMA_PREFIX = schemaPrefix;

	}

	/**
	 * The first call creates the instance, and later calls return it whatever request they pass.
	 */
	public static synchronized Config getInstance(HttpRequest request) {
		if (INSTANCE == null) {
			INSTANCE = new Config(getAppStaticContext(request));
		}
		return INSTANCE;
	}

	/**
	 * Synchronized like the HttpRequest one, so racing first calls create one instance.
	 */
	public static synchronized Config getInstance(IAppStaticContext context) {
		if (INSTANCE == null) {
			INSTANCE = new Config(context);
		}
		return INSTANCE;
	}

	/**
	 * Throws IllegalStateException until a context-taking getInstance has created the instance.
	 */
	public static synchronized Config getInstance() {
		if (INSTANCE == null) {
			throw new IllegalStateException("Application configuration not yet initialized");
		}
		return INSTANCE;
	}

	public File[] getConfigFolder() {
		// The system property is read on every call; when set, it yields a single folder in place
		// of the context's directories.
		String configFolder = System
				.getProperty("com.ibm.rational.datacollection.configFolder");
		if (configFolder == null) {
			return configFolders;
		} else {
			return new File[] { new File(configFolder) };
		}
	}

	public static File[] getConfigFolders(IAppStaticContext appContext) {
		return appContext.getAppDirs();
	}

	private static IAppStaticContext getAppStaticContext(HttpRequest request) {
		return RequestParams.getAppStaticContext(request.getParams());
	}

	/**
	 * Each of the four NLS values is read and handed to ConnectionPool under its own key, even
	 * when the property is null.
	 */
	private static void updateOracleConnectionConfigs() {
		String nlsLanguageStr = ServerConfiguration.INSTANCE.getStringConfigProperty(
				"com.ibm.rational.datacollection", "oracle.NLS_LANGUAGE");
		ConnectionPool.setOracleConnectionConfig("NLS_LANGUAGE", nlsLanguageStr);

		String nlsTerritiryStr = ServerConfiguration.INSTANCE.getStringConfigProperty(
				"com.ibm.rational.datacollection", "oracle.NLS_TERRITORY");
		ConnectionPool.setOracleConnectionConfig("NLS_TERRITORY", nlsTerritiryStr);

		String nlsDateFormatStr = ServerConfiguration.INSTANCE.getStringConfigProperty(
				"com.ibm.rational.datacollection", "oracle.NLS_DATE_FORMAT");
		ConnectionPool.setOracleConnectionConfig("NLS_DATE_FORMAT", nlsDateFormatStr);

		String nlsTimestampFormatStr = ServerConfiguration.INSTANCE.getStringConfigProperty(
				"com.ibm.rational.datacollection", "oracle.NLS_TIMESTAMP_FORMAT");
		ConnectionPool.setOracleConnectionConfig("NLS_TIMESTAMP_FORMAT",
				nlsTimestampFormatStr);
	}

	/**
	 * Mutable holder of a title, a JobStatus and an enabled flag, as stored in jobStatus.
	 */
	public static class MapGroup {

		public Boolean getEnabled() {
			return enabled;
		}

		public void setEnabled(Boolean enabled) {
			this.enabled = enabled;
		}

		public JobStatus getStatus() {
			return status;
		}

		public void setStatus(JobStatus status) {
			this.status = status;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		protected JobStatus status;

		protected String title;

		protected Boolean enabled;

		public MapGroup(String title, JobStatus status, Boolean enabled) {
			super();
			this.title = title;
			this.status = status;
			this.enabled = enabled;
		}

	}

	/**
	 * Removes the entry keyed by url from the map that getMapping returns. It returns the mapping
	 * whether or not anything was removed, and null when no mapping was ever added.
	 */
	public MappingUtil removeResourceGroup(String url) {
		if (mapping != null && mapping.getMapping().keySet().contains(url)) {
			mapping.getMapping().remove(url);
		}
		return mapping;
	}

}
