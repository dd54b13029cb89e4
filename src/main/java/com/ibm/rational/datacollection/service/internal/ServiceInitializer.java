package com.ibm.rational.datacollection.service.internal;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.util.Config;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

import org.apache.log4j.Logger;

/**
 * Keeps polling until the service, its configuration and the warehouse are ready, then creates the
 * JFS client.
 */
public class ServiceInitializer {
	
	// This startup work thread sleep wake up cycle is 5 sec.
	public static final long SREVICE_INIT_TIMEOUT = 1000 * 60 * 120; // 2 hour
	public static final int SREVICE_INIT_PAUSE_TIME = 5000; // 5 seconds
	
	private static Logger logger = Logger.getLogger(ServiceInitializer.class.getName());
	
	/**
	 * <li> Initialize service from setup wizard or server startup.
	 * 
	 * @param fromSetup
	 * 				<li> True: Initialize DWS from setup wizard after server is started.
	 *              <li> False: Initialize DWS from server startup. If data warehouse is not setup, quit initialization.
	 */
	public static void initializeService(final boolean fromSetup) {
		String threadName = "InitializeServiceThread"; //$NON-NLS-1$
		if (fromSetup) { 
			threadName = "SetupInitializeServiceThread"; //$NON-NLS-1$
		}
		
		Thread thread = new Thread(threadName) {
			public void run() {
				waitForServiceUp(fromSetup);
			}
		};
		thread.start();
	}
	
	/**
	 * <li> Check Data Warehouse has been setup or not.
	 * 
	 * @return True when Data Warehouse is already setup; otherwise, false.
	 */
	private static boolean isDWSetup() {
		// The configuration is fetched again here, so changes made by the setup wizard are seen.
		Config.fetchConfiguration();
		DBType dwDbType = Config.getDbType();
		String dwJdbcStr = Config.getConnectionString();
		if (dwDbType!= null && dwJdbcStr != null) {
			return true;
		}
		return false;
	}
	
	private static void waitForServiceUp(boolean fromSetup) {
		if (fromSetup) { 
			logger.info("Service initialization starts from server setup"); //$NON-NLS-1$
		} else {
			logger.info("Service initialization starts from server startup"); //$NON-NLS-1$
		}
		long initTime = System.currentTimeMillis();
		while (true) {
			if (DataCollectionService.INSTANCE == null) {
				// This lookup triggers service activation, which is what sets INSTANCE.
				TeamServiceRegistry.INSTANCE.getService(DataCollectionService.class);
			}
			
			boolean bInitSuccess = true;
			GeneralException latestException = null;
			if (DataCollectionService.INSTANCE == null) {
				logger.info("DataCollectionService is not available yet, waiting ..."); //$NON-NLS-1$
				bInitSuccess = false;
			}
			
			// Check Data Warehouse is already setup or not. 
			boolean isDWSteup = false;
			if (bInitSuccess) {
				 try {
					isDWSteup = isDWSetup();
				} catch (Exception ex) {
					logger.info("Configuration is not available yet, waiting ..."); //$NON-NLS-1$
					bInitSuccess = false;
				}
			}
			if (bInitSuccess && !isDWSteup) {
				// If initialize DWS from server setup, wait for data warehouse is setup. Otherwise, do not wait.
				if (fromSetup == false) { // Initialize DWS from server startup.
					logger.info("Data warehouse is not setup yet, do not run initialization from server startup"); //$NON-NLS-1$
					return;
				} else  { // Initialize DWS from setup wizard. 
					logger.info("Data warehouse is not setup yet, waiting ..."); //$NON-NLS-1$
					bInitSuccess = false;
				}
			}
			
			if (bInitSuccess) {
				try {
					// The constructor does the initialization work; no reference to the client is
					// kept.
					new JfsClient(DataCollectionService.INSTANCE, fromSetup);
					if (logger != null) {
						logger.info("Service initialization is done."); //$NON-NLS-1$
					}
				} catch (GeneralException e) {
					latestException = e;
					bInitSuccess = false;
				}
			}
			if (bInitSuccess) {
				return;
			} else {
				// Only ServiceException is logged and retried here; other GeneralExceptions are
				// retried without any log.
				if (latestException instanceof ServiceException) {
					// At startup, a run still initializing from setup means that other thread
					// finishes the work.
					if ("JFSCLIENT_ERROR_STILL_INIT".equals(latestException.getMessageKey()) && (!fromSetup)) { //$NON-NLS-1$
						// If not from server setup, then wait the initialization from server setup to complete.
						return;
					} else {
						if (logger != null) {
							logger.info("Service initialization caught an exception, will try it again " + latestException.getMessage() , latestException); //$NON-NLS-1$	
						}
					}
				}
			}
			
			long currentTime = System.currentTimeMillis();
			if (currentTime - initTime > SREVICE_INIT_TIMEOUT) {
				if (logger != null) {
					logger.info("Service initialization timeout"); //$NON-NLS-1$	
				}
				return;
			}

			try {
				// Interruption is logged and the loop goes on, so it does not end the retry loop.
				Thread.sleep(SREVICE_INIT_PAUSE_TIME);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

}
