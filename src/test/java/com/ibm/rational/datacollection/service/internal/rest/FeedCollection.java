package com.ibm.rational.datacollection.service.internal.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.ibm.rational.datacollection.service.internal.RunningHost;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

/**
 * The runnable map group FeedMG of rest-test/mapping.ttl, uploaded to the started host: a local
 * data service answers two pages of issues (the second held while {@link #hold} is set) and the
 * warehouse has its target table RIODS.FEED_ISSUE.
 */
final class FeedCollection {

	/**
	 * Form content-type header pair, placed ahead of any extra headers by task().
	 */
	static final String[] FORM = { "Content-Type", "application/x-www-form-urlencoded" }; //$NON-NLS-1$ //$NON-NLS-2$

	/** Number of runs that fetched the first page. */
	static final AtomicInteger runs = new AtomicInteger();
	/** When set, the second page waits for it; counted down once that page is asked for. */
	static volatile CountDownLatch hold;
	/**
	 * Counted down when a held run asks for page 2, for awaitSecondPage().
	 */
	static volatile CountDownLatch reached;
	static RunningHost host;

	private FeedCollection() {
	}

	/**
	 * Starts the data service and the host, creates the target table and uploads the mapping.
	 */
	static RunningHost start() throws Exception {
		// Port 0 lets the system choose a free port. The mapping text receives it through ${PORT}.
		HttpServer dataService = HttpServer.create(new InetSocketAddress("localhost", 0), 0); //$NON-NLS-1$
		int port = dataService.getAddress().getPort();
		dataService.createContext("/feed/issues", exchange -> { //$NON-NLS-1$
			String body;
			// String.valueOf turns a missing query into "null", so a first-page request without a
			// query takes the else branch.
			if (String.valueOf(exchange.getRequestURI().getQuery()).contains("page=2")) { //$NON-NLS-1$
				// hold is read once into a local, because release() may set it to null meanwhile.
				CountDownLatch latch = hold;
				if (latch != null) {
					reached.countDown();
					try {
						// Waits at most 30 s, so a test that never releases cannot hang the run.
						// After that, page 2 is answered anyway.
						latch.await(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				body = "<issues><issue><id>2</id><title>Second</title></issue></issues>"; //$NON-NLS-1$
			} else {
				runs.incrementAndGet();
				// The first page links to the second through NextPage, so each run asks for both
				// pages and runs counts only first pages.
				body = "<issues NextPage=\"http://localhost:" + port + "/feed/issues?page=2\">" //$NON-NLS-1$ //$NON-NLS-2$
						+ "<issue><id>1</id><title>First</title></issue></issues>"; //$NON-NLS-1$
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
			// The length sent is the UTF-8 byte count, not the string length.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		// A cached pool keeps a held page-2 request from blocking other requests.
		dataService.setExecutor(Executors.newCachedThreadPool());
		dataService.start();
		host = RunningHost.get();
		HttpResponse<String> r = upload(host, port);
		assertEquals(200, r.statusCode(), r.body());
		return host;
	}

	/**
	 * Creates the target table RIODS.FEED_ISSUE and uploads rest-test/mapping.ttl with its data
	 * service on the given port.
	 */
	static HttpResponse<String> upload(RunningHost host, int port) throws Exception {
		// The table is created directly in the Derby warehouse under the data folder. A second
		// call fails because the table already exists.
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + host.dataFolder.getPath() + "/warehouse"); //$NON-NLS-1$ //$NON-NLS-2$
				Statement s = c.createStatement()) {
			s.execute("CREATE TABLE RIODS.FEED_ISSUE (ISSUE_ID INTEGER NOT NULL PRIMARY KEY, " //$NON-NLS-1$
					+ "REFERENCE_ID VARCHAR(32) NOT NULL, TITLE VARCHAR(64))"); //$NON-NLS-1$
		}
		String mapping;
		try (InputStream in = FeedCollection.class.getResourceAsStream("/rest-test/mapping.ttl")) { //$NON-NLS-1$
			// Every ${PORT} in the mapping becomes the data service's port.
			mapping = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${PORT}", String.valueOf(port)); //$NON-NLS-1$
		}
		return upload(host, mapping);
	}

	/**
	 * Uploads the content as a Turtle file through POST importer.
	 */
	static HttpResponse<String> upload(RunningHost host, String content) throws Exception {
		String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"mapping.ttl\"\r\n\r\n" //$NON-NLS-1$
				+ content + "\r\n--b--\r\n"; //$NON-NLS-1$
		return host.admin("POST", "importer", body, "Content-Type", "multipart/form-data; boundary=b"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Makes the next run wait on its second page until {@link #release()}.
	 */
	static void holdSecondPage() {
		// reached must exist before hold is set, because the handler counts down reached as soon
		// as it sees hold.
		reached = new CountDownLatch(1);
		hold = new CountDownLatch(1);
	}

	/**
	 * Waits until the held run asks for its second page.
	 */
	static void awaitSecondPage() throws InterruptedException {
		reached.await(30, TimeUnit.SECONDS);
	}

	static void release() {
		// Counted down before it is cleared, so the waiting request goes on and later runs are not
		// held.
		hold.countDown();
		hold = null;
	}

	/**
	 * POSTs the form to resource/task.
	 */
	static HttpResponse<String> task(String form, String... headers) throws Exception {
		// FORM first, then the caller's headers, all as name/value pairs.
		String[] all = new String[FORM.length + headers.length];
		System.arraycopy(FORM, 0, all, 0, FORM.length);
		System.arraycopy(headers, 0, all, FORM.length, headers.length);
		return host.admin("POST", "resource/task", form, all); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the status of FeedMG in GET resource/task?showAll=true
	 */
	static String status() throws Exception {
		JSONObject all = JSONObject.parse(new StringReader(host.admin("GET", "resource/task?showAll=true", null).body())); //$NON-NLS-1$ //$NON-NLS-2$
		return (String) ((JSONObject) all.get("FeedMG")).get("status"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Waits until FeedMG is idle and the run's threads have ended: its record is then stored, and
	 * its job monitor (which sets the group idle once more, up to 500 ms after the run) is done.
	 */
	static void awaitIdle() throws Exception {
		// Up to 200 polls of 100 ms, about 20 s. It returns without failing if the group is still
		// busy. Run threads are recognised by the dcc_Schedule name prefix.
		for (int i = 0; i < 200 && !("idle".equals(status()) && Thread.getAllStackTraces().keySet().stream() //$NON-NLS-1$
				.noneMatch(t -> t.getName().startsWith("dcc_Schedule"))); i++) //$NON-NLS-1$
			Thread.sleep(100);
	}

	/**
	 * @return the run records of GET resource/task?type=history
	 */
	static JSONArray history(int pageSize) throws Exception {
		HttpResponse<String> r = host.admin("GET", "resource/task?type=history&pageSize=" + pageSize, null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, r.statusCode(), r.body());
		return JSONArray.parse(new StringReader(r.body()));
	}

	/**
	 * @return the rows of RIODS.FEED_ISSUE as "REFERENCE_ID|TITLE", by reference id
	 */
	static List<String> rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + host.dataFolder.getPath() + "/warehouse"); //$NON-NLS-1$ //$NON-NLS-2$
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT REFERENCE_ID, TITLE FROM RIODS.FEED_ISSUE ORDER BY REFERENCE_ID")) { //$NON-NLS-1$
			// Ordered by REFERENCE_ID so the list order stays the same from run to run.
			while (rs.next())
				rows.add(rs.getString(1) + "|" + rs.getString(2)); //$NON-NLS-1$
		}
		return rows;
	}
}
