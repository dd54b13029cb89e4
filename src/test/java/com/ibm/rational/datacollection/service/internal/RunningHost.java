package com.ibm.rational.datacollection.service.internal;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.team.server.standin.HostStandIn;

/**
 * The service started by the host stand-in once per test JVM, on a free port with a temporary
 * data folder and the shipped conf/ folder, and HTTP calls to it.
 */
public final class RunningHost {

	/**
	 * One host shared by every test class in the JVM, created only inside the synchronized get().
	 */
	private static RunningHost instance;

	public final HostStandIn host;
	public final File dataFolder;
	private final HttpClient client = HttpClient.newHttpClient();

	private RunningHost(File dataFolder) throws Exception {
		this.dataFolder = dataFolder;
		Properties settings = new Properties();
		// The settings come from the test classpath. data.folder is then replaced, so each JVM
		// writes into its own temporary folder.
		settings.load(RunningHost.class.getResourceAsStream("/host-test.properties")); //$NON-NLS-1$
		settings.setProperty("data.folder", dataFolder.getPath()); //$NON-NLS-1$
		host = new HostStandIn(settings);
		// Polls every 200 ms for up to 120000 ms (two minutes). On timeout it returns anyway, and
		// the first requests show the failure.
		long end = System.currentTimeMillis() + 120000;
		while (!JfsClient.isInitialized() && System.currentTimeMillis() < end)
			Thread.sleep(200);
	}

	/**
	 * @return the host, started and initialized on first use
	 */
	public static synchronized RunningHost get() throws Exception {
		if (instance == null)
			instance = new RunningHost(Files.createTempDirectory("dcs-host").toFile()); //$NON-NLS-1$
		return instance;
	}

	/**
	 * @return the URL of the REST interface, ending with a slash
	 */
	public String rest() {
		return host.getContextUrl() + "/datacollection/"; //$NON-NLS-1$
	}

	/**
	 * Sends a request as the given user.
	 * 
	 * @param headers name, value, name, value...
	 */
	public HttpResponse<String> call(String user, String method, String path, String body, String... headers)
			throws Exception {
		// A path starting with "http" is used as given. Any other path is resolved against rest().
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : rest() + path)) //$NON-NLS-1$
				.header("Authorization", "Basic " + Base64.getEncoder() //$NON-NLS-1$ //$NON-NLS-2$
						.encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))) //$NON-NLS-1$
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		// headers alternate name and value. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2)
			builder.header(headers[i], headers[i + 1]);
		return client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/**
	 * Sends a request as the administrator.
	 */
	public HttpResponse<String> admin(String method, String path, String body, String... headers) throws Exception {
		return call("admin", method, path, body, headers); //$NON-NLS-1$
	}
}
