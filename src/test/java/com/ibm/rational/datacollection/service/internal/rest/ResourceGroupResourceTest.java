package com.ibm.rational.datacollection.service.internal.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.service.internal.RunningHost;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

/**
 * J14 to J17: data sources (resource groups) over REST, against a local data service whose
 * repository answers user "dcs" with password "pw", and the warehouse as a database.
 */
public class ResourceGroupResourceTest {

	private static final String DCS = "http://jazz.net/ns/dcs#"; //$NON-NLS-1$
	private static final String COLLECTION = "resource/resourceGroup"; //$NON-NLS-1$

	private static HttpServer dataService;
	private static String dataServiceUrl;
	private static RunningHost host;

	@BeforeAll
	public static void start() throws Exception {
		// Port 0 takes a free port, read back into dataServiceUrl.
		dataService = HttpServer.create(new InetSocketAddress("localhost", 0), 0); //$NON-NLS-1$
		dataService.createContext("/jts/rpt/repository", exchange -> { //$NON-NLS-1$
			// The repository root whose itemId _repo42 a saved data service resource group then
			// stores.
			byte[] body = ("<generic><com.ibm.team.repository.RepositoryRoot><itemId>_repo42</itemId>" //$NON-NLS-1$
					+ "</com.ibm.team.repository.RepositoryRoot></generic>").getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
			// Only the exact Basic header for dcs:pw is answered. Any other or missing header gets
			// 401 with a challenge.
			if (("Basic " + Base64.getEncoder().encodeToString("dcs:pw".getBytes(StandardCharsets.UTF_8))) //$NON-NLS-1$ //$NON-NLS-2$
					.equals(exchange.getRequestHeaders().getFirst("Authorization"))) { //$NON-NLS-1$
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"data\""); //$NON-NLS-1$ //$NON-NLS-2$
				// -1 means that no body follows.
				exchange.sendResponseHeaders(401, -1);
			}
			exchange.close();
		});
		dataService.start();
		// The URL ends at /jts, and only requests under /jts/rpt/repository reach the handler.
		dataServiceUrl = "http://localhost:" + dataService.getAddress().getPort() + "/jts"; //$NON-NLS-1$ //$NON-NLS-2$
		host = RunningHost.get();
	}

	@AfterAll
	public static void stop() {
		dataService.stop(0);
	}

	/**
	 * @return an RDF/JSON resource group as the web UI sends it
	 */
	private static String resourceGroup(String base, String type, String url, String authType, String password) {
		// Keys are subjects, each mapping predicates to arrays of {type, value}. The resource
		// group is under "" and points to its authentication node through the blank node _:auth.
		JSONObject main = new JSONObject();
		main.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#type", value("uri", DCS + "ResourceGroup")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		main.put("http://purl.org/dc/terms/title", value("literal", "Team server")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		main.put(DCS + "baseResourceGroup", value("uri", host.rest() + "resource/baseResourceGroup/" + base)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		main.put(DCS + "resourceGroupType", value("uri", DCS + type)); //$NON-NLS-1$ //$NON-NLS-2$
		main.put(DCS + "dbType", value("uri", DCS + "Derby")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		main.put(DCS + "baseURL", value("literal", url)); //$NON-NLS-1$ //$NON-NLS-2$
		main.put(DCS + "enabled", value("literal", "true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		main.put(DCS + "loadType", value("literal", "D")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		main.put(DCS + "authenticationConfiguration", value("bnode", "_:auth")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		JSONObject auth = new JSONObject();
		auth.put(DCS + "authenticationType", value("uri", DCS + authType)); //$NON-NLS-1$ //$NON-NLS-2$
		auth.put(DCS + "username", value("literal", "dcs")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		auth.put(DCS + "password", value("literal", password)); //$NON-NLS-1$ //$NON-NLS-2$
		JSONObject json = new JSONObject();
		json.put("", main); //$NON-NLS-1$
		json.put("_:auth", auth); //$NON-NLS-1$
		return json.toString();
	}

	private static String jts(String url, String password) {
		return resourceGroup("JFSBaseResourceGroup", "DataService", url, "BasicAuthentication", password); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Every RDF/JSON property value is an array, here of one node.
	 */
	private static JSONArray value(String type, String value) {
		JSONObject node = new JSONObject();
		node.put("type", type); //$NON-NLS-1$
		node.put("value", value); //$NON-NLS-1$
		JSONArray array = new JSONArray();
		array.add(node);
		return array;
	}

	/**
	 * TestRSRC: true asks for a connection test only, and testsConnectionsWithoutSaving shows
	 * nothing named JTS1 is saved by it.
	 */
	private static HttpResponse<String> test(String body) throws Exception {
		return host.admin("POST", COLLECTION, body, "TestRSRC", "true", "Name", "JTS1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * @return the list entry of that resource group, or null
	 */
	private static JSONObject listed(String name) throws Exception {
		HttpResponse<String> list = host.admin("GET", COLLECTION, null); //$NON-NLS-1$
		assertEquals(200, list.statusCode(), list.body());
		for (Object o : JSONArray.parse(new StringReader(list.body()))) {
			// Matches on the end of the uri, so only the entry with exactly that name is returned.
			if (((String) ((JSONObject) o).get("uri")).endsWith("/resourceGroup/" + name)) //$NON-NLS-1$ //$NON-NLS-2$
				return (JSONObject) o;
		}
		return null;
	}

	@Test
	public void testsConnectionsWithoutSaving() throws Exception {
		// A passing test answers 200 with an empty body.
		HttpResponse<String> r = test(jts(dataServiceUrl, "pw")); //$NON-NLS-1$
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("", r.body()); //$NON-NLS-1$
		r = test(jts(dataServiceUrl, "wrong")); //$NON-NLS-1$
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("user name or password is not valid"), r.body()); //$NON-NLS-1$
		// Nothing is expected to listen on port 1, so the error must name that address.
		r = test(jts("http://localhost:1/jts", "pw")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("localhost:1"), r.body()); //$NON-NLS-1$

		// The Derby warehouse in the host's data folder. With "-none" appended it names no
		// database, and the test fails with 500.
		String warehouse = new File(host.dataFolder, "warehouse").getPath(); //$NON-NLS-1$
		assertEquals(200, test(resourceGroup("RDBBaseResourceGroup", "RDB", warehouse, "JDBCAuthentication", "")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.statusCode());
		assertEquals(500, test(resourceGroup("RDBBaseResourceGroup", "RDB", warehouse + "-none", "JDBCAuthentication", "")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				.statusCode());
		// With no authentication node at all, the test still passes.
		JSONObject noAuthentication = JSONObject.parse(new StringReader(resourceGroup("RDBBaseResourceGroup", "RDB", warehouse, //$NON-NLS-1$ //$NON-NLS-2$
				"JDBCAuthentication", ""))); //$NON-NLS-1$ //$NON-NLS-2$
		((JSONObject) noAuthentication.get("")).remove(DCS + "authenticationConfiguration"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, test(noAuthentication.toString()).statusCode());
		// None of the tests above saved JTS1.
		assertNull(listed("JTS1")); //$NON-NLS-1$
	}

	@Test
	public void createsReadsUpdatesAndDeletesResourceGroups() throws Exception {
		// J17: the kinds of data source.
		assertTrue(host.admin("GET", "resource/baseResourceGroup", null).body().contains("Team Server")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Create, with the repository id read from the data service; the same name again conflicts.
		HttpResponse<String> r = host.admin("POST", COLLECTION, jts(dataServiceUrl, "pw"), "Name", "JTS1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(201, r.statusCode(), r.body());
		assertTrue(r.headers().firstValue("ETag").isPresent()); //$NON-NLS-1$
		// A second create with the same Name conflicts.
		assertEquals(409, host.admin("POST", COLLECTION, jts(dataServiceUrl, "pw"), "Name", "JTS1").statusCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		JSONObject item = listed("JTS1"); //$NON-NLS-1$
		assertEquals("Team server", item.get("dc:title")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("true", item.get("dcs:enabled")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(dataServiceUrl, item.get("dcs:baseURL")); //$NON-NLS-1$
		assertTrue(((String) item.get("dcs:baseResourceGroup")).endsWith("/JFSBaseResourceGroup")); //$NON-NLS-1$ //$NON-NLS-2$

		// Read: the password encrypted, the repository id stored.
		r = host.admin("GET", COLLECTION + "/JTS1", null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.headers().firstValue("Last-Modified").isPresent()); //$NON-NLS-1$
		assertTrue(r.body().contains("_repo42"), r.body()); //$NON-NLS-1$
		String encrypted = null;
		// Every node is searched, so the password is found whatever key the authentication node
		// has in the answer.
		for (Object node : JSONObject.parse(new StringReader(r.body())).values()) {
			JSONArray password = (JSONArray) ((JSONObject) node).get(DCS + "password"); //$NON-NLS-1$
			if (password != null)
				encrypted = (String) ((JSONObject) password.get(0)).get("value"); //$NON-NLS-1$
		}
		// The password is sent out only in encrypted form.
		assertNotEquals("pw", encrypted); //$NON-NLS-1$

		// Update with the encrypted password sent back unchanged; the old etag is then stale.
		String etag = r.headers().firstValue("ETag").get(); //$NON-NLS-1$
		// Sending back the encrypted value must keep the stored password, which is checked in
		// storage below.
		r = host.admin("PUT", COLLECTION + "/JTS1", jts(dataServiceUrl, encrypted), "If-Match", etag); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(200, r.statusCode(), r.body());
		ResourceGroup stored = MapGroupStorage.getResourceGroup("JTS1"); //$NON-NLS-1$
		assertEquals("pw", stored.getPassword()); //$NON-NLS-1$
		assertEquals("_repo42", stored.getRepoItemID()); //$NON-NLS-1$
		// The etag from before the update is now stale.
		assertEquals(412, host.admin("PUT", COLLECTION + "/JTS1", jts(dataServiceUrl, encrypted), "If-Match", etag) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.statusCode());

		// J16: bulk change of the listed entry.
		item = listed("JTS1"); //$NON-NLS-1$
		// The listed entry carries its etag, so it can be sent back changed as a bulk change.
		item.put("dcs:enabled", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		item.put("dcs:loadType", "F"); //$NON-NLS-1$ //$NON-NLS-2$
		item.put("dcs:modifiedSince", "2020-01-01"); //$NON-NLS-1$ //$NON-NLS-2$
		JSONArray changes = new JSONArray();
		changes.add(item);
		r = host.admin("PUT", COLLECTION, changes.toString()); //$NON-NLS-1$
		assertEquals(200, r.statusCode(), r.body());
		item = listed("JTS1"); //$NON-NLS-1$
		assertEquals("false", item.get("dcs:enabled")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("F", item.get("dcs:loadType")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("2020-01-01", item.get("dcs:modifiedSince")); //$NON-NLS-1$ //$NON-NLS-2$
		// The same changes again carry the old etag and are refused.
		assertEquals(412, host.admin("PUT", COLLECTION, changes.toString()).statusCode()); //$NON-NLS-1$

		// Delete.
		assertEquals(200, host.admin("DELETE", COLLECTION + "/JTS1", null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(listed("JTS1")); //$NON-NLS-1$
		assertNull(MapGroupStorage.getResourceGroup("JTS1")); //$NON-NLS-1$
		assertEquals(404, host.admin("GET", COLLECTION + "/JTS1", null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
		// A second delete finds nothing.
		assertEquals(404, host.admin("DELETE", COLLECTION + "/JTS1", null).statusCode()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
