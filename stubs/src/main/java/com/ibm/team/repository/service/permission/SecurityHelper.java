// Stand-in for the host's API: the per-thread flag telling whether the current request could be
// a cross-site request forgery.
package com.ibm.team.repository.service.permission;

/**
 * Security helpers.
 */
public class SecurityHelper {

	private static final ThreadLocal<Boolean> COULD_BE_CSRF = new ThreadLocal<Boolean>();

	/**
	 * @param value new value of this thread's flag
	 * @return previous value, possibly null
	 */
	public static Boolean setCouldBeSCRFAttack(Boolean value) {
		Boolean old = COULD_BE_CSRF.get();
		COULD_BE_CSRF.set(value);
		return old;
	}
}
