/*
 * Checks control data that JDBCUtil keeps in a Derby warehouse. An on/off flag is enabled and
 * disabled, each change visible to the next read. For the XMLSVC resource group it checks the
 * modified-since date and load type row in CONFIG.DCS_ETL_INFO and how that row drives the query
 * of the next IssueMG run.
 */
package com.ibm.rational.datacollection.etl.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.datacollection.etl.ETLTestSupport;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The control data JDBCUtil keeps in the warehouse for the service.
 */
public class JDBCUtilTest {

	@TempDir
	Path dir;

	@Test
	void enabledFlag() throws Exception {
		try (ETLTestSupport etl = new ETLTestSupport(dir)) {
			// A fresh warehouse starts with the flag off.
			assertFalse(JDBCUtil.isDccEnabled(DBType.DERBY, etl.warehouse));
			JDBCUtil.enableDcc(DBType.DERBY, etl.warehouse);
			assertTrue(JDBCUtil.isDccEnabled(DBType.DERBY, etl.warehouse));
			JDBCUtil.disableDcc(DBType.DERBY, etl.warehouse);
			assertFalse(JDBCUtil.isDccEnabled(DBType.DERBY, etl.warehouse));
		}
	}

	@Test
	void modifiedSinceOfAResourceGroup() throws Exception {
		try (ETLTestSupport etl = new ETLTestSupport(dir)) {
			String query = "SELECT RESOURCE_NAME, MODIFIED_SINCE, LOAD_TYPE FROM CONFIG.DCS_ETL_INFO"; //$NON-NLS-1$
			// Syncing creates one row for the group's resource with no date yet and load type D.
			JDBCUtil.syncResourceGroupModifiedSince(DBType.DERBY, etl.warehouse, Collections.singletonList("IssueMG"), //$NON-NLS-1$
					MapGroupStorage.getResourceGroupFromStorage("XMLSVC")); //$NON-NLS-1$
			assertEquals(Arrays.asList("issues|null|D"), etl.rows(query)); //$NON-NLS-1$
			// The date string is stored as a timestamp at midnight.
			JDBCUtil.updateResourceGroupModifiedSince(DBType.DERBY, etl.warehouse, "XMLSVC", "2024-03-01", "D"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertEquals(Arrays.asList("issues|2024-03-01 00:00:00.0|D"), etl.rows(query)); //$NON-NLS-1$
			etl.run("IssueMG"); //$NON-NLS-1$
			// The first request asks for changes from the hour before the stored midnight,
			// 2024-02-29T23, rather than from the stored date itself.
			assertTrue(etl.requests.get(0).startsWith("modifiedsince=2024-02-29T23")); //$NON-NLS-1$

			// a full load asked for: the next run reads everything and goes back to delta
			JDBCUtil.updateResourceGroupModifiedSince(DBType.DERBY, etl.warehouse, "XMLSVC", null, "F"); //$NON-NLS-1$ //$NON-NLS-2$
			// A null date with load type F marks a full load.
			assertEquals(Arrays.asList("issues|null|F"), etl.rows(query)); //$NON-NLS-1$
			etl.requests.clear();
			etl.run("IssueMG"); //$NON-NLS-1$
			// The full load starts from 1899-12-31, as on a first run, and afterwards the load
			// type is D again.
			assertTrue(etl.requests.get(0).startsWith("modifiedsince=1899-12-31")); //$NON-NLS-1$
			assertTrue(etl.rows(query).get(0).endsWith("|D")); //$NON-NLS-1$
		}
	}
}
