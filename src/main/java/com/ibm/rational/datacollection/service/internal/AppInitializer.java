package com.ibm.rational.datacollection.service.internal;

import com.ibm.rational.datacollection.service.internal.util.Config;
import com.ibm.team.jfs.app.IAppInitializer;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.InitializationException;

import java.io.File;
import java.io.IOException;

import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * <li> Application initializer. Invoked on server startup.
 * 
 */
public class AppInitializer implements IAppInitializer {
	
	/**
	 * <li> Logging property file name.
	 */
	public static final String LOGGING_PROPERTY_FILE_NAME = "log4j.properties"; //$NON-NLS-1$

	private static Logger logger;

	/**
	 * <li> Initialize.
	 * 
	 * @see com.ibm.team.jfs.app.IAppInitializer#init(HttpParams, IAppStaticContext)
	 */
	public void init(HttpParams initParams, IAppStaticContext staticContext)
			throws InitializationException, IOException {

		// Initialize system configuration cache.
		Config.getInstance(staticContext);

		// Load logging properties.
		loadLoggingProperties(staticContext);

		// Runs on a background thread and returns at once, with false meaning it gives up when the
		// warehouse is not set up.
		ServiceInitializer.initializeService(false);
	}

	/**
	 * <li> Load logging properties file from configuration directory.
	 * 
	 * @param staticContext
	 */
	private void loadLoggingProperties(IAppStaticContext staticContext) {

		// Configure logging system if logging properties file is available.
		File configDir = staticContext.getAppContextConfigDir();
		if (configDir != null) {

			try {

				// Any failure while configuring logging is swallowed, and the default log4j setup
				// stays in place.
				String fileName = configDir.toString() + File.separator
						+ LOGGING_PROPERTY_FILE_NAME;
				configureLogging(fileName);

			} catch (Exception e) {
				// Ignore this exception.
			}
		}

		// The logger is obtained after configuration so that it picks up the loaded settings.
		logger = Logger.getLogger(AppInitializer.class.getName());
	}

	/**
	 * <li> Configure logging.
	 * 
	 * @param fileName
	 *            Logging property file name.
	 *            
	 * @throws Exception
	 */
	private void configureLogging(String fileName) throws Exception {
		PropertyConfigurator.configure(fileName);
	}
}
