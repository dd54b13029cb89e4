package com.ibm.rational.datacollection.etl.jdbc;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.model.DBType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * A static, process-wide count-limited registry of open connections; all changes to the list hold
 * the write lock.
 */
public class ConnectionPool {
	
	private static List<Connection> cons = new ArrayList<Connection>();
	private static final ReadWriteLock readAndWriteLock = new ReentrantReadWriteLock(
			true);

	/**
	 * The ConnectionPool will make use of this settings when
	 * serving a connection to a Oracle database 
	 */
	private static Map<String, String> oracleConnectionConfigs = 
		new HashMap<String, String>();

	/**
	 * Set a per connection session parameter for Oracle databases.
	 * <p/>
	 * The parameter is applied with 'ALTER SESSION' to every new connection
	 * the connection pool creates for Oracle databases.
	 *            
	 * @param key the Oracle session parameter key
	 * @param value the parameter value, if null is provided, then the key gets
	 *            deleted.
	 */
	public static void setOracleConnectionConfig(String key, String value) {
		if (null != key) {
			if(null == value) {
				oracleConnectionConfigs.remove(key);
			} else {
				oracleConnectionConfigs.put(key, value);
			}
		}
	}
	
	/**
	 * Create a new JDBC Connection using 'type' to the target database 
	 * given jdbcStr.
	 * 
	 * @param type
	 * @param jdbcStr
	 * @param enableSecurity
	 * @param logger
	 * @return connection
	 * @throws ETLException
	 */
	public static Connection createConnection(DBType type,
	        String jdbcStr, boolean enableSecurity,
	        Logger logger) throws ETLException {
		Connection con = null;
		if (type != null && jdbcStr != null) {
			// The write lock covers the whole check, create and add sequence so the size limit
			// cannot be passed by two threads at once.
			readAndWriteLock.writeLock().lock();
			try {
				if (cons != null && cons.size() < ETLConstants.DEFAULT_ETL_JDBCCONNECTION_SIZE) {
					String dburl = getJDBCConnectionURL(type, jdbcStr);
					if (dburl == null || dburl.length() == 0) {
						throw new ETLException("CONNECTIONPOOL_ERROR_CONNECTION_URL_EMPTY",type); //$NON-NLS-1$ 
					}

					String logURL = null;
					if (DBType.ORACLE == type) {
						// For Oracle, the credential part between "/" and "@" is masked before
						// anything is logged.
						logURL = dburl.replaceAll("/[^\\s]+@", "/******@");
					} else {
						// Masks password values so logged URLs carry no credentials.
						logURL = dburl
						    .replaceAll("password=[^\\s;]+(;|$)", "password=******;");
					}
						
					try {
						con = DriverManager.getConnection(dburl);
					} catch (SQLException e) {
						// This is the connection create exception
						e.printStackTrace();
						throw new ETLException(
						        "CONNECTIONPOOL_ERROR_CAN_NOT_CREATE", e, new Object[]{logURL});
					}
	
					// On any failure after opening, the connection is closed and never added, so
					// the pool counts only usable connections.
					if (con != null) {
						try {
							
							// Handle a new JDBC connection to an Oracle 
                            // database server, by updating default connection configuration
							if (DBType.ORACLE == type) {
								updateOracleConnectionConfigs(con);
							}
							
							// This overload always leaves connections in auto-commit mode.
							con.setAutoCommit(true);
						} catch (SQLException e) {
							try {
								con.close();
							} catch (SQLException e1) {
								throw new ETLException(
								        "CONNECTIONPOOL_ERROR_CAN_NOT_CLOSE", e1, new Object[]{logURL});
							}
							throw new ETLException(
							        "CONNECTIONPOOL_ERROR_CAN_NOT_SET_AUTOCOMMIT", e, new Object[]{logURL});
						}
						// A connection is counted only after session setup has succeeded.
						cons.add(con);
						if (logger != null) {
							logger.info(ETLMessages.getServerString("CONNECTIONPOOL_INFO_JDBC_CONNECTION_CREATED", //$NON-NLS-1$
		                        logURL, cons.size()));
						}
					}
				} else {
					throw new ETLException(
					        "CONNECTIONPOOL_ERROR_POOL_IS_FULL"); //$NON-NLS-1$
				}
			} finally {
				readAndWriteLock.writeLock().unlock();
			}
		}
		return con;
	}

