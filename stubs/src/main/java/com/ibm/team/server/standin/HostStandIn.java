// Stand-in for the team server host program: it does the host's part for the data collection
// service and no more. It reads its settings file, registers the host services the service looks
// up, creates and activates the service's components, serves them over HTTP with Jetty (BASIC
// authentication), calls the application initializer and runs the scheduled task on a timer. When
// the settings name no warehouse and the embedded Derby warehouse does not exist yet, this first
// start is a server setup after the start: the warehouse is then set up from the shipped DDL and
// the setup-completion participants run.
package com.ibm.team.server.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.JarURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.jar.JarEntry;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.datacollection.service.internal.Activator;
import com.ibm.rational.datacollection.service.internal.AppInitializer;
import com.ibm.rational.datacollection.service.internal.DCSWebUIBootstrapProperties;
import com.ibm.rational.datacollection.service.internal.DataCollectionService;
import com.ibm.rational.datacollection.service.internal.HomeMenuService;
import com.ibm.rational.datacollection.service.internal.ScheduleJobTask;
import com.ibm.rational.datacollection.service.internal.SetupCompletionParticpantService;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.sdk.query.ISparqlQueryService;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.jfs.storage.standin.ResourceStore;
import com.ibm.team.jfs.storage.standin.StorageServlet;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.ServerConfiguration;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.setup.ISetupCompletionParticipant;

/**
 * Starts the host stand-in: {@code HostStandIn [settings file]} (default {@code stubs/host.properties}).
 * Settings: {@code port} (0 for a free one), {@code context}, {@code data.folder}, {@code app.folder}
 * (the shipped {@code conf/}), {@code schedule.period.seconds}, {@code user.<name>=<password>[,<role>...]}
 * and {@code config.<namespace>/<property>} server configuration properties.
 */
public class HostStandIn {

	private static boolean platformHandlerSet;

	private final Server server;
	private final ResourceStore store;
	private final Timer timer = new Timer("ScheduleJobTask", true); //$NON-NLS-1$
	private final String contextUrl;

