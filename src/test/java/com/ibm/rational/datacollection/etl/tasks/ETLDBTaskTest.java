package com.ibm.rational.datacollection.etl.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rational.datacollection.etl.ETLTestSupport;
import com.ibm.rational.datacollection.model.TaskStatusType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A source database copied into the warehouse, then changed there by a SQL map group.
 */
public class ETLDBTaskTest {

	/**
	 * JUnit creates a fresh temporary directory for each test, so every ETLTestSupport starts from
	 * empty databases.
	 */
	@TempDir
	Path dir;

	@Test
	void databaseThenSqlMapGroup() throws Exception {
		try (ETLTestSupport etl = new ETLTestSupport(dir)) {
			// The ";create=true" attribute makes Derby create the source database on connect; the
			// script is read as UTF-8.
			ETLTestSupport.execute(etl.source + ";create=true", new String( //$NON-NLS-1$
					Files.readAllBytes(Paths.get("src", "test", "resources", "etl-test", "source.sql")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					StandardCharsets.UTF_8));
			// SqlMG depends on DbMG, so it runs after it although it is named first
			etl.run("SqlMG", "DbMG"); //$NON-NLS-1$ //$NON-NLS-2$

			assertEquals(Arrays.asList("1|10|Tools", "2|20|Books"), //$NON-NLS-1$ //$NON-NLS-2$
					etl.rows("SELECT CATEGORY_ID, EXTERNAL_ID, NAME FROM RIDW.CATEGORY ORDER BY 1")); //$NON-NLS-1$
			// item 1 is left out by the statement parameter minId, item 4 has no category (REJECT);
			// the SQL map group has upper-cased the names of the items above 2
			assertEquals(Arrays.asList("2|saw|1", "3|NOVEL|2"), //$NON-NLS-1$ //$NON-NLS-2$
					etl.rows("SELECT EXTERNAL_ID, NAME, CATEGORY_ID FROM RIDW.ITEM ORDER BY 1")); //$NON-NLS-1$
			assertEquals(TaskStatusType.Success, etl.finished.get("DbMG").getStatusType()); //$NON-NLS-1$
			// Four inserted rows are the two categories plus the two items kept: item 1 is
			// filtered out and item 4 is rejected.
			assertEquals(4, etl.finished.get("DbMG").getInsertedRows().get()); //$NON-NLS-1$
			assertEquals(TaskStatusType.Success, etl.finished.get("SqlMG").getStatusType()); //$NON-NLS-1$
			// The single update is item 3, the only loaded item above 2.
			assertEquals(1, etl.finished.get("SqlMG").getUpdatedRows().get()); //$NON-NLS-1$
			// Ordering by START_TIME puts DbMG first, which confirms the dependency order; the SQL
			// map group records no resource group or source id.
			assertEquals(Arrays.asList("DbMG|SRCDB|_0000000000000000000000|Success", "SqlMG|null|null|Success"), //$NON-NLS-1$ //$NON-NLS-2$
					etl.rows("SELECT MAPGROUP, RESOURCE_GROUP, SOURCE_ID, STATUS FROM CONFIG.DCS_ETL_RUN ORDER BY START_TIME")); //$NON-NLS-1$
		}
	}

	@Test
	void failingDependentMappingFailsTheRun() throws Exception {
		try (ETLTestSupport etl = new ETLTestSupport(dir)) {
			// the items, held back until the categories are loaded, have no source table
			ETLTestSupport.execute(etl.source + ";create=true", //$NON-NLS-1$
					"CREATE TABLE SRC.CATEGORY (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(32));"); //$NON-NLS-1$
			etl.run("DbMG"); //$NON-NLS-1$
			// Only the first child status is checked here, not the status of the whole run.
			assertEquals(TaskStatusType.Failed, etl.finished.get("DbMG").getChildrenStatus().get(0).getStatusType()); //$NON-NLS-1$
		}
	}
}
