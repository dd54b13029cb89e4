/*
 * Exercises the schedule REST resource of a shared running host, started once through
 * FeedCollection, and checks when scheduled collections run. Tests create collections whose JSON
 * body names the map group FeedMG, take the new id from the Location header, then read, rename,
 * run and delete them. A run is detected by comparing FeedCollection.runs before and after, then
 * waiting with awaitIdle so the next test starts with nothing running. The scheduler is called
 * directly with a chosen tick time, so a due collection is run without waiting on the host's
 * timer.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.rational.datacollection.service.internal.DataCollectionService;
import com.ibm.rational.datacollection.service.internal.RunningHost;
import com.ibm.rational.datacollection.service.internal.util.URIConverter;
import com.ibm.team.json.JSONObject;

/**
 * J8 to J10 over REST: scheduled collections of the map group FeedMG managed, run now and run
 * when due by the scheduler tick.
 */
public class ScheduledTaskResourceTest {

	/**
	 * Extra request header pair passed to host.admin so the schedule resource reads the body as
	 * JSON.
	 */
	private static final String[] JSON = { "Content-Type", "application/json" }; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * JSON fragment enabling every week day, so an interval schedule is due on whatever day the
	 * test runs.
	 */
	private static final String ALL_DAYS = "\"weekDays\":[\"MONDAY\",\"TUESDAY\",\"WEDNESDAY\",\"THURSDAY\",\"FRIDAY\",\"SATURDAY\",\"SUNDAY\"]"; //$NON-NLS-1$

	private static RunningHost host;

	@BeforeAll
	public static void start() throws Exception {
		host = FeedCollection.start();
	}

