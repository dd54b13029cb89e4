/*
 * Tests ETLExecutionUtil in two ways. Whole map-group runs go through ETLTestSupport against a
 * Derby warehouse set up under a temporary directory, and their results are read back as
 * pipe-joined rows: which rows a lookup miss lets through under each not-match rule, and how
 * append delivery differs from update-insert delivery. The expression evaluator and parameter
 * substitution are also called directly with a hand-built Context, without running a map group.
 */
package com.ibm.rational.datacollection.etl.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rational.datacollection.etl.ETLTestSupport;
import com.ibm.rational.datacollection.model.DCSParameter;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.utils.ModelUtil;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Delivery rules of ETLExecutionUtil in runs against the Derby warehouse, and its local
 * transforms.
 */
public class ETLExecutionUtilTest {

	/**
	 * JUnit fills this per test method and it is handed to ETLTestSupport, so each run starts from
	 * its own directory and sees no rows from another test.
	 */
	@TempDir
	Path dir;

	@Test
	void lookupWithoutMatchRejectsOrTakesTheDefault() throws Exception {
		try (ETLTestSupport etl = new ETLTestSupport(dir)) {
			// Seeds project 7 with external id P1 before the run, so issue 1 finds its project
			// while issue 2, pointing at P2, does not.
			ETLTestSupport.execute(etl.warehouse, "INSERT INTO RIDW.PROJECT VALUES (7, 'P1', 'Known')"); //$NON-NLS-1$
			etl.run("LookupMG"); //$NON-NLS-1$
			// issue 2 refers to the unknown project P2 (the INSERT rule is in ScheduleTaskTest)
			assertEquals(Arrays.asList("1|7"), etl.rows("SELECT REFERENCE_ID, PROJECT_ID FROM RIODS.ISSUE_REJECT")); //$NON-NLS-1$ //$NON-NLS-2$
			// Under the DEFAULT rule the unmatched issue still loads, with -1 in place of the
			// project id, while issue 1 resolves to 7.
			assertEquals(Arrays.asList("1|7", "2|-1"), //$NON-NLS-1$ //$NON-NLS-2$
					etl.rows("SELECT REFERENCE_ID, PROJECT_ID FROM RIODS.ISSUE_DEFAULT ORDER BY 1")); //$NON-NLS-1$
			// Neither rule adds a placeholder project for P2, so only the seeded row is left.
			assertEquals(Arrays.asList("7|P1"), etl.rows("SELECT PROJECT_ID, EXTERNAL_ID FROM RIDW.PROJECT")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(TaskStatusType.Success, etl.finished.get("LookupMG").getStatusType()); //$NON-NLS-1$
		}
	}

	@Test
	void appendAddsRowsWhereUpdateInsertUpdates() throws Exception {
		try (ETLTestSupport etl = new ETLTestSupport(dir)) {
			// Each map group runs twice so that the second pass meets rows already delivered by
			// the first.
			for (int i = 0; i < 2; i++) {
				etl.run("AppendMG"); //$NON-NLS-1$
				etl.run("IssueMG"); //$NON-NLS-1$
			}
			// Four log rows with references 1, 2, 1, 2: the second append added both issues again
			// under new log ids 3 and 4 instead of matching them by reference.
			assertEquals(Arrays.asList("1|1|OPEN", "2|2|OPEN", "3|1|OPEN", "4|2|OPEN"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					etl.rows("SELECT LOG_ID, REFERENCE_ID, STATE FROM RIODS.ISSUE_LOG ORDER BY LOG_ID")); //$NON-NLS-1$
			// One row per reference survives two runs, because the second run matched the existing
			// issues.
			assertEquals(Arrays.asList("1|1", "2|2"), etl.rows("SELECT ISSUE_ID, REFERENCE_ID FROM RIODS.ISSUE ORDER BY 1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// The status kept for IssueMG reports two updated rows, one for each issue stored by
			// the first run.
			assertEquals(2, etl.finished.get("IssueMG").getUpdatedRows().get()); //$NON-NLS-1$
		}
	}

	@Test
	void localTransforms() throws Exception {
		// A data service resource group whose repo item id "_item" is what getsourceid returns
		// below.
		ResourceGroup rg = ModelUtil.createResourceGroup("RG"); //$NON-NLS-1$
		rg.setType(RGType.DATASERVICE);
		rg.setRepoItemID("_item"); //$NON-NLS-1$
		// Keyed by the xpath "/path", which is also the key of the input row, and named "path",
		// which is how expressions refer to it as ?path.
		Predicate path = ModelUtil.createPredicate("/path", null, "path", null); //$NON-NLS-1$ //$NON-NLS-2$
		List<DCSParameter> params = Collections.singletonList(ModelUtil.createDCSParameter("p", "v", null)); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, InColumn> row = new HashMap<String, InColumn>();
		row.put("/path", ModelUtil.createInColumn()); //$NON-NLS-1$
		row.get("/path").setValue("a/b/state"); //$NON-NLS-1$ //$NON-NLS-2$
		// The Context combines the resource group, the input row, the referenced predicates, the
		// parameters and a start time string, and each expression below reads from it.
		ETLExecutionUtil.Context context = new ETLExecutionUtil.Context(rg, row,
				Collections.<Object> singletonList(path), params, "2024-01-01 00:00:00.000"); //$NON-NLS-1$
		// "a/b/state" gives "State" from its last segment, {$p} becomes the parameter value v, and
		// concat joins them with '-' into "State-v".
		assertEquals("State-v", ETLExecutionUtil.evaluate("concat(subfromlastchar(?path,'/',1),'-',{$p})", null, context)); //$NON-NLS-1$ //$NON-NLS-2$
		// Keeps the text before the match of "/s", so "a/b/state" becomes "a/b".
		assertEquals("a/b", ETLExecutionUtil.evaluate("subtochar(?path,'/s')", null, context)); //$NON-NLS-1$ //$NON-NLS-2$
		// Here the value comes in as the second argument rather than through ?path; truncate(-3)
		// keeps the last three characters, "ate".
		assertEquals("ate", ETLExecutionUtil.evaluate("truncate(-3)", "a/b/state", context)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// "a/b/c" holds two slashes, so the count is "2".
		assertEquals("2", ETLExecutionUtil.evaluate("countstr('/')", "a/b/c", context)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// ?path is checked against each label in turn: 'x' misses and 'a/b/state' matches, so
		// 'two' is returned before default is reached.
		assertEquals("two", ETLExecutionUtil.evaluate("case(?path) begin 'x': 'one'; 'a/b/state': 'two'; default: ?path; end", //$NON-NLS-1$ //$NON-NLS-2$
				null, context));
		// The start time comes back exactly as the string given to the Context.
		assertEquals("_item|2024-01-01 00:00:00.000", ETLExecutionUtil.evaluate("concat(getsourceid,'|',currentResourceGroupStartTime)", //$NON-NLS-1$ //$NON-NLS-2$
				null, context));
		// {$p} is replaced by the bare value v, without quotes, directly in the SQL text.
		assertEquals("SELECT * FROM T WHERE A > v", ETLExecutionUtil.setParamsValuesForStatement(params, "SELECT * FROM T WHERE A > {$p}")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
