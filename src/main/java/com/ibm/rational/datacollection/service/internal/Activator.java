package com.ibm.rational.datacollection.service.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator; it keeps the bundle context, from which the query templates shipped in
 * the bundle are found.
 */
public class Activator implements BundleActivator {

	/**
	 * Static, so code with no reference to the activator can reach the bundle. It is set only
	 * between start and stop.
	 */
	private static BundleContext context;

	/**
	 * @return the context of the started bundle, or null while it is not started
	 */
	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// Cleared so that the context of a stopped bundle is not used.
		Activator.context = null;
	}
}