	/**
	 * Builds the request body; a null schedule leaves the key out, so collection("Weekly", null)
	 * gives {"name":"Weekly","type":"…#ScheduledDataCollection","mapGroups":["FeedMG"]}.
	 */
	private static String collection(String name, String schedule) {
		return "{\"name\":\"" + name + "\",\"type\":\"http://jazz.net/ns/dcs#ScheduledDataCollection\"," //$NON-NLS-1$ //$NON-NLS-2$
				+ "\"mapGroups\":[\"FeedMG\"]" + (schedule == null ? "" : ",\"schedule\":" + schedule) + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Creates the collection and returns its id.
	 */
	private static String create(String body) throws Exception {
		// A successful create must answer 201; anything else fails here with the response body as
		// message.
		HttpResponse<String> r = host.admin("POST", "resource/schedule", body, JSON); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(201, r.statusCode(), r.body());
		String location = r.headers().firstValue("Location").get(); //$NON-NLS-1$
		assertTrue(location.startsWith(host.rest() + "resource/schedule/"), location); //$NON-NLS-1$
		// The id is the last path segment of the Location header, so ".../resource/schedule/abc"
		// yields "abc".
		return location.substring(location.lastIndexOf('/') + 1);
	}

	private static JSONObject read(String id) throws Exception {
		HttpResponse<String> r = host.admin("GET", "resource/schedule/" + id, null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, r.statusCode(), r.body());
		return JSONObject.parse(new StringReader(r.body()));
	}

	@Test
	public void managesScheduledCollections() throws Exception {
		// The type query parameter is URL-encoded because its value contains ':' , '/' and '#'.
		String list = host.admin("GET", "resource/schedule?type=" //$NON-NLS-1$ //$NON-NLS-2$
				+ URLEncoder.encode("http://jazz.net/ns/dcs#ScheduledDataCollection", StandardCharsets.UTF_8), null).body(); //$NON-NLS-1$
		for (String predefined : new String[] { "{\"name\":\"ODS Data Collection\",\"id\":\"ods\"}", //$NON-NLS-1$
				"{\"name\":\"Data-Mart Data Collection\",\"id\":\"data-mart\"}", //$NON-NLS-1$
				"{\"name\":\"Licenses Data Collection\",\"id\":\"licenses\"}" }) //$NON-NLS-1$
			assertTrue(list.contains(predefined), list);
		// Listing without a type or name query is refused with 400.
		assertEquals(400, host.admin("GET", "resource/schedule", null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
		// The same collection can be asked for as RDF/XML through the Accept header.
		String rdf = host.admin("GET", "resource/schedule/ods", null, "Accept", "application/rdf+xml").body(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(rdf.contains("<rdf:RDF") && rdf.contains("ODS Data Collection"), rdf); //$NON-NLS-1$ //$NON-NLS-2$

		String id = create(collection("Nightly", "{\"type\":\"http://jazz.net/ns/dcs/schedule#DayTimesRecurringSchedule\"," //$NON-NLS-1$ //$NON-NLS-2$
				+ "\"enabled\":true,\"weekDays\":[\"MONDAY\"],\"times\":[{\"hour\":2,\"minute\":0}]}")); //$NON-NLS-1$
		JSONObject task = read(id);
		assertEquals("Nightly", task.get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[\"FeedMG\"]", task.get("mapGroups").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// nextTime is in epoch milliseconds; a Monday 02:00 schedule must lie after the current
		// time.
		assertTrue(((Number) task.get("nextTime")).longValue() > System.currentTimeMillis()); //$NON-NLS-1$
		assertTrue(host.admin("GET", "resource/schedule?name=Nightly", null).body().contains("\"times\":[{"), task.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// A second collection with an existing name conflicts; an update to a predefined
		// collection's name conflicts as well.
		assertEquals(409, host.admin("POST", "resource/schedule", collection("Nightly", null), JSON).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A body with no name and an empty mapGroups list is refused as a bad request.
		assertEquals(400, host.admin("POST", "resource/schedule", "{\"mapGroups\":[]}", JSON).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(409, host.admin("PUT", "resource/schedule/" + id, collection("ODS Data Collection", null), JSON).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(200, host.admin("PUT", "resource/schedule/" + id, collection("Weekly", null), JSON).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Weekly", read(id).get("name")); //$NON-NLS-1$ //$NON-NLS-2$

		assertEquals(200, host.admin("DELETE", "resource/schedule/" + id, null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(404, host.admin("GET", "resource/schedule/" + id, null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void idOfACollectionUriEndsBeforeItsQuery() {
		// The query is cut off before taking the last segment, so ".../schedule/ods?type=x" yields
		// "ods".
		assertEquals("ods", URIConverter.getIdFromUri(host.rest() + "resource/schedule/ods?type=x")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void runsSavedCollectionNow() throws Exception {
		String id = create(collection("On demand", null)); //$NON-NLS-1$
		// Snapshot of the run counter; the check after awaitIdle expects exactly one more run.
		int runs = FeedCollection.runs.get();
		assertEquals(200, host.admin("POST", "resource/schedule/" + id, null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
		FeedCollection.awaitIdle();
		assertEquals(runs + 1, FeedCollection.runs.get());
		assertEquals("FeedMG", FeedCollection.history(1).get(0).get("id")); //$NON-NLS-1$ //$NON-NLS-2$
		host.admin("DELETE", "resource/schedule/" + id, null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void runsDueCollectionOncePerTick() throws Exception {
		String id = create(collection("Every minute", "{\"type\":\"http://jazz.net/ns/dcs/schedule#IntervalRecurringSchedule\"," //$NON-NLS-1$ //$NON-NLS-2$
				+ "\"enabled\":true," + ALL_DAYS + ",\"interval\":1}")); //$NON-NLS-1$ //$NON-NLS-2$
		long created = System.currentTimeMillis();
		long next = ((Number) read(id).get("nextTime")).longValue(); //$NON-NLS-1$
		// With an interval of 1 (minute) the first due time must fall within 60000 ms after
		// creation.
		assertTrue(next > created && next <= created + 60000, String.valueOf(next));

		// Ticks as the host's timer gives them, at a time when the collection is due.
		int runs = FeedCollection.runs.get();
		// Five minutes after creation, well past nextTime, so the collection is due at this tick.
		long tick = created + 5 * 60000;
		// Two ticks with the same time must start only one run, as the runs + 1 check below shows.
		DataCollectionService.INSTANCE.getTaskScheduler().schedule(tick);
		DataCollectionService.INSTANCE.getTaskScheduler().schedule(tick);
		// Polls up to 100 times at 100 ms, about 10 seconds, for the run to be counted before
		// waiting for idle.
		for (int i = 0; i < 100 && FeedCollection.runs.get() == runs; i++)
			Thread.sleep(100);
		FeedCollection.awaitIdle();
		assertEquals(runs + 1, FeedCollection.runs.get());
		// The next due time is counted from the tick, not from creation: tick + 60000 ms for the
		// one-minute interval.
		assertEquals(tick + 60000, ((Number) read(id).get("nextTime")).longValue()); //$NON-NLS-1$
		host.admin("DELETE", "resource/schedule/" + id, null); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
