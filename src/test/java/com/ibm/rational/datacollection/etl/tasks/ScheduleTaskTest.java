package com.ibm.rational.datacollection.etl.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.datacollection.etl.ETLTestSupport;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.ETLStatusStorage;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.ModelUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs of map groups reading the XML data service into the Derby warehouse.
 */
public class ScheduleTaskTest {

	@TempDir
	Path dir;
	/**
	 * Each test gets its own support object, built before the test and closed after it.
	 */
	private ETLTestSupport etl;

	@BeforeEach
	void setUp() throws Exception {
		etl = new ETLTestSupport(dir);
	}

	@AfterEach
	void tearDown() {
		etl.close();
	}

	@Test
	void xmlRunThenDeltaRun() throws Exception {
		etl.pages = new String[] {
				etl.issues(true, ETLTestSupport.issue("1", "Open", "P1"), ETLTestSupport.issue("2", "Open", "P1")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				etl.issues(false, ETLTestSupport.issue("3", "Done", "P2"), ETLTestSupport.issue("4", "Deleted", "P2")) }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		etl.run("IssueMG"); //$NON-NLS-1$

		// issue 4 is dropped by the filter; the title is cut to the column length; the projects
		// are placeholder rows inserted by the lookup
		assertEquals(Arrays.asList("1|1|Issue numb|Open|2024-01-02|1", "2|2|Issue numb|Open|2024-01-02|1", //$NON-NLS-1$ //$NON-NLS-2$
				"3|3|Issue numb|Done|2024-01-02|2"), etl.rows("SELECT ISSUE_ID, REFERENCE_ID, TITLE, STATE," //$NON-NLS-1$ //$NON-NLS-2$
						+ " DATE(MODIFIED), PROJECT_ID FROM RIODS.ISSUE ORDER BY ISSUE_ID")); //$NON-NLS-1$
		assertEquals(Arrays.asList("1|P1", "2|P2"), etl.rows("SELECT PROJECT_ID, EXTERNAL_ID FROM RIDW.PROJECT ORDER BY 1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TaskStatus status = etl.finished.get("IssueMG"); //$NON-NLS-1$
		assertEquals(TaskStatusType.Success, status.getStatusType());
		// Four resources are retrieved, counting issue 4, which the filter drops before delivery.
		assertEquals(4, status.getRetreivedResources().get());
		// Three inserted rows are issues 1 to 3; the two placeholder projects added by the lookup
		// are not counted.
		assertEquals(3, status.getInsertedRows().get());
		assertEquals(0, status.getUpdatedRows().get());
		assertEquals("XMLSVC", status.getChildrenStatus().get(0).getName()); //$NON-NLS-1$
		// With no stored modified-since time, the first request starts from 1899-12-31.
		assertTrue(etl.requests.get(0).contains("modifiedsince=1899-12-31")); //$NON-NLS-1$
		assertTrue(etl.requests.contains("page=2")); //$NON-NLS-1$
		List<String> info = etl.rows("SELECT RG_URL, RESOURCE_NAME, LOAD_TYPE FROM CONFIG.DCS_ETL_INFO"); //$NON-NLS-1$
		assertEquals(1, info.size());
		// One control row per resource: the resource group URL, the resource name and load type D
		// after a successful run.
		assertTrue(info.get(0).endsWith("/svc|issues|D")); //$NON-NLS-1$
		assertEquals(Arrays.asList("IssueMG|XMLSVC|_repo1|Success|3"), //$NON-NLS-1$
				etl.rows("SELECT MAPGROUP, RESOURCE_GROUP, SOURCE_ID, STATUS, INSERTED_ROWS FROM CONFIG.DCS_ETL_RUN")); //$NON-NLS-1$
		assertTrue(ETLTestSupport.log("IssueMG", "XMLSVC").contains("ETL task XMLSVC ends")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// the second run asks for what changed since the first one and updates issue 2
		etl.requests.clear();
		// The second run is served one changed issue and then an empty page.
		etl.pages = new String[] { etl.issues(false, ETLTestSupport.issue("2", "Done", "P1")), "" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		etl.run("IssueMG"); //$NON-NLS-1$
		// Every request of the second run must carry the time stored by the first run, never the
		// 1899 start.
		assertTrue(etl.requests.stream().allMatch(query -> query.startsWith("modifiedsince=20"))); //$NON-NLS-1$
		assertEquals(Arrays.asList("1|Open", "2|Done", "3|Done"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				etl.rows("SELECT REFERENCE_ID, STATE FROM RIODS.ISSUE ORDER BY ISSUE_ID")); //$NON-NLS-1$
		status = etl.finished.get("IssueMG"); //$NON-NLS-1$
		assertEquals(0, status.getInsertedRows().get());
		// Issue 2 already exists under its reference id, so it is updated rather than inserted.
		assertEquals(1, status.getUpdatedRows().get());
	}

	@Test
	void issueWithoutMappedFieldsIsSkipped() throws Exception {
		// An issue with none of the mapped fields sits between two valid ones; it must not stop
		// the run or the read of page 2.
		etl.pages = new String[] { etl.issues(true, ETLTestSupport.issue("1", "Open", "P1"), "<issue><note>none</note></issue>"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				etl.issues(false, ETLTestSupport.issue("2", "Open", "P1")) }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		etl.run("IssueMG"); //$NON-NLS-1$
		assertEquals(Arrays.asList("1", "2"), etl.rows("SELECT REFERENCE_ID FROM RIODS.ISSUE ORDER BY 1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(TaskStatusType.Success, etl.finished.get("IssueMG").getStatusType()); //$NON-NLS-1$
	}

	@Test
	void secondRunKeepsOneLogFileOpen() throws Exception {
		etl.run("IssueMG"); //$NON-NLS-1$
		etl.run("IssueMG"); //$NON-NLS-1$
		// Two runs in one process must leave exactly one handle on each of the log and CSV files,
		// not one per run.
		assertEquals(1, openFiles("dcc_etl_IssueMG_XMLSVC.log")); //$NON-NLS-1$
		assertEquals(1, openFiles("dcc_etl_IssueMG_XMLSVC.csv")); //$NON-NLS-1$
	}

	@Test
	void statusWithoutNameIsNotAdded() {
		// A status with an empty name is not stored and null is returned.
		assertNull(ETLStatusStorage.addTaskStatus(ModelUtil.createTaskStatus("", true))); //$NON-NLS-1$
	}

	@Test
	void unauthorizedFailsTheResourceGroup() throws Exception {
		// This changes the stored resource group instance that the next run reads its credentials
		// from.
		MapGroupStorage.getResourceGroupFromStorage("XMLSVC").setPassword("wrong"); //$NON-NLS-1$ //$NON-NLS-2$
		etl.run("IssueMG"); //$NON-NLS-1$
		TaskStatus status = etl.finished.get("IssueMG"); //$NON-NLS-1$
		assertEquals(TaskStatusType.Failed, status.getStatusType());
		assertEquals(TaskStatusType.Failed, status.getChildrenStatus().get(0).getStatusType());
		assertTrue(ETLTestSupport.log("IssueMG", "XMLSVC") //$NON-NLS-1$ //$NON-NLS-2$
				.contains(ETLMessages.getServerString("AUTHENTICATION_ERROR_USER_PASS"))); //$NON-NLS-1$
		// A failed run writes no row to DCS_ETL_INFO.
		assertTrue(etl.rows("SELECT * FROM CONFIG.DCS_ETL_INFO").isEmpty()); //$NON-NLS-1$
	}

	@Test
	void stoppedRunEndsCancelled() throws Exception {
		// The run is cancelled after its first request is seen and before hold is released.
		etl.hold = new CountDownLatch(1);
		// ScheduleTask is called directly here instead of through run, so the map group is
		// registered first.
		etl.register("IssueMG"); //$NON-NLS-1$
		Thread run = new Thread(() -> {
			try {
				new ScheduleTask(Arrays.asList("IssueMG"), DBType.DERBY, etl.warehouse, false).call(); //$NON-NLS-1$
			} catch (Exception e) {
				// A Runnable cannot throw checked exceptions; a failure in this thread does not
				// fail the test itself, only the assertions below do.
				throw new IllegalStateException(e);
			}
		});
		run.start();
		// Wait up to 400 × 50 ms = 20 s for the first request.
		for (int i = 0; i < 400 && etl.requests.isEmpty(); i++) {
			Thread.sleep(50L);
		}
		ETLStatusStorage.getTaskStatus("IssueMG").cancel(); //$NON-NLS-1$
		etl.hold.countDown();
		// Wait up to 30 s for the run to end; the next line fails if it is still running.
		run.join(30000L);
		assertFalse(run.isAlive());
		assertEquals(TaskStatusType.Cancelled, etl.finished.get("IssueMG").getStatusType()); //$NON-NLS-1$
		// A cancelled run leaves no row in DCS_ETL_INFO, the same as a failed one.
		assertTrue(etl.rows("SELECT * FROM CONFIG.DCS_ETL_INFO").isEmpty()); //$NON-NLS-1$
	}

	/**
	 * @return how many times this process has the ETL log file open
	 */
	private static long openFiles(String name) throws IOException {
		// Each entry of /proc/self/fd is a symbolic link to a file this process holds open, so
		// this count works only where /proc exists.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) { //$NON-NLS-1$
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).endsWith(name);
				} catch (IOException e) {
					// A descriptor can close between the listing and the read, including the one
					// the listing itself uses.
					return false; // closed meanwhile
				}
			}).count();
		}
	}
}