	/**
	 * Start the host with the given settings.
	 * 
	 * @param settings the settings
	 * @throws Exception when it cannot start
	 */
	public HostStandIn(Properties settings) throws Exception {
		int port = Integer.parseInt(settings.getProperty("port", "9080")); //$NON-NLS-1$ //$NON-NLS-2$
		if (port == 0) {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		}
		String context = settings.getProperty("context", "dcs"); //$NON-NLS-1$ //$NON-NLS-2$
		contextUrl = "http://localhost:" + port + "/" + context; //$NON-NLS-1$ //$NON-NLS-2$
		File dataFolder = new File(settings.getProperty("data.folder", "data")).getAbsoluteFile(); //$NON-NLS-1$ //$NON-NLS-2$
		final File appFolder = new File(settings.getProperty("app.folder", "conf")).getAbsoluteFile(); //$NON-NLS-1$ //$NON-NLS-2$
		final File tempFolder = new File(dataFolder, "tmp"); //$NON-NLS-1$
		tempFolder.mkdirs();
		System.setProperty("derby.stream.error.file", new File(dataFolder, "derby.log").getPath()); //$NON-NLS-1$ //$NON-NLS-2$

		// Server configuration: the settings, then the updates kept from earlier runs.
		ServerConfiguration configuration = ServerConfiguration.INSTANCE;
		configuration.setPublicRepositoryURL(contextUrl);
		for (String name : settings.stringPropertyNames()) {
			if (name.startsWith("config.")) { //$NON-NLS-1$
				String key = name.substring("config.".length()); //$NON-NLS-1$
				int slash = key.indexOf('/');
				configuration.setConfigProperty(key.substring(0, slash), key.substring(slash + 1), settings.getProperty(name));
			}
		}
		final File embeddedWarehouse = new File(dataFolder, "warehouse"); //$NON-NLS-1$
		boolean setup = configuration.getStringConfigProperty("com.ibm.team.datawarehouse", "db.jdbc.location") == null //$NON-NLS-1$ //$NON-NLS-2$
				&& !embeddedWarehouse.exists();
		configuration.setUpdateFile(new File(dataFolder, "configuration.properties")); //$NON-NLS-1$
		if (!setup)
			createWarehouse(configuration, embeddedWarehouse, appFolder);

		// Host services.
		final File storageFolder = new File(dataFolder, "storage"); //$NON-NLS-1$
		store = new ResourceStore(storageFolder, contextUrl + "/datacollection/resource/"); //$NON-NLS-1$ //$NON-NLS-2$
		TeamServiceRegistry registry = TeamServiceRegistry.INSTANCE;
		registry.registerService(IStorageService.class, store);
		registry.registerService(ISparqlQueryService.class, store);
		registry.registerService(IServerDescriptionService.class, new IServerDescriptionService() {
			public String getPublicUriRoot() {
				return contextUrl;
			}

			public String getJazzTeamServerURI() {
				return contextUrl;
			}

			public String getJazzTeamServerDiscoveryService() {
				return contextUrl + "/discovery"; //$NON-NLS-1$
			}
		});
		registry.registerService(IContentService.class, new IContentService() {
			public String getTemporaryDirectoryPath() {
				return tempFolder.getPath();
			}
		});
		registry.registerService(IConnectionPoolService.class, new IConnectionPoolService() {
			public IDbProvider getProvider() {
				return () -> "tdb"; //$NON-NLS-1$
			}

			public String getLoggableDatabaseLocation() {
				return storageFolder.getPath();
			}
		});
		registry.registerService(IJPIMappingService.class, new IJPIMappingService() {
			public String urlToJpi(String url) {
				return url;
			}

			public String jpiToUrl(String jpi) {
				return jpi;
			}
		});
		final String consumerSecret = UUID.randomUUID().toString();
		registry.registerService(IOAuthImplicitKeyService.class, new IOAuthImplicitKeyService() {
			public KeyAndSecret getKeyAndSecret(String consumerName, String userId) {
				return new KeyAndSecret(consumerName, consumerSecret);
			}

			public String getAccessToken(String consumerKey, String userId) {
				return consumerKey + ':' + userId;
			}
		});

		// The service's components.
		Activator activator = new Activator();
		if (!platformHandlerSet) {
			URL.setURLStreamHandlerFactory(protocol -> "platform".equals(protocol) ? new PlatformHandler() : null); //$NON-NLS-1$
			platformHandlerSet = true;
		}
		activator.start(bundleContext());
		final DataCollectionService dataCollectionService = new DataCollectionService();
		registry.registerService(DataCollectionService.class, dataCollectionService);
		final HomeMenuService homeMenuService = new HomeMenuService();
		registry.registerService(HomeMenuService.class, homeMenuService);
		SetupCompletionParticpantService setupService = new SetupCompletionParticpantService();
		registry.registerService(SetupCompletionParticpantService.class, setupService);
		dataCollectionService.activateService();
		homeMenuService.activateService();
		setupService.activateService();

		// HTTP.
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setContextPath("/" + context); //$NON-NLS-1$
		ServletHolder storage = new ServletHolder(new StorageServlet(store, contextUrl));
		handler.addServlet(storage, "/rootservices"); //$NON-NLS-1$
		handler.addServlet(storage, "/storage/*"); //$NON-NLS-1$
		handler.addServlet(storage, "/storage"); //$NON-NLS-1$
		handler.addServlet(storage, "/query"); //$NON-NLS-1$
		handler.addServlet(new ServletHolder(new RawServiceServlet(dataCollectionService)), "/datacollection/*"); //$NON-NLS-1$
		handler.addServlet(new ServletHolder(new RawServiceServlet(homeMenuService)), "/homemenu/*"); //$NON-NLS-1$
		handler.addServlet(new ServletHolder(new DiscoveryServlet()), "/discovery"); //$NON-NLS-1$
		handler.addServlet(new ServletHolder(new DiscoveryServlet()), "/about"); //$NON-NLS-1$
		handler.setSecurityHandler(security(settings));
		server = new Server(port);
		server.setHandler(handler);
		server.start();

		// The application initializer, with the shipped folder as application and config folder.
		new AppInitializer().init(null, new IAppStaticContext() {
			public File getAppContextConfigDir() {
				return appFolder;
			}

			public File[] getAppDirs() {
				return new File[] { appFolder };
			}
		});
		if (setup) {
			// The setup completes after the initialization from startup has given up.
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if ("InitializeServiceThread".equals(thread.getName())) //$NON-NLS-1$
					thread.join();
			createWarehouse(configuration, embeddedWarehouse, appFolder);
			ISetupCompletionParticipant participant = (ISetupCompletionParticipant) registry
					.getService(ISetupCompletionParticipant.class);
			if (participant.shouldRun())
				participant.run();
		}
		long period = Long.parseLong(settings.getProperty("schedule.period.seconds", "60")) * 1000L; //$NON-NLS-1$ //$NON-NLS-2$
		final ScheduleJobTask scheduleJobTask = new ScheduleJobTask();
		timer.schedule(new TimerTask() {
			public void run() {
				scheduleJobTask.run();
			}
		}, period, period);
	}