	/**
	 * Update a fresh JDBC connection with default or customized connection 
	 * config. <p> 
	 * Only Oracle database server is supported with this server
	 * side jdbc-connection config override.
	 * 
	 * @param con
	 * @throws SQLException
	 */
    private static void updateOracleConnectionConfigs(Connection con)
            throws SQLException {
	    // All configured ALTER SESSION statements are sent as one batch and committed; the
	    // caller's auto-commit setting is restored afterwards. The statement is closed either way.
	    try (Statement st = con.createStatement()) {
	        boolean preAutoCommit = con.getAutoCommit();
	        con.setAutoCommit(false);
	        // An empty map sends an empty batch and changes no setting.
	        for (Map.Entry<String, String> config : oracleConnectionConfigs
	                .entrySet()) {
	            // escape single quotes so the value stays inside its literal
	            st.addBatch("ALTER SESSION SET " + config.getKey() + " = '" 
	                    + config.getValue().replace("'", "''") + "'");
	        }
	        st.executeBatch();
	        con.commit();
	        con.setAutoCommit(preAutoCommit);
	    }
    }
	
	/**
	 * Create a new JDBC connection to 'type' database server using
	 * 'jdbcPrefix', 'user' and 'password' for connection properties.
	 * 
	 * @param type
	 * @param jdbcPrefix
	 * @param user
	 * @param password
	 * @param enableSecurity
	 * @param autoCommit
	 * @param logger
	 * @return connection
	 * @throws ETLException
	 */
	public static Connection createConnection(DBType type, String jdbcPrefix, 
			String user, String password, boolean enableSecurity, 
			boolean autoCommit, Logger logger) throws ETLException {
		Connection con = null;
		if (type != null && jdbcPrefix != null) {
			readAndWriteLock.writeLock().lock();
			try {
				if (cons != null && cons.size() < ETLConstants.DEFAULT_ETL_JDBCCONNECTION_SIZE) {
					String dburl = getJDBCConnectionURL(type, jdbcPrefix);
					if (dburl == null || dburl.length() == 0) {
						throw new ETLException("CONNECTIONPOOL_ERROR_CONNECTION_URL_EMPTY",type); //$NON-NLS-1$ 
					}

					//mask jdbc passwords
					String logURL = dburl.replaceAll("password=[^\\s;]+(;|$)",
					        "password=******;");

					try {
						// SQL Server with integrated security takes no user or password.
						if (DBType.SQLSERVER.equals(type) && dburl.toLowerCase(Locale.ENGLISH).contains("integratedsecurity=true"))
							con = DriverManager.getConnection(dburl);
						else if(DBType.DERBYCLIENT.equals(type)) {
							// Derby client skips credentials only when both are empty; a null user
							// or password throws a NullPointerException here.
							if(user.isEmpty() && password.isEmpty()){
								con = DriverManager.getConnection(dburl);
							}
							else{
								con = DriverManager.getConnection(dburl, user, password);
							}
						}
						else {
							con = DriverManager.getConnection(dburl, user, password);
						}
					} catch (SQLException e) {
						// This is the connection create exception
						throw new ETLException(
						        "CONNECTIONPOOL_ERROR_CAN_NOT_CREATE", e, new Object[]{logURL});
					}
	
					if (con != null) {
						try {
							
							if (DBType.ORACLE == type) {
								updateOracleConnectionConfigs(con);
							}
							
							// Applied after the Oracle session setup, which restores the previous
							// auto-commit value.
							con.setAutoCommit(autoCommit);
						} catch (SQLException e) {
							try {
								con.close();
							} catch (SQLException e1) {
								throw new ETLException(
								        "CONNECTIONPOOL_ERROR_CAN_NOT_CLOSE", e1, new Object[]{logURL});
							}
							throw new ETLException(
							        "CONNECTIONPOOL_ERROR_CAN_NOT_SET_AUTOCOMMIT", e, new Object[]{logURL});
						}
						cons.add(con);
						if (logger != null) {
							logger.info(ETLMessages.getServerString("CONNECTIONPOOL_INFO_JDBC_CONNECTION_CREATED",logURL, cons.size())); //$NON-NLS-1$ 
						}
					}
				} else {
					throw new ETLException(
					        "CONNECTIONPOOL_ERROR_POOL_IS_FULL"); //$NON-NLS-1$
				}
			} finally {
				readAndWriteLock.writeLock().unlock();
			}
		}
		return con;
	}
	
