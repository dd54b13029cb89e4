/*
 * Hands out log4j loggers, configuring log4j before each lookup from a properties file in a "logs"
 * folder under the working directory. If that file is missing, it is first written line by line
 * from the log4j.properties resource in this class's package, then loaded into a Properties object
 * and applied. Setting the system property disable.logger.config to true skips all file handling
 * and returns a plain named logger. Any failure while preparing or applying the configuration
 * yields the root logger instead.
 */
package com.ibm.rational.datacollection.model.logging;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.model.exception.DCSException;
import com.ibm.rational.datacollection.model.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LogFactory {
	
	private static final String LOG4J_PROPERTIES = "log4j.properties";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String LOG_FOLDER = "logs";
	protected static final String DISABLE_LOGGER_CONFIG = "disable.logger.config";

	public static Logger getLogger(String clazzName) {
		Logger result = null;
		//skip the log4j configuration if "disable.logger.config" is set to true
		String disableLoggerConfig = System.getProperty(LogFactory.DISABLE_LOGGER_CONFIG);
		// Only the value "true", in any letter case, skips configuration; a missing or other value
		// makes every call read and apply the file again.
		if(disableLoggerConfig !=  null && disableLoggerConfig.equalsIgnoreCase(Boolean.TRUE.toString())) {
			result = LogManager.getLogger(clazzName);
		} else {		
			Properties props;
			try {
				props = initConfigFile(LOG_FOLDER + File.separator + LOG4J_PROPERTIES);
				// Runs on every getLogger call, so changes to the file on disk are re-applied
				// whenever another logger is fetched.
				PropertyConfigurator.configure(props);
				result = LogManager.getLogger(clazzName);	
			} catch (Exception e) {
				// Any exception from copying, loading or configuring lands here, so the caller
				// still receives a usable logger rather than an exception.
				result = LogManager.getRootLogger();
			}
		}
		return result;
	}

	public static Logger getServicesLogger(String clazzName) {
		return getLogger(clazzName);
	}

	private static Properties initConfigFile(String logProperties) throws GeneralException {
		Properties result= null;
		File propertiesFile = new File(logProperties);
		// The bundled default is copied only when no file exists, so an edited copy on disk is
		// kept and used by later calls.
		if (!propertiesFile.exists()) {
			FileUtil.createFolderPathForFile(logProperties);// create folder if necessary
			InputStream inputStream = null;
			BufferedReader bufferedReader = null;
			FileWriter fileWriter = null;
			try {
				inputStream = LogFactory.class.getResourceAsStream(LOG4J_PROPERTIES);
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				fileWriter = new FileWriter(logProperties);
				String line =null;
				while ((line = bufferedReader.readLine()) != null) {
					fileWriter.write(line + LINE_SEPARATOR);
				}	
			} catch (IOException e) {
				throw new DCSException(e);
			}
			finally {
				try {					
					if(bufferedReader != null) {
						bufferedReader.close();
					}
					if(inputStream != null) {
						inputStream.close();
					}
					if(fileWriter != null) {
						fileWriter.close();
					}
				} catch (IOException e) {
					throw new DCSException(e);
				}
			}
		}
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(logProperties);

			// Loads from the on-disk path whether the file already existed or was just written
			// above.
			result = new Properties();
			result.load(fis);
			
		} catch (Exception e){
			throw new DCSException(e);		
		} finally{
			try {
				if(fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				throw new DCSException(e);
			}
		}
		
		return result;
	}
}