	/**
	 * @return the public URL of the context, e.g. http://localhost:9080/dcs
	 */
	public String getContextUrl() {
		return contextUrl;
	}

	/**
	 * Stop the HTTP server, the timer and the storage.
	 * 
	 * @throws Exception when Jetty cannot stop
	 */
	public void stop() throws Exception {
		timer.cancel();
		server.stop();
		store.close();
	}

	/**
	 * @param args the settings file, default stubs/host.properties
	 * @throws Exception when the host cannot start
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/host.properties")) { //$NON-NLS-1$
			settings.load(in);
		}
		HostStandIn host = new HostStandIn(settings);
		System.out.println("Data collection service: " + host.getContextUrl() + "/datacollection/"); //$NON-NLS-1$ //$NON-NLS-2$
		host.server.join();
	}

	/**
	 * The warehouse setup's part: without a warehouse in the settings, the embedded one is
	 * configured; an embedded Derby warehouse that does not exist yet is created with the control
	 * tables of the shipped DDL.
	 */
	private static void createWarehouse(ServerConfiguration configuration, File embeddedWarehouse, File appFolder)
			throws Exception {
		if (configuration.getStringConfigProperty("com.ibm.team.datawarehouse", "db.jdbc.location") == null) { //$NON-NLS-1$ //$NON-NLS-2$
			configuration.setConfigProperty("com.ibm.team.datawarehouse", "db.vendor", "derby"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			configuration.setConfigProperty("com.ibm.team.datawarehouse", "db.jdbc.location", embeddedWarehouse.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String vendor = configuration.getStringConfigProperty("com.ibm.team.datawarehouse", "db.vendor"); //$NON-NLS-1$ //$NON-NLS-2$
		String location = configuration.getStringConfigProperty("com.ibm.team.datawarehouse", "db.jdbc.location"); //$NON-NLS-1$ //$NON-NLS-2$
		if (!"derby".equals(vendor) || new File(location).exists()) //$NON-NLS-1$
			return;
		File[] ddlFiles = new File(appFolder, "ddl").listFiles(); //$NON-NLS-1$
		try (Connection connection = DriverManager.getConnection("jdbc:derby:" + location + ";create=true"); //$NON-NLS-1$ //$NON-NLS-2$
				Statement statement = connection.createStatement()) {
			for (File ddl : ddlFiles == null ? new File[0] : ddlFiles) {
				for (String sql : new String(Files.readAllBytes(ddl.toPath()), StandardCharsets.UTF_8).split(";")) { //$NON-NLS-1$
					if (!sql.replaceAll("(?m)--.*$", "").trim().isEmpty()) //$NON-NLS-1$ //$NON-NLS-2$
						statement.execute(sql);
				}
			}
		}
	}

	/**
	 * BASIC authentication of the settings' users on the service's routes; the storage, query,
	 * rootservices and discovery routes are left open, as the service reaches them with OAuth.
	 */
	private static ConstraintSecurityHandler security(Properties settings) {
		UserStore users = new UserStore();
		for (String name : settings.stringPropertyNames()) {
			if (name.startsWith("user.")) { //$NON-NLS-1$
				String[] values = settings.getProperty(name).split(","); //$NON-NLS-1$
				List<String> roles = new ArrayList<String>();
				for (int i = 1; i < values.length; i++)
					roles.add(values[i].trim());
				users.addUser(name.substring("user.".length()), new Password(values[0].trim()), //$NON-NLS-1$
						roles.toArray(new String[roles.size()]));
			}
		}
		HashLoginService loginService = new HashLoginService("team server"); //$NON-NLS-1$
		loginService.setUserStore(users);
		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
		constraint.setAuthenticate(true);
		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		for (String path : new String[] { "/datacollection/*", "/homemenu/*" }) { //$NON-NLS-1$ //$NON-NLS-2$
			ConstraintMapping mapping = new ConstraintMapping();
			mapping.setPathSpec(path);
			mapping.setConstraint(constraint);
			security.addConstraintMapping(mapping);
		}
		security.setAuthenticator(new BasicAuthenticator());
		security.setLoginService(loginService);
		return security;
	}

	/**
	 * A bundle context whose bundle finds the classpath entries below a folder.
	 */
	private static BundleContext bundleContext() {
		final Bundle bundle = (Bundle) Proxy.newProxyInstance(HostStandIn.class.getClassLoader(),
				new Class<?>[] { Bundle.class }, (proxy, method, args) -> {
					if ("getSymbolicName".equals(method.getName())) //$NON-NLS-1$
						return "com.ibm.rational.datacollection.service"; //$NON-NLS-1$
					if ("findEntries".equals(method.getName())) //$NON-NLS-1$
						return findEntries((String) args[0]);
					return null;
				});
		return (BundleContext) Proxy.newProxyInstance(HostStandIn.class.getClassLoader(),
				new Class<?>[] { BundleContext.class },
				(proxy, method, args) -> "getBundle".equals(method.getName()) ? bundle : null); //$NON-NLS-1$
	}

	private static Enumeration<URL> findEntries(String folder) throws IOException {
		String path = folder.replaceAll("^/+", ""); //$NON-NLS-1$ //$NON-NLS-2$
		List<URL> entries = new ArrayList<URL>();
		URL root = HostStandIn.class.getClassLoader().getResource(path);
		if (root == null)
			return null;
		URLConnection connection = root.openConnection();
		List<String> names = new ArrayList<String>();
		if (connection instanceof JarURLConnection) {
			for (JarEntry entry : Collections.list(((JarURLConnection) connection).getJarFile().entries()))
				if (entry.getName().startsWith(path + "/") && !entry.isDirectory()) //$NON-NLS-1$
					names.add(entry.getName().substring(path.length() + 1));
		} else {
			String[] files = new File(root.getPath()).list();
			if (files != null)
				Collections.addAll(names, files);
		}
		for (String name : names)
			entries.add(new URL("file", null, "/" + path + "/" + name)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return Collections.enumeration(entries);
	}

	/**
	 * Serves platform:/plugin/&lt;bundle&gt;/&lt;path&gt; URLs from the classpath.
	 */
	private static class PlatformHandler extends URLStreamHandler {
		protected URLConnection openConnection(URL url) throws IOException {
			String path = url.getPath().replaceFirst("^/plugin/[^/]+/+", ""); //$NON-NLS-1$ //$NON-NLS-2$
			URL resource = HostStandIn.class.getClassLoader().getResource(path);
			if (resource == null)
				throw new IOException(url.toString());
			return resource.openConnection();
		}
	}

	/**
	 * Hands each request below a service's path to the service, with the path below it as
	 * relative URI.
	 */
	private static class RawServiceServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final transient TeamRawService service;

		RawServiceServlet(TeamRawService service) {
			this.service = service;
		}

		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String path = req.getPathInfo();
			service.service(path == null ? "" : path.replaceFirst("^/", ""), req, resp); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * The team server's discovery document, listing this application, and the application's
	 * publisher document, both from its registration properties.
	 */
	private class DiscoveryServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			DCSWebUIBootstrapProperties properties = new DCSWebUIBootstrapProperties();
			Model model = ModelFactory.createDefaultModel();
			if (req.getServletPath().endsWith("/discovery")) { //$NON-NLS-1$
				Resource application = model.createResource(contextUrl + "/discovery#application"); //$NON-NLS-1$
				application.addProperty(RDF.type, model.createResource(StorageServlet.DISCOVERY + "Application")); //$NON-NLS-1$
				application.addProperty(model.createProperty(StorageServlet.DISCOVERY, "contextRoot"), contextUrl); //$NON-NLS-1$
				application.addProperty(model.createProperty(StorageServlet.DISCOVERY, "rootServices"), //$NON-NLS-1$
						model.createResource(contextUrl + "/rootservices")); //$NON-NLS-1$
				application.addProperty(model.createProperty("http://open-services.net/ns/core#", "publisher"), //$NON-NLS-1$ //$NON-NLS-2$
						model.createResource(contextUrl + "/about")); //$NON-NLS-1$
			} else {
				Locale locale = req.getLocale();
				Resource publisher = model.createResource(contextUrl + "/about"); //$NON-NLS-1$
				publisher.addProperty(model.createProperty(StorageServlet.DISCOVERY, "instanceName"), contextUrl); //$NON-NLS-1$
				publisher.addProperty(DCTerms.title, properties.getApplicationName(locale));
				publisher.addProperty(DCTerms.description, properties.getApplicationDescription(locale));
				publisher.addProperty(model.createProperty(StorageServlet.DISCOVERY, "version"), "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
				publisher.addProperty(DCTerms.identifier, properties.getApplicationIdentifier());
				publisher.addProperty(model.createProperty("http://open-services.net/ns/core#", "icon"), //$NON-NLS-1$ //$NON-NLS-2$
						model.createResource(properties.getApplicationIconUrl()));
			}
			resp.setContentType("application/rdf+xml"); //$NON-NLS-1$
			try (OutputStream out = resp.getOutputStream()) {
				model.write(out, "RDF/XML"); //$NON-NLS-1$
			}
		}
	}
}
