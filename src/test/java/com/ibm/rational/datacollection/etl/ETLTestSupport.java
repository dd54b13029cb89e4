package com.ibm.rational.datacollection.etl;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.rational.datacollection.etl.storage.ETLStatusStorage;
import com.ibm.rational.datacollection.etl.tasks.ScheduleTask;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.ITaskStatusListener;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.mapping.MappingParser;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.PropertyConfigurator;

/**
 * Test fixture of the ETL: an embedded Derby warehouse made with the shipped control table DDL
 * and the test target tables, a local XML data service serving two pages of issues, the test
 * mapping parsed into MapGroupStorage, and runs of ScheduleTask as JfsClient starts them.
 */
public class ETLTestSupport implements AutoCloseable {

	/** Folder of the ETL log files of all tests. */
	public static final Path LOGS;

	static {
		try {
			// One folder serves the whole JVM, and every test logs there.
			LOGS = Files.createTempDirectory("etl-logs"); //$NON-NLS-1$
			// This is set before the first Derby connection, since Derby reads it when it boots.
			System.setProperty("derby.stream.error.file", LOGS.resolve("derby.log").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			Properties props = new Properties();
			// The path is relative to the working directory, so tests run from the project root.
			try (InputStream in = Files.newInputStream(Paths.get("conf", "log4j.properties"))) { //$NON-NLS-1$ //$NON-NLS-2$
				props.load(in);
			}
			// Every appender file moves into the folder, for example logs/a.log to
			// LOGS/logs/a.log. log() relies on this layout.
			for (String name : props.stringPropertyNames()) {
				if (name.endsWith(".File")) { //$NON-NLS-1$
					props.setProperty(name, LOGS.resolve(props.getProperty(name)).toString());
				}
			}
			PropertyConfigurator.configure(props);
		} catch (IOException e) {
			// A failure here fails class loading, so every test using the fixture fails.
			throw new IllegalStateException(e);
		}
	}

	public final String warehouse;
	public final String source;
	/**
	 * Raw query strings of all requests to the data service, in arrival order, with an empty
	 * string for none. The server thread adds to this while the test reads it.
	 */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * The status each map group ended with, keyed by name. Another thread may fill it.
	 */
	public final Map<String, TaskStatus> finished = new ConcurrentHashMap<String, TaskStatus>();
	/** The two pages of issues served at /svc/issues (the second as page=2). */
	public volatile String[] pages;
	/** When set, a request waits for it. */
	public volatile CountDownLatch hold = null;
	private final HttpServer server;
	private final int port;

	/**
	 * Creates the warehouse and the source database in the folder, starts the data service and
	 * parses the test mapping.
	 */
	public ETLTestSupport(Path dir) throws Exception {
		warehouse = dir.resolve("dw").toString(); //$NON-NLS-1$
		source = dir.resolve("src").toString(); //$NON-NLS-1$
		// The control table DDL runs first and the test tables after it. create=true creates the
		// database.
		execute(warehouse + ";create=true", read(Paths.get("conf", "ddl", "dcs_control_tables.sql")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ read(Paths.get("src", "test", "resources", "etl-test", "warehouse.sql"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Port 0 takes a free loopback port. The mapping and the NextPage links need this port, so
		// they are built after start.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/svc/issues", this::serve); //$NON-NLS-1$
		server.start();
		port = server.getAddress().getPort();
		// Page 1 links to page 2. Page 2 has no link, which ends the paging.
		pages = new String[] { issues(true, issue("1", "Open", "P1")), issues(false, issue("2", "Open", "P2")) }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		Model model = ModelFactory.createDefaultModel();
		String ttl = read(Paths.get("src", "test", "resources", "etl-test", "mapping.ttl")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replace("${PORT}", String.valueOf(port)).replace("${SRCDB}", source); //$NON-NLS-1$ //$NON-NLS-2$
		model.read(new StringReader(ttl), null, "TURTLE"); //$NON-NLS-1$
		// The storage is static, so state from an earlier fixture is cleared before parsing.
		MapGroupStorage.clearLockAndIndexMap();
		MappingParser.parseRDFToMapGroupMap(model, DBType.DERBY);
		JDBCUtil.setColumnMappings(DBType.DERBY, warehouse);
	}

	/**
	 * Runs the map groups as JfsClient.executeETLTask does, with a listener that keeps the status
	 * each map group ends with.
	 */
	public void run(String... mapGroupIds) throws Exception {
		register(mapGroupIds);
		new ScheduleTask(Arrays.asList(mapGroupIds), DBType.DERBY, warehouse, false).call();
	}

	/**
	 * Registers the listeners of a run started by the caller.
	 */
	public void register(String... mapGroupIds) {
		for (String id : mapGroupIds) {
			// A status left from an earlier run is dropped, so finished holds only this run's
			// status.
			finished.remove(id);
			ETLStatusStorage.removeStatusAndListener(id, true);
			ETLStatusStorage.addListener(id, new ITaskStatusListener() {
				@Override
				public void taskStart() {
				}

				@Override
				public void taskFinish(TaskStatus status) {
					ETLStatusStorage.removeStatusAndListener(status.getName(), false);
					finished.put(status.getName(), status);
				}
			});
		}
	}

	/**
	 * @return the rows of the warehouse query, the values of a row joined by "|"
	 */
	public List<String> rows(String sql) throws SQLException {
		return rows(warehouse, sql);
	}

	/**
	 * @return the rows of the query on the Derby database, the values of a row joined by "|"
	 */
	public static List<String> rows(String db, String sql) throws SQLException {
		List<String> result = new ArrayList<String>();
		try (Connection con = DriverManager.getConnection("jdbc:derby:" + db); //$NON-NLS-1$
				Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// JDBC columns count from 1. SQL NULL shows as "null", as StringBuilder appends a
				// null String that way.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "|" : "").append(rs.getString(i)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				result.add(row.toString());
			}
		}
		return result;
	}

	/**
	 * Runs the statements (ending with ";" at the end of a line) on the Derby database.
	 */
	public static void execute(String db, String script) throws SQLException {
		try (Connection con = DriverManager.getConnection("jdbc:derby:" + db); //$NON-NLS-1$
				Statement st = con.createStatement()) {
			// Only lines starting with -- are dropped. A statement ends at ';' followed by a line
			// end or the end of the script, so a ';' inside a line stays in the statement. The ';'
			// itself is not sent, since Derby's JDBC driver does not accept it.
			for (String sql : script.replaceAll("(?m)^--.*$", "").split(";\\s*(\\n|$)")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Blank pieces are skipped, such as the one after the last ';'.
				if (sql.trim().length() > 0) {
					st.execute(sql);
				}
			}
		}
	}

	/**
	 * @return an issues page, with a NextPage link to page 2 when asked
	 */
	public String issues(boolean next, String... issues) {
		// The link is an absolute URL on this server. Its page=2 query is what serve() matches.
		return "<issues" + (next ? " NextPage=\"http://localhost:" + port + "/svc/issues?page=2\"" : "") + ">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ String.join("", issues) + "</issues>"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return an issue element
	 */
	public static String issue(String id, String state, String project) {
		// Every issue has the same modified time.
		return "<issue><id>" + id + "</id><title>Issue number " + id + "</title><state>" + state //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "</state><modified>2024-01-02T10:00:00.000Z</modified><projectId>" + project //$NON-NLS-1$
				+ "</projectId></issue>"; //$NON-NLS-1$
	}

	/**
	 * @return the ETL log file of the map group and resource group
	 */
	public static String log(String mapGroup, String resourceGroup) throws IOException {
		// An empty string means that no such log was written.
		File file = LOGS.resolve("logs").resolve("dcc_etl_" + mapGroup + "_" + resourceGroup + ".log").toFile(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : ""; //$NON-NLS-1$
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
		for (String db : new String[] { warehouse, source }) {
			try {
				// Shutting down releases the database so it can boot again.
				DriverManager.getConnection("jdbc:derby:" + db + ";shutdown=true").close(); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (SQLException e) {
				// a shut down database answers with an exception; one never created too
			}
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		// The request is recorded before the wait and the credential check, so unauthorized tries
		// are counted too.
		requests.add(query == null ? "" : query); //$NON-NLS-1$
		try {
			// hold is read once, since the test may replace or clear it meanwhile.
			CountDownLatch latch = hold;
			if (latch != null) {
				// The wait lasts at most 10 seconds, so a latch that is never counted down cannot
				// hang the server. The request goes on either way.
				latch.await(10, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the request is still answered.
			Thread.currentThread().interrupt();
		}
		// Only user etl with password secret passes.
		String expected = "Basic " + Base64.getEncoder().encodeToString("etl:secret".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		byte[] body;
		if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) { //$NON-NLS-1$
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"svc\""); //$NON-NLS-1$ //$NON-NLS-2$
			body = new byte[0];
			// A length of -1 means no body, so the empty write below sends nothing.
			exchange.sendResponseHeaders(401, -1);
		} else {
			// Any query containing page=2 gets the second page. Every other request, with or
			// without a query, gets the first.
			body = pages[query != null && query.contains("page=2") ? 1 : 0].getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
			exchange.getResponseHeaders().add("Content-Type", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
			// The length is the byte count of the UTF-8 body.
			exchange.sendResponseHeaders(200, body.length);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String read(Path path) throws IOException {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}
}
