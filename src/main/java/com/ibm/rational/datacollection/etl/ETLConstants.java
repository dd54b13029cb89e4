package com.ibm.rational.datacollection.etl;

/**
 * Holds the tuning defaults for the ETL run. The fields are public static and not final, so any
 * code may change them at runtime, and readers always see the current value rather than a
 * compiled-in constant.
 */
public class ETLConstants {
	
	/**
	 * The default time out of the value when the queue is full or empty.
	 */
	public static long QUEUE_WAIT_TIMEOUT = 60;//minutes, the default value.
	
	/**
	 * The default time out of the query.
	 */
	public static int JDBC_QUERY_WAIT_TIMEOUT = 3600; //second.
	
	/**
	 * The default time out when creating one storage.poll()
	 */
	public static long POLL_QUEUE_WAIT_TIMEOUT = 250;//mills
	
	/**
	 * The default time out when a executorService is ready to shutdown.
	 */
	public static long AWAIT_TERMINATION_TIMEOUT = 20;//seconds
	
	/**
	 * When the max time of checking executorService is over, the scheduler will forcibly be shutdown.
	 */
	public static long TOTAL_TERMINATATION_WAIT = 300; //seconds, 5 minutes.
	
	/**
	 * The default size of the storage that is used to transfer data.
	 */
	public static int DEFAULT_ETL_STORAGE_SIZE = 500;
	
	/**
	 * The default value to retry when the connection can not be retrieved.
	 */
	public static int DEFAULT_CONNECTION_RETRYTIMES = 10;
	
	/**
	 * The default timeout to set for the http connection in miliseconds.
	 */
	public static int DEFAULT_CONNECTION_TIMEOUT = 3600000;

	/**
	 * The default size of the threads when ETL tool running.
	 */
	public static int DEFAULT_ETL_THREADS_SIZE = 20;

    /**
     * The default size of the JDBC connection number.
     */
    public static int DEFAULT_ETL_JDBCCONNECTION_SIZE = 1000;

    /**
     * The default size of the SQL batch executing.
     */
    public static int DEFAULT_ETL_DB2DB_SQL_BATCH_SIZE = 1000;

    /**
     * The default size of the consumerThreads when DB to DB ETL tool is running.
     */
    public static int DEFAULT_ETL_DB2DB_CONSUMER_THREADS_SIZE = 1;

    /**
     * The default size of the consumerThreads when ETL tool is running.
     */
    public static int DEFAULT_ETL_CONSUMER_THREADS_SIZE = 1;
    
}
