package com.ibm.rational.datacollection.service.internal.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.ibm.rational.datacollection.common.model.JobStatus;
import com.ibm.rational.datacollection.service.internal.RunningHost;
import com.ibm.rational.datacollection.service.internal.util.Config;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.service.internal.ServerConfiguration;

/**
 * J19, J20, J23, J24: configuration, the enabled flag, application discovery and the ETL log
 * through HTTP against the service started by the host stand-in.
 */
public class AdministrationResourcesTest {

	/**
	 * Fails with the body as the message unless the status is 200.
	 */
	private static JSONObject json(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		return JSONObject.parse(new StringReader(response.body()));
	}

	@Test
	public void configurationIsShownWithoutPasswordAndChanged() throws Exception {
		RunningHost host = RunningHost.get();
		JSONObject config = json(host.admin("GET", "resource/configuration", null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("derby", config.get("db.vendor")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(((String) config.get("db.jdbc.location")).endsWith("warehouse")); //$NON-NLS-1$ //$NON-NLS-2$
		// Parsed JSON integers come back as Long, hence 4L and not 4.
		assertEquals(4L, config.get("etl.thread.size")); //$NON-NLS-1$

		// The password goes out with the new sizes. It is stored, but it is shown back as an empty
		// string (see the check on db.jdbc.password below).
		config.put("db.jdbc.password", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("etl.thread.size", 6); //$NON-NLS-1$
		config.put("etl.storage.size", 50); //$NON-NLS-1$
		assertEquals(200, host.admin("POST", "resource/configuration", config.toString(), //$NON-NLS-1$ //$NON-NLS-2$
				"Content-Type", "application/json").statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
		// Config takes the new values after the POST returns, so this polls every 100 ms for up to
		// 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (Config.getThreadSize() != 6 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(6, Config.getThreadSize());
		assertEquals(50, Config.getStorageSize());
		JSONObject changed = json(host.admin("GET", "resource/configuration", null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(6L, changed.get("etl.thread.size")); //$NON-NLS-1$
		assertEquals(50L, changed.get("etl.storage.size")); //$NON-NLS-1$
		assertEquals(config.get("db.jdbc.location"), changed.get("db.jdbc.location")); //$NON-NLS-1$ //$NON-NLS-2$
		// Shown empty, while ServerConfiguration holds the value that was sent.
		assertEquals("", changed.get("db.jdbc.password")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("secret", ServerConfiguration.INSTANCE.getStringConfigProperty("com.ibm.team.datawarehouse", //$NON-NLS-1$ //$NON-NLS-2$
				"db.jdbc.password")); //$NON-NLS-1$
	}

	@Test
	public void configurationIsNotChangedWhileAJobRuns() throws Exception {
		RunningHost host = RunningHost.get();
		String config = host.admin("GET", "resource/configuration", null).body(); //$NON-NLS-1$ //$NON-NLS-2$
		// A running entry is put into the job status map directly. It is removed in finally so
		// later tests are not refused.
		Config.getInstance().getJobStatus().put("running", new Config.MapGroup("running", JobStatus.running, true)); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			HttpResponse<String> response = host.admin("POST", "resource/configuration", config); //$NON-NLS-1$ //$NON-NLS-2$
			// Any running job makes the service refuse configuration changes with 403.
			assertEquals(403, response.statusCode());
			assertTrue(response.body().contains("job is running"), response.body()); //$NON-NLS-1$
		} finally {
			Config.getInstance().getJobStatus().remove("running"); //$NON-NLS-1$
		}
	}

	@Test
	public void enabledFlagIsKeptInTheWarehouse() throws Exception {
		RunningHost host = RunningHost.get();
		// Writing true and then false shows that each value is actually stored. The flag is left
		// false afterwards.
		for (boolean value : new boolean[] { true, false }) {
			assertEquals(200, host.admin("POST", "resource/properties", "{\"name\":\"enabled\",\"value\":" + value + "}") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					.statusCode());
			assertEquals(String.valueOf(value),
					json(host.admin("GET", "resource/properties?name=enabled", null)).get("value")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// An unknown name has no value and changes nothing.
		assertEquals(200, host.admin("POST", "resource/properties", "{\"name\":\"unknown\",\"value\":true}").statusCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// An unknown name has no value key in the answer, so get returns null.
		assertNull(json(host.admin("GET", "resource/properties?name=unknown", null)).get("value")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("false", json(host.admin("GET", "resource/properties?name=enabled", null)).get("value")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void applicationsOfTheTeamServerAreDiscovered() throws Exception {
		RunningHost host = RunningHost.get();
		String contextUrl = host.host.getContextUrl();
		// An empty form and a jtsRoot equal to this server's context URL must give the same single
		// application.
		for (String form : new String[] { "", "jtsRoot=" + contextUrl }) { //$NON-NLS-1$ //$NON-NLS-2$
			HttpResponse<String> response = host.admin("POST", "appGroupDescription", form, //$NON-NLS-1$ //$NON-NLS-2$
					"Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(200, response.statusCode(), response.body());
			JSONArray apps = JSONArray.parse(new StringReader(response.body()));
			assertEquals(1, apps.size(), response.body());
			JSONObject app = apps.get(0);
			assertEquals(contextUrl, app.get("baseURL")); //$NON-NLS-1$
			assertEquals(contextUrl, app.get("instanceName")); //$NON-NLS-1$
			assertEquals("Data Collection Service", app.get("title")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("Collects data from the applications into the data warehouse.", app.get("description")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("1.0", app.get("version")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("http://jazz.net/application/dcc", app.get("identifier")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A parameter named jts instead of jtsRoot counts as incomplete and is answered with 500.
		HttpResponse<String> response = host.admin("POST", "appGroupDescription", "jts=" + contextUrl); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(500, response.statusCode());
		assertTrue(response.body().contains("parameters are incomplete"), response.body()); //$NON-NLS-1$
		// A team server that the server is not configured with is not asked.
		response = host.admin("POST", "appGroupDescription", "jtsRoot=" + contextUrl.replace("/dcs", "/jts")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(403, response.statusCode());
		assertTrue(response.body().contains("not one that this server is configured with"), response.body()); //$NON-NLS-1$
	}

	@Test
	public void etlLogOfARunIsDownloaded() throws Exception {
		RunningHost host = RunningHost.get();
		// Deleted first so that the 404 proves there is no log yet and the later 200 comes from
		// this run. The file lives under the working directory's logs folder.
		Files.deleteIfExists(Paths.get(System.getProperty("user.dir"), "logs", "dcc_etl_LogMG.log")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(404, host.admin("GET", "logger?qualifier=LogMG", null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$

		// A SQL map group is imported and run; its ETL thread writes logs/dcc_etl_LogMG.log.
		String ttl = "@prefix dc: <http://purl.org/dc/terms/> .\n@prefix dcs: <http://jazz.net/ns/dcs#> .\n" //$NON-NLS-1$
				+ "@prefix rr: <http://www.w3.org/ns/r2rml#> .\n" //$NON-NLS-1$
				+ "<http://jazz.net/ns/dcs/pureSQL#LogSQL> rr:sqlQuery \"UPDATE CONFIG.DCS_PROPERTIES SET PROP_VALUE = PROP_VALUE\" .\n" //$NON-NLS-1$
				+ "<http://jazz.net/ns/dcs/mapGroup#LogMG> a dcs:MapGroup ; dc:title \"Log\" ; dcs:pureSQL <http://jazz.net/ns/dcs/pureSQL#LogSQL> .\n"; //$NON-NLS-1$
		// Multipart body with boundary "b". The CRLFs and the closing "--b--" let the importer
		// find the file part.
		String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"log.ttl\"\r\n\r\n" + ttl + "\r\n--b--\r\n"; //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, host.admin("POST", "importer", body, "Content-Type", "multipart/form-data; boundary=b").statusCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Starts LogMG once. The form is sent without a Content-Type header.
		assertEquals(200, host.admin("POST", "resource/task", "type=executeTask&mapgroup=LogMG").statusCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpResponse<String> log = null;
		// Polls every 200 ms for up to 20 s until the log holds the end line.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			log = host.admin("GET", "logger?qualifier=LogMG", null); //$NON-NLS-1$ //$NON-NLS-2$
			if (log.statusCode() == 200 && log.body().contains("The ETL task LogMG ends.")) //$NON-NLS-1$
				break;
			Thread.sleep(200);
		}
		assertTrue(log.body().contains("The ETL task LogMG ends."), log.body()); //$NON-NLS-1$
		// HttpHeaders lookups ignore case, so "Content-disposition" finds the header however the
		// service spells it.
		assertEquals("application; filename=\"dcc_etl\"", log.headers().firstValue("Content-disposition").orElse(null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("application/force-download", log.headers().firstValue("Content-Type").orElse(null)); //$NON-NLS-1$ //$NON-NLS-2$

		// ".." and "/" are dropped from the qualifier, so it never leaves the logs folder.
		assertEquals(log.body(), host.admin("GET", "logger?qualifier=..%2FLogMG", null).body()); //$NON-NLS-1$ //$NON-NLS-2$
		// After the parts are dropped, only "none" is left, and no such log exists, hence 404.
		assertEquals(404, host.admin("GET", "logger?qualifier=..%2F..%2Fnone", null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
		// Without a qualifier the service still answers 200.
		assertEquals(200, host.admin("GET", "logger", null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
		// Waits for the job to end within the same deadline, so later tests that change the
		// configuration are not refused with 403.
		while (Config.getInstance().isJobRunning() && System.currentTimeMillis() < end)
			Thread.sleep(100);
	}
}
