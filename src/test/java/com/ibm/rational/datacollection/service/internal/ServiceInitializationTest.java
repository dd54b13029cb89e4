package com.ibm.rational.datacollection.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * J1: the service started by the host stand-in on an empty data folder initializes by itself.
 */
public class ServiceInitializationTest {

	/**
	 * Storage areas that must exist after initialization. Each one is checked by HEAD on
	 * storage/com.ibm.rational.datacollection.<area>.
	 */
	private static final String[] AREAS = { "resourceGroup", "baseResourceGroup", "ODSTableMap", "mapGroup", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"tableInfo", "DBInfo", "task", "schedule", "resourceInfo", "dimensionTableMap", "pureSQL", "factTableMap", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"historyTableMap" }; //$NON-NLS-1$

	@Test
	public void initializesStorageMappingAndPredefinedCollections() throws Exception {
		RunningHost host = RunningHost.get();
		// The area is passed as the message so a failure names the missing one.
		for (String area : AREAS)
			assertEquals(200, host.admin("HEAD", host.host.getContextUrl() + "/storage/com.ibm.rational.datacollection." + area, //$NON-NLS-1$ //$NON-NLS-2$
					null).statusCode(), area);
		String baseResourceGroups = host.admin("GET", "resource/baseResourceGroup", null).body(); //$NON-NLS-1$ //$NON-NLS-2$
		for (String name : new String[] { "JFSBaseResourceGroup", "RTCBaseResourceGroup", "RQMBaseResourceGroup", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"RRCBaseResourceGroup", "CustomBaseResourceGroup", "RDBBaseResourceGroup" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(baseResourceGroups.contains("/baseResourceGroup/" + name), name); //$NON-NLS-1$
		assertTrue(host.admin("GET", "resource/schedule/ods", null).body().contains("ODS Data Collection")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(host.admin("GET", "resource/schedule/data-mart", null).body().contains("Data-Mart Data Collection")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(host.admin("GET", "resource/schedule/licenses", null).body().contains("Licenses Data Collection")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Only the status is checked here, not the listed tasks.
		assertEquals(200, host.admin("GET", "resource/task?showAll=true", null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$

		// The initialized flag is kept, so a restart does not initialize again.
		Properties kept = new Properties();
		// The flag is read straight from the file in the data folder, not through the service.
		try (InputStream in = new FileInputStream(new File(host.dataFolder, "configuration.properties"))) { //$NON-NLS-1$
			kept.load(in);
		}
		assertEquals("true", kept.getProperty("com.ibm.rational.datacollection/initialized")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void refusesNonAdministratorsAndUnknownPaths() throws Exception {
		RunningHost host = RunningHost.get();
		// Only the body text is checked for the refusal; the status code is not.
		HttpResponse<String> response = host.call("user", "GET", "resource/baseResourceGroup", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(response.body().contains("not a member of the administrators group"), response.body()); //$NON-NLS-1$
		// Unknown paths answer 404 both at the top level and under resource/.
		assertEquals(404, host.admin("GET", "unknown", null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(404, host.admin("GET", "resource/unknown", null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
