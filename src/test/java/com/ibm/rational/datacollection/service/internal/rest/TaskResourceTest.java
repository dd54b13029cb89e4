package com.ibm.rational.datacollection.service.internal.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.rational.datacollection.service.internal.RunningHost;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

/**
 * J2 to J7 over REST: the map group FeedMG run now, watched, stopped, its history read and purged,
 * and the daily hour.
 */
public class TaskResourceTest {

	private static RunningHost host;

	@BeforeAll
	public static void start() throws Exception {
		host = FeedCollection.start();
	}

	@Test
	public void runsNowWatchedThenRecorded() throws Exception {
		// executeTask with neither mapgroup nor Run-Default is refused.
		assertEquals(400, FeedCollection.task("type=executeTask").statusCode()); //$NON-NLS-1$
		FeedCollection.holdSecondPage();
		HttpResponse<String> r = FeedCollection.task("type=executeTask&mapgroup=FeedMG"); //$NON-NLS-1$
		assertEquals(200, r.statusCode());
		assertEquals("[\"FeedMG\"]", r.body()); //$NON-NLS-1$
		FeedCollection.awaitSecondPage();
		// A second run of the same map group while one runs gets 412.
		assertEquals(412, FeedCollection.task("type=executeTask&mapgroup=FeedMG").statusCode()); //$NON-NLS-1$

		// While the second page is held, the first page's row is counted.
		JSONObject resourceGroup = null;
		// Polls up to 50 × 100 ms = 5 seconds for the first page's row to be counted.
		for (int i = 0; i < 50; i++) {
			JSONArray running = JSONArray.parse(new StringReader(host.admin("GET", "resource/task?type=running", null).body())); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("FeedMG", running.get(0).get("id")); //$NON-NLS-1$ //$NON-NLS-2$
			resourceGroup = (JSONObject) ((JSONArray) running.get(0).get("resourceGroups")).get(0); //$NON-NLS-1$
			if (((Number) resourceGroup.get("deliveredRows")).intValue() == 1) //$NON-NLS-1$
				break;
			Thread.sleep(100);
		}
		assertEquals("Issue feed", resourceGroup.get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, ((Number) resourceGroup.get("deliveredRows")).intValue()); //$NON-NLS-1$
		assertEquals("running", FeedCollection.status()); //$NON-NLS-1$
		// The running map group is still listed among the available tasks.
		assertTrue(host.admin("GET", "resource/task", null).body().contains("\"FeedMG\":{"), "available"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		FeedCollection.release();
		FeedCollection.awaitIdle();
		// After release, the rows of both pages are stored.
		assertEquals(Arrays.asList("1|First", "2|Second"), FeedCollection.rows()); //$NON-NLS-1$ //$NON-NLS-2$

		// Every available enabled map group, then the history newest first.
		r = FeedCollection.task("type=executeTask", "Run-Default", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("[\"FeedMG\"]", r.body()); //$NON-NLS-1$
		FeedCollection.awaitIdle();
		JSONArray history = FeedCollection.history(2);
		assertEquals(2, history.size());
		// History is listed newest first.
		assertTrue(((Number) history.get(0).get("startTime")).longValue() > ((Number) history.get(1).get("startTime")).longValue()); //$NON-NLS-1$ //$NON-NLS-2$
		JSONObject last = history.get(0);
		assertEquals("Issue feed", last.get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("FeedMG", last.get("id")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Success", last.get("status")); //$NON-NLS-1$ //$NON-NLS-2$
		resourceGroup = (JSONObject) ((JSONArray) last.get("resourceGroups")).get(0); //$NON-NLS-1$
		assertEquals("FEED", resourceGroup.get("id")); //$NON-NLS-1$ //$NON-NLS-2$
		// The rows of both pages count in the recorded run.
		assertEquals(2, ((Number) resourceGroup.get("deliveredRows")).intValue()); //$NON-NLS-1$
	}

	@Test
	public void stopEndsTheRunCancelled() throws Exception {
		// stopTask without a map group is refused.
		assertEquals(400, FeedCollection.task("type=stopTask").statusCode()); //$NON-NLS-1$
		FeedCollection.holdSecondPage();
		FeedCollection.task("type=executeTask&mapgroup=FeedMG"); //$NON-NLS-1$
		FeedCollection.awaitSecondPage();
		HttpResponse<String> r = FeedCollection.task("type=stopTask&mapgroup=FeedMG"); //$NON-NLS-1$
		assertEquals(200, r.statusCode());
		assertEquals("[\"FeedMG\"]", r.body()); //$NON-NLS-1$
		// Stop only marks the run stopping. It ends as Cancelled after the held page is released.
		assertEquals("stopping", FeedCollection.status()); //$NON-NLS-1$
		FeedCollection.release();
		FeedCollection.awaitIdle();
		assertEquals("idle", FeedCollection.status()); //$NON-NLS-1$
		assertEquals("Cancelled", FeedCollection.history(1).get(0).get("status")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void purgesHistoryByDate() throws Exception {
		FeedCollection.task("type=executeTask&mapgroup=FeedMG"); //$NON-NLS-1$
		FeedCollection.awaitIdle();
		int kept = FeedCollection.history(100).size();
		assertTrue(kept > 0);
		// All runs are after 2000-01-01, so purging before that date keeps them all and purging
		// after it removes all.
		assertEquals(200, host.admin("DELETE", "resource/task/statuses?before=2000-01-01", null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(kept, FeedCollection.history(100).size());
		assertEquals(200, host.admin("DELETE", "resource/task/statuses?after=2000-01-01", null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, FeedCollection.history(100).size());
	}

	@Test
	public void storesTheDailyHour() throws Exception {
		assertEquals(200, FeedCollection.task("type=schedule&hour=5").statusCode()); //$NON-NLS-1$
		String hour = null;
		// Polls up to 50 × 100 ms for the stored hour to read back as 5.
		for (int i = 0; i < 50 && !"5".equals(hour); i++) { //$NON-NLS-1$
			Thread.sleep(100);
			hour = host.admin("GET", "resource/task?type=schedule", null).body(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		assertEquals("5", hour); //$NON-NLS-1$
		// An hour of 25, -1, a non-number or no hour at all is refused with 400.
		for (String form : new String[] { "type=schedule&hour=25", "type=schedule&hour=-1", "type=schedule&hour=x", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"type=schedule" }) //$NON-NLS-1$
			assertEquals(400, FeedCollection.task(form).statusCode(), form);
	}
}
