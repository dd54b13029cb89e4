// Stand-in for the host's API: the server configuration, the configuration properties of each
// service (by service id) that the host program sets and configuration updates change. Updates are
// also written to a properties file when the host program names one, so they outlive a restart.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * The configuration properties of the server's services.
 */
public class ServerConfiguration {

	/**
	 * The server configuration.
	 */
	public static final ServerConfiguration INSTANCE = new ServerConfiguration();

	private final Properties properties = new Properties();

	private final Properties updates = new Properties();

	private File updateFile;

	private String publicRepositoryURL;

	/**
	 * The service id of a service implementation class: its name up to <code>.service.</code>
	 * (or the whole name).
	 * 
	 * @param implementationClassName class name
	 * @return service id
	 */
	public static String getServiceId(String implementationClassName) {
		int i = implementationClassName.indexOf(".service."); //$NON-NLS-1$
		return i < 0 ? implementationClassName : implementationClassName.substring(0, i);
	}

	/**
	 * Set a property (host program).
	 * 
	 * @param serviceId service id
	 * @param name property name
	 * @param value value, null removes it
	 */
	public synchronized void setConfigProperty(String serviceId, String name, String value) {
		if (value == null) {
			properties.remove(key(serviceId, name));
		} else {
			properties.setProperty(key(serviceId, name), value);
		}
	}

	/**
	 * Name the file that keeps the updates, and apply the updates it already holds.
	 * 
	 * @param file properties file
	 * @throws IOException when the file cannot be read
	 */
	public synchronized void setUpdateFile(File file) throws IOException {
		this.updateFile = file;
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				updates.load(in);
			}
			properties.putAll(updates);
		}
	}

	/**
	 * Apply updates and keep them.
	 * 
	 * @param serviceId service id
	 * @param values names and values
	 * @throws TeamRepositoryException when the updates cannot be written
	 */
	public synchronized void update(String serviceId, Map<String, String> values) throws TeamRepositoryException {
		for (Map.Entry<String, String> e : values.entrySet()) {
			setConfigProperty(serviceId, e.getKey(), e.getValue());
			if (e.getValue() == null) {
				updates.remove(key(serviceId, e.getKey()));
			} else {
				updates.setProperty(key(serviceId, e.getKey()), e.getValue());
			}
		}
		if (updateFile != null) {
			try (OutputStream out = new FileOutputStream(updateFile)) {
				updates.store(out, null);
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		}
	}

	/**
	 * @param serviceId service id
	 * @param name property name
	 * @return the value, or null
	 */
	public synchronized String getStringConfigProperty(String serviceId, String name) {
		return properties.getProperty(key(serviceId, name));
	}

	/**
	 * @param serviceId service id
	 * @param name property name
	 * @return the value, or null when absent or not a number
	 */
	public Integer getIntegerConfigProperty(String serviceId, String name) {
		Long value = getLongConfigProperty(serviceId, name);
		return value == null ? null : Integer.valueOf(value.intValue());
	}

	/**
	 * @param serviceId service id
	 * @param name property name
	 * @return the value, or null when absent or not a number
	 */
	public Long getLongConfigProperty(String serviceId, String name) {
		String value = getStringConfigProperty(serviceId, name);
		try {
			return value == null ? null : Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return the public repository URL, with a trailing slash
	 */
	public String getPublicRepositoryURL() {
		return publicRepositoryURL;
	}

	/**
	 * Set the public repository URL (host program).
	 * 
	 * @param url the URL; a trailing slash is added when missing
	 */
	public void setPublicRepositoryURL(String url) {
		this.publicRepositoryURL = url.endsWith("/") ? url : url + "/"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String key(String serviceId, String name) {
		return serviceId + '/' + name;
	}
}