	/**
	 * An unknown type gives an empty URL, which callers report as an error.
	 */
	private static String getJDBCConnectionURL(DBType type, String jdbcPrefix)
	        throws ETLException {
		// Loading the JDBC driver according to DB type.
		StringBuilder dburlBuilder = new StringBuilder();

		// Loading the DB2 driver
		if (DBType.DB2.equals(type) || DBType.DB2Z.equals(type)
		        || DBType.DB2I.equals(type)) {
			try {
				// Loading the class registers the driver with DriverManager.
				Class.forName("com.ibm.db2.jcc.DB2Driver");
			} catch (ClassNotFoundException e) {
				throw new ETLException(null, e);
			}
			dburlBuilder.append("jdbc:db2:").append(jdbcPrefix);
		}
		// Loading the Oracle driver
		else if (DBType.ORACLE.equals(type)) {
			try {
				Class.forName("oracle.jdbc.OracleDriver");
			} catch (ClassNotFoundException e) {
				throw new ETLException(null, e);
			}
			dburlBuilder.append("jdbc:oracle:").append(jdbcPrefix);
		}
		// Loading the SQL server driver
		else if (DBType.SQLSERVER.equals(type)) {
			try {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			} catch (ClassNotFoundException e) {
				throw new ETLException(null, e);
			}
			dburlBuilder.append("jdbc:sqlserver:").append(jdbcPrefix);
		} else if (DBType.DERBY.equals(type)) {
			try {
				Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			} catch (ClassNotFoundException e) {
				throw new ETLException(null, e);
			}
			dburlBuilder.append("jdbc:derby:").append(jdbcPrefix);
		} else if (DBType.DERBYCLIENT.equals(type)) {
			try {
				Class.forName("org.apache.derby.jdbc.ClientDriver");
			} catch (ClassNotFoundException e) {
				throw new ETLException(null, e);
			}
			// Client and embedded Derby share the "jdbc:derby:" prefix; the prefix text selects
			// the network form.
			dburlBuilder.append("jdbc:derby:").append(jdbcPrefix);
		}

		return dburlBuilder.toString();
	}

	/**
	 * Add the JDBC Connection in the pool
	 * 
	 * @param con
	 * @throws ETLException
	 */
	public static void addConnection(Connection con) throws ETLException {
		readAndWriteLock.writeLock().lock();
		try {
			// A null connection is reported with the same "pool is full" error.
			if (con != null && cons != null && cons.size() < ETLConstants.DEFAULT_ETL_JDBCCONNECTION_SIZE) {
				cons.add(con);
			} else {
				throw new ETLException(
				        "CONNECTIONPOOL_ERROR_POOL_IS_FULL"); //$NON-NLS-1$
			}
		} finally {
			readAndWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Remove the JDBC Connection from the pool
	 * 
	 * @param con
	 * @throws ETLException
	 */
	public static void removeConnection(Connection con) throws ETLException {
		readAndWriteLock.writeLock().lock();
		try {
			// Throws when the connection is not in the pool; the connection is not closed.
			if (con != null && cons != null && cons.contains(con)) {
				cons.remove(con);
			} else {
				throw new ETLException(
				        "CONNECTIONPOOL_ERROR_CONNECTION_NONEXISTANT"); //$NON-NLS-1$
			}
		} finally {
			readAndWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Check the pool is full or not based on pool size value
	 * @return boolean value
	 */
	public static boolean isFull() {
		boolean result = false;
		readAndWriteLock.readLock().lock();
		try {
			// Reads under the read lock so the count does not change while it is read.
			if (cons.size() == ETLConstants.DEFAULT_ETL_JDBCCONNECTION_SIZE) {
				result = true;
			}
		} finally {
			readAndWriteLock.readLock().unlock();
		}
		return result;
	}
	
	/**
	 * Forgets all tracked connections without closing them.
	 */
	public static void refresh() {
		readAndWriteLock.writeLock().lock();
		try {
			if (cons != null) {
				cons.clear();
			}
		} finally {
			readAndWriteLock.writeLock().unlock();
		}
	}
	
	/**
	 * Does nothing for a connection not in the pool; if closing fails, it stays in the pool.
	 */
	public static synchronized void closeConection(Connection con) throws ETLException{
		readAndWriteLock.writeLock().lock();
		try {
			if (con != null && cons != null && cons.contains(con)) {
				try {
					con.close();
				} catch (SQLException e) {
					throw new ETLException(null, e);
				}
				cons.remove(con);
			}
		} finally {
			readAndWriteLock.writeLock().unlock();
		}
	}

}
