// Stand-in for the host's API: a participant the host runs when server setup completes.
package com.ibm.team.repository.service.setup;

/**
 * Runs when server setup completes.
 */
public interface ISetupCompletionParticipant {

	/**
	 * @return whether run() is to be called
	 */
	boolean shouldRun();

	/**
	 * Do the work.
	 */
	void run();
}
