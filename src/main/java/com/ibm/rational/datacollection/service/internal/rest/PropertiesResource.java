/*
 * Exposes one property, "enabled", over GET and POST, reading or switching DCC state in the
 * configured database through JDBCUtil. Both methods construct a JfsClient without keeping it and
 * call Config.fetchConfiguration before reading Config's database type and connection string. Any
 * exception is written as a 500 response through ErrorUtil.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.rational.datacollection.service.internal.util.Config;
import com.ibm.rational.datacollection.service.internal.util.ErrorUtil;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PropertiesResource extends AbstractResource {

	private static final String PROPERTY_VALUE = "value";
	private static final String PROPERTY_NAME = "name";

	public PropertiesResource() {}

	@Override
	public void get(String relativeUri, HttpServletRequest request,	HttpServletResponse response, AbstractDataCollectionService context)
			throws TeamRepositoryException, GeneralException {

		try {
			new JfsClient(request, response, context);

			// Configuration is fetched before the static Config getters used below.
			Config.fetchConfiguration();

			String propertyName = request.getParameter(PROPERTY_NAME);

			String value = null;

			// Any other or missing name skips the database and returns {"value": null} with 200.
			if ("enabled".equals(propertyName)) {
				boolean isEnabled = JDBCUtil.isDccEnabled(Config.getDbType(),
						Config.getConnectionString());
				value = String.valueOf(isEnabled);
			}

			JSONObject jsonProps = new JSONObject();
			jsonProps.put(PROPERTY_VALUE, value);

			writeJsonResponse(response, jsonProps);

			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {

			ErrorUtil.writeError(response, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	@Override
	public void post(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, AbstractDataCollectionService context)
			throws TeamRepositoryException, GeneralException {
		try {
			new JfsClient(request, response, context);

			Config.fetchConfiguration();

			// The body is read as UTF-8 and is expected to be a JSON object with "name" and
			// "value" keys.
			String props = getRequestData(request, "UTF-8");

			JSONObject jsonProps = JSONObject.parse(new StringReader(props));
			String propertyName = (String) jsonProps.get(PROPERTY_NAME);
			Object propertyValue = jsonProps.get(PROPERTY_VALUE);
			if ("enabled".equals(propertyName)) {
				// Only JSON booleans switch the state; a string such as "true" or any other value
				// does nothing and still gets 200.
				if (Boolean.TRUE.equals(propertyValue))
					JDBCUtil.enableDcc(Config.getDbType(),
							Config.getConnectionString());
				else if (Boolean.FALSE.equals(propertyValue))
					JDBCUtil.disableDcc(Config.getDbType(),
							Config.getConnectionString());
			}

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {

			ErrorUtil.writeError(response, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}
}
