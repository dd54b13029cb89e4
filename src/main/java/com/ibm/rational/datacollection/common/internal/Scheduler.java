package com.ibm.rational.datacollection.common.internal;

/**
 * Runs scheduled tasks when they are due.
 */
public interface Scheduler {

	/**
	 * Starts the scheduler's workers.
	 */
	void start();

	/**
	 * Stops the scheduler and its running tasks.
	 */
	void stop();

	/**
	 * Starts every task due before the given time.
	 * 
	 * @param time epoch milliseconds
	 */
	void schedule(long time);
}
