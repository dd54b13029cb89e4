// Stand-in for the host's API: a task the host runs periodically (the host program schedules
// run()).
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/**
 * A task run periodically.
 */
public abstract class AbstractAutoScheduledTask extends AbstractService implements Runnable {

	/**
	 * @return the task id
	 */
	public abstract String getTaskId();

	/**
	 * Do the task's work once.
	 * 
	 * @throws TeamRepositoryException on failure
	 */
	protected abstract void runTask() throws TeamRepositoryException;

	/**
	 * Run the task once; a failure is logged.
	 */
	public void run() {
		try {
			runTask();
		} catch (Exception e) {
			getLog().error(getTaskId(), e);
		}
	}
}
