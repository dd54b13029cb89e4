package com.ibm.rational.datacollection.common.internal;

/**
 * Holds the public (front-side) URI root of the application for code that runs on the back end.
 */
public final class AppFrontFact {

	/**
	 * Volatile, so a root stored by init on one thread is seen by other threads without locking.
	 */
	private static volatile String publicUriRoot;

	private AppFrontFact() {
		// static only
	}

	/**
	 * Records the public URI root; later calls replace it.
	 */
	public static void init(String uriRoot) {
		publicUriRoot = uriRoot;
	}
}
