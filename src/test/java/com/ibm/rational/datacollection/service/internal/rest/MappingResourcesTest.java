package com.ibm.rational.datacollection.service.internal.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.rational.datacollection.service.internal.RunningHost;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

/**
 * J22, J21 and J18 over REST with the mapping of rest-test/mapping.ttl uploaded, and the changing
 * calls refused while its map group runs (the data service holding its answer meanwhile).
 */
public class MappingResourcesTest {

	private static final String[] FORM = { "Content-Type", "application/x-www-form-urlencoded" }; //$NON-NLS-1$ //$NON-NLS-2$

	private static HttpServer dataService;
	private static RunningHost host;
	/**
	 * Written by the data service's handler thread and read by the test after requested is counted
	 * down, hence volatile.
	 */
	private static volatile String fetched;
	/**
	 * Counted down once the run asks the data service for /feed/issues, while released lets that
	 * request be answered. Both count from 1, so only the first issues request is held and later
	 * awaits return at once.
	 */
	private static final CountDownLatch requested = new CountDownLatch(1);
	private static final CountDownLatch released = new CountDownLatch(1);

	@BeforeAll
	public static void start() throws Exception {
		// Port 0 takes a free port, and the mapping is uploaded with the port actually bound.
		dataService = HttpServer.create(new InetSocketAddress("localhost", 0), 0); //$NON-NLS-1$
		dataService.createContext("/feed", exchange -> { //$NON-NLS-1$
			// Paths under /feed other than /feed/issues get 200 with no body.
			byte[] body = new byte[0];
			if (exchange.getRequestURI().getPath().equals("/feed/issues")) { //$NON-NLS-1$
				fetched = exchange.getRequestURI().toString();
				requested.countDown();
				try {
					// The 60 second bound keeps a failed test from holding this thread for good.
					// On timeout the answer is sent anyway.
					released.await(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag set for the server's thread, and the answer is
					// still sent.
					Thread.currentThread().interrupt();
				}
				body = "<issues><issue><id>1</id><title>First</title></issue></issues>".getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
			}
			// -1 tells HttpServer that no body follows, whereas 0 would mean a chunked body of any
			// length.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// Each exchange gets a pool thread. With the default executor, the held /feed/issues
		// request would block every other request to this server.
		dataService.setExecutor(Executors.newCachedThreadPool());
		dataService.start();
		host = RunningHost.get();
		HttpResponse<String> r = FeedCollection.upload(host, dataService.getAddress().getPort());
		assertEquals(200, r.statusCode(), r.body());
		// The upload answer is JSON wrapped in a textarea, compared as a whole.
		assertEquals("<textarea>{\"message\":\"The mapping was uploaded.\",\"status\":200}</textarea>", r.body()); //$NON-NLS-1$
	}

	@AfterAll
	public static void stop() {
		// Released first so a handler still waiting does not keep its thread for up to 60 seconds
		// after the tests.
		released.countDown();
		dataService.stop(0);
	}

	/**
	 * A bulk change of one item, whose uri must be the absolute URI under host.rest().
	 */
	private static HttpResponse<String> enableMapGroup(boolean enabled) throws Exception {
		return host.admin("PUT", "resource/mapGroup", "[{\"uri\":\"" + host.rest() + "resource/mapGroup/FeedMG\",\"dcs:enabled\":\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ enabled + "\"}]"); //$NON-NLS-1$
	}

	private static String tasks() throws Exception {
		return host.admin("GET", "resource/task?showAll=true", null).body(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void importsExportsAndSwitchesMapGroups() throws Exception {
		// J22: the uploaded resources listed; a file that is not Turtle answered with its error.
		String list = host.admin("GET", "resource/resourceGroup", null).body(); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(list.contains("/resourceGroup/FEED\"") && list.contains("\"dcs:enabled\":\"true\""), list); //$NON-NLS-1$ //$NON-NLS-2$
		String tasks = tasks();
		assertTrue(tasks.contains("\"FeedMG\":{\"title\":\"Issue feed\",\"enabled\":\"true\",\"status\":\"idle\"}"), tasks); //$NON-NLS-1$
		HttpResponse<String> r = FeedCollection.upload(host, "<http://jazz.net/ns/dcs/mapGroup#Broken> a ."); //$NON-NLS-1$
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("is not valid Turtle"), r.body()); //$NON-NLS-1$

		// J21: the mapping exported as Turtle.
		r = host.admin("GET", "exporter", null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/x-turtle")); //$NON-NLS-1$ //$NON-NLS-2$
		for (String resource : new String[] { "mapGroup/FeedMG>", "resourceGroup/FEED>", "ODSTableMap/FEED_ISSUE>", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"resourceInfo/feedIssues>", "baseResourceGroup/CustomBaseResourceGroup>" }) //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(r.body().contains("/datacollection/resource/" + resource), resource); //$NON-NLS-1$
		// Uploading the export again must leave an export of the same length.
		String exported = r.body();
		r = FeedCollection.upload(host, exported);
		assertEquals(200, r.statusCode(), r.body());
		assertEquals(exported.length(), host.admin("GET", "exporter", null).body().length()); //$NON-NLS-1$ //$NON-NLS-2$

		// J18: the map group switched off and on.
		assertEquals(200, enableMapGroup(false).statusCode());
		assertTrue(tasks().contains("\"enabled\":\"false\"")); //$NON-NLS-1$
		assertEquals(200, enableMapGroup(true).statusCode());
		assertTrue(tasks().contains("\"enabled\":\"true\"")); //$NON-NLS-1$
		// Items naming no stored map group or without an enabled value change nothing.
		r = host.admin("PUT", "resource/mapGroup", "[{\"uri\":\"" + host.rest() + "resource/mapGroup/NoMG\",\"dcs:enabled\":\"false\"}," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "{\"uri\":\"" + host.rest() + "resource/mapGroup/FeedMG\"}]"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(tasks().contains("\"enabled\":\"true\"")); //$NON-NLS-1$
	}

	/**
	 * Bulk change of one property of the resource group FEED.
	 */
	private static HttpResponse<String> changeFeed(String name, String value) throws Exception {
		JSONArray changes = new JSONArray();
		// The list is read again on each call so the change carries FEED's current etag.
		for (Object o : JSONArray.parse(new StringReader(host.admin("GET", "resource/resourceGroup", null).body()))) { //$NON-NLS-1$ //$NON-NLS-2$
			JSONObject item = (JSONObject) o;
			if (((String) item.get("uri")).endsWith("/resourceGroup/FEED")) { //$NON-NLS-1$ //$NON-NLS-2$
				JSONObject change = new JSONObject();
				change.put("uri", item.get("uri")); //$NON-NLS-1$ //$NON-NLS-2$
				change.put("etag", item.get("etag")); //$NON-NLS-1$ //$NON-NLS-2$
				change.put(name, value);
				changes.add(change);
			}
		}
		return host.admin("PUT", "resource/resourceGroup", changes.toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void runThatCannotStartLeavesTheMapGroupIdle() throws Exception {
		// A collection date the warehouse cannot take: the run fails before it starts.
		HttpResponse<String> r = changeFeed("dcs:modifiedSince", "2020/01/01"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, r.statusCode(), r.body());
		assertEquals(500, host.admin("POST", "resource/task", "type=executeTask&mapgroup=FeedMG", FORM).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(tasks().contains("\"FeedMG\":{\"title\":\"Issue feed\",\"enabled\":\"true\",\"status\":\"idle\"}"), tasks()); //$NON-NLS-1$
		// Its 200 shows that after a failed start FEED can be changed again, unlike while a run
		// holds it (403 in refusesChangesWhileAMapGroupRuns).
		assertEquals(200, changeFeed("dcs:loadType", "D").statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void importsOneLineResourcesAndTextBeyondLatin1() throws Exception {
		HttpResponse<String> r = FeedCollection.upload(host, "@prefix dc: <http://purl.org/dc/terms/> .\n\n" //$NON-NLS-1$
				+ "<http://jazz.net/ns/dcs/tableInfo#oneLine> dc:title \"One\" ; dc:source <http://jazz.net/ns/dcs/tableInfo#beyondLatin1> .\n" //$NON-NLS-1$
				+ "<http://jazz.net/ns/dcs/tableInfo#beyondLatin1>\n    dc:title \"\u03a9 \u20ac\" .\n"); //$NON-NLS-1$
		assertEquals(200, r.statusCode(), r.body());
		String exported = host.admin("GET", "exporter", null).body(); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(exported.contains("/tableInfo/oneLine>\n\n dc:title \"One\" ; dc:source <" + host.rest() //$NON-NLS-1$
				+ "resource/tableInfo/beyondLatin1> ."), exported); //$NON-NLS-1$
		assertTrue(exported.contains("/tableInfo/beyondLatin1>\n\n    dc:title \"\u03a9 \u20ac\" ."), exported); //$NON-NLS-1$
	}

	@Test
	public void refusesChangesWhileAMapGroupRuns() throws Exception {
		// J16 on the uploaded resource group: collect again from a date at the next run.
		String list = host.admin("GET", "resource/resourceGroup", null).body(); //$NON-NLS-1$ //$NON-NLS-2$
		// Keeps the etag as it appears in the JSON text, escaped quotes included, so it goes back
		// into the body unchanged. The greedy leading .* makes this the last etag in the list.
		String etag = list.replaceFirst("(?s).*\"etag\":\"(\\\\\"[^\\\\]*\\\\\")\".*", "$1"); //$NON-NLS-1$ //$NON-NLS-2$
		HttpResponse<String> r = host.admin("PUT", "resource/resourceGroup", "[{\"uri\":\"" + host.rest() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "resource/resourceGroup/FEED\",\"etag\":\"" + etag + "\",\"dcs:modifiedSince\":\"2020-01-01\"}]"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, r.statusCode(), r.body());

		r = host.admin("POST", "resource/task", "type=executeTask&mapgroup=FeedMG", FORM); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(200, r.statusCode(), r.body());
		// The run has reached the data service and is now held there.
		assertTrue(requested.await(30, TimeUnit.SECONDS));
		assertTrue(fetched.contains("modifiedsince=2019-12-31T23"), fetched); // an hour before, as delta loads do //$NON-NLS-1$
		String running = "The request cannot be done while a data collection job is running."; //$NON-NLS-1$
		// While the run is held, upload, disabling, delete, replace and create are all refused
		// with 403 and the same message.
		for (HttpResponse<String> refused : new HttpResponse[] { FeedCollection.upload(host, ""), enableMapGroup(false),
				host.admin("DELETE", "resource/resourceGroup/FEED", null), //$NON-NLS-1$ //$NON-NLS-2$
				host.admin("PUT", "resource/resourceGroup/FEED", "{}", "If-Match", "*"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				host.admin("POST", "resource/resourceGroup", "{}", "Name", "OTHER") }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			assertEquals(403, refused.statusCode());
			assertEquals(running, refused.body());
		}
		String feed = host.admin("GET", "resource/resourceGroup/FEED", null).body(); //$NON-NLS-1$ //$NON-NLS-2$
		// A connection test of FEED (TestRSRC) is still answered, as it saves nothing.
		r = host.admin("POST", "resource/resourceGroup", feed, "TestRSRC", "true", "Name", "FEED"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals(200, r.statusCode(), r.body());
		// Lets the held request answer so the run can finish.
		released.countDown();
		// Polls for up to 100 × 200 ms = 20 seconds.
		for (int i = 0; i < 100 && tasks().contains("running"); i++) //$NON-NLS-1$
			Thread.sleep(200);
		assertTrue(tasks().contains("\"enabled\":\"true\",\"status\":\"idle\""), tasks()); //$NON-NLS-1$
		// The row from the held answer must have reached the Derby warehouse in the host's data
		// folder.
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + host.dataFolder.getPath() + "/warehouse"); //$NON-NLS-1$ //$NON-NLS-2$
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT REFERENCE_ID, TITLE FROM RIODS.FEED_ISSUE")) { //$NON-NLS-1$
			assertTrue(rs.next());
			assertEquals("First", rs.getString(2)); //$NON-NLS-1$
		}
	}
}
