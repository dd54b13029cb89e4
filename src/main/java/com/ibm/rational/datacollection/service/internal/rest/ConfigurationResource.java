/*
 * Reads and writes the data warehouse database settings and the ETL tuning settings as one JSON
 * object. GET gathers both groups from server configuration, turns each unset value into an empty
 * string and always sends an empty password. POST is refused with 403 while a job runs. Otherwise
 * it applies the database settings at once through an OSGi configuration update and hands the ETL
 * settings to a background thread. That thread stores them through the JFS client and reloads the
 * cached configuration and column mappings. POST therefore returns 200 before the ETL settings are
 * stored, and a failure there is only logged.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.error.internal.HttpServletErrHandler;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.rational.datacollection.service.internal.util.Config;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
import com.ibm.team.repository.service.internal.ServerConfiguration;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ConfigurationResource extends AbstractStorageResource {

	/**
	 * log4j logger handed to the error handler on both failure paths of POST, and used by the
	 * background update thread.
	 */
	private static Logger logger = Logger.getLogger(ConfigurationResource.class
			.getName());

	@Override
	public String getResourceName() {
		return "configuration";
	}

	/***************************************************************************
	 * POST REST APIs
	 **************************************************************************/
	@Override
	public void post(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, AbstractDataCollectionService context)
			throws TeamRepositoryException {
		try {

			// This is checked first, so nothing is parsed or changed while a job runs. The handler
			// writes the 403, and the method returns without throwing.
			if (Config.getInstance().isJobRunning()) {
				ServiceException se = new ServiceException(
						"AbstractStorageResource_ERROR_JOB_RUNNING");
				HttpServletErrHandler.handleException(request, response, se,
						HttpServletResponse.SC_FORBIDDEN, logger, true);
				return;
			}

			String props = getRequestData(request, "UTF-8");
			// The whole body must be one JSON object; a parse error goes to the outer catch and is
			// reported through the error handler.
			JSONObject jsonProps = JSONObject.parse(new StringReader(props));

			JSONObject dwProps = new JSONObject();
			// the stored password is kept unless a new one is supplied
			Object newPassword = jsonProps.get("db.jdbc.password");
			// A null or empty password is left out of the update, so posting back the empty
			// password that GET returns keeps the stored one; location and vendor are always put.
			if (newPassword != null && !String.valueOf(newPassword).isEmpty()) {
				dwProps.put("db.jdbc.password", newPassword);
			}
			dwProps.put("db.jdbc.location", jsonProps.get("db.jdbc.location"));
			dwProps.put("db.vendor", jsonProps.get("db.vendor"));

			// update the data warehouse configuration properties
			ServiceConfigurationUpdate configUpdate = OsgiServicesManager.INSTANCE
					.createConfigurationUpdate(true);
			ServiceConfiguration config = OsgiServicesManager.INSTANCE
					.getServiceConfigurationForImplementation("com.ibm.team.datawarehouse.service.internal.RemoteDatabaseService");
			// Each value is cast to String, so these fields are expected to arrive as JSON
			// strings.
			Iterator iterator = dwProps.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String value = (String) dwProps.get(key);
				config.addUpdate(configUpdate, key, value);
			}
			configUpdate.apply();

			// update the data collection configuration properties
			final JfsClient jfsClient = new JfsClient(request, response,
					context);
			// Each value goes through String.valueOf, so a JSON number 4 is stored as "4" and an
			// absent key as the text "null".
			final Map<String, String> dcsProps = new HashMap<String, String>();
			dcsProps.put("etl.thread.size",
					String.valueOf(jsonProps.get("etl.thread.size")));
			dcsProps.put("etl.jdbc.connection.size", String
					.valueOf(jsonProps.get("etl.jdbc.connection.size")));
			dcsProps.put("etl.storage.size",
					String.valueOf(jsonProps.get("etl.storage.size")));
			dcsProps.put("etl.connection.retrytimes", String
					.valueOf(jsonProps.get("etl.connection.retrytimes")));
			dcsProps.put("etl.connection.timeout",
					String.valueOf(jsonProps.get("etl.connection.timeout")));
			dcsProps.put("etl.queue.wait.timeout",
					String.valueOf(jsonProps.get("etl.queue.wait.timeout")));
			dcsProps.put("etl.db2db.sql.batch.size",
					String.valueOf(jsonProps.get("etl.db2db.sql.batch.size")));
			dcsProps.put("etl.jdbc.connection.timeout",
					String.valueOf(jsonProps.get("etl.jdbc.connection.timeout")));

			// Runs apart from the request thread. It stores the ETL values, then re-fetches
			// Config, then rebuilds the JDBC column mappings from the refreshed database type and
			// connection string, so the mappings are built from the reloaded values. Errors are
			// only logged because the request has already been answered.
			Runnable updateProperties = new Runnable() {
				@Override
				public void run() {
					try {
						jfsClient.updateConfigurationProperties(dcsProps);
						Config.fetchConfiguration();// refresh the config
													// parameters
						JDBCUtil.setColumnMappings(Config.getDbType(),
								Config.getConnectionString());
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			};
			new Thread(updateProperties).start();

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			// Any failure, including a JSON parse error or a failed configuration apply, is turned
			// into an error response here instead of being thrown.
			HttpServletErrHandler.handleException(request, response, e, logger,
					true);
		}
	}

	/***************************************************************************
	 * GET REST APIs
	 **************************************************************************/
	@Override
	public void get(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, AbstractDataCollectionService context)
			throws TeamRepositoryException, GeneralException {
		try {

			@SuppressWarnings("unused")
			JfsClient jfsClient = new JfsClient(request, response, context);

			// Database settings are read from the data warehouse namespace and ETL settings from
			// the data collection namespace; the null checks below map an unset value to an empty
			// string.
			String location = ServerConfiguration.INSTANCE
					.getStringConfigProperty(
							"com.ibm.team.datawarehouse",
							"db.jdbc.location");
			String dbVendor = ServerConfiguration.INSTANCE
					.getStringConfigProperty(
							"com.ibm.team.datawarehouse",
							"db.vendor");
			Integer threadSize = ServerConfiguration.INSTANCE
					.getIntegerConfigProperty(
							"com.ibm.rational.datacollection",
							"etl.thread.size");
			Integer connectionSize = ServerConfiguration.INSTANCE
					.getIntegerConfigProperty(
							"com.ibm.rational.datacollection",
							"etl.jdbc.connection.size");
			Integer storageSize = ServerConfiguration.INSTANCE
					.getIntegerConfigProperty(
							"com.ibm.rational.datacollection",
							"etl.storage.size");
			Integer connectionRetrytimes = ServerConfiguration.INSTANCE
					.getIntegerConfigProperty(
							"com.ibm.rational.datacollection",
							"etl.connection.retrytimes");
			Integer connectionTimeout = ServerConfiguration.INSTANCE
					.getIntegerConfigProperty(
							"com.ibm.rational.datacollection",
							"etl.connection.timeout");
			// The queue wait timeout is the one value read as a Long; the rest are read as
			// Integers.
			Long queueWaitTimeout = ServerConfiguration.INSTANCE
					.getLongConfigProperty("com.ibm.rational.datacollection",
							"etl.queue.wait.timeout");
			Integer sqlBatchSize = ServerConfiguration.INSTANCE
					.getIntegerConfigProperty(
							"com.ibm.rational.datacollection",
							"etl.db2db.sql.batch.size");
			Integer jdbcConnectionTimeout = ServerConfiguration.INSTANCE
					.getIntegerConfigProperty(
							"com.ibm.rational.datacollection",
							"etl.jdbc.connection.timeout");
			JSONObject jsonProps = new JSONObject();
			// the stored password is never sent back to the client
			jsonProps.put("db.jdbc.password", "");
			jsonProps.put("db.jdbc.location", location == null ? "" : location);
			jsonProps.put("db.vendor", dbVendor == null ? "" : dbVendor);
			jsonProps.put("etl.thread.size", threadSize == null ? ""
					: threadSize);
			jsonProps.put("etl.jdbc.connection.size",
					connectionSize == null ? "" : connectionSize);
			jsonProps.put("etl.storage.size", storageSize == null ? ""
					: storageSize);
			jsonProps
					.put("etl.connection.retrytimes",
							connectionRetrytimes == null ? ""
									: connectionRetrytimes);
			jsonProps.put("etl.connection.timeout",
					connectionTimeout == null ? "" : connectionTimeout);
			jsonProps.put("etl.queue.wait.timeout",
					queueWaitTimeout == null ? "" : queueWaitTimeout);
			jsonProps.put("etl.db2db.sql.batch.size",
					sqlBatchSize == null ? "" : sqlBatchSize);
			jsonProps.put("etl.jdbc.connection.timeout",
					jdbcConnectionTimeout == null ? "" : jdbcConnectionTimeout);

			// Set numbers go out as JSON numbers and unset ones as empty strings, so a client sees
			// 8 for a configured thread size but "" when none is set.
			writeJsonResponse(response, jsonProps);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			// Every failure, checked or not, is wrapped in a ServiceException; unlike POST,
			// nothing is written through the error handler.
			throw new ServiceException(e);
		}
	}
}
