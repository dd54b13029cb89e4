package com.ibm.rational.datacollection.common.internal;

/**
 * The data collection service as other services look it up.
 */
public interface IDataCollectionService {

	/**
	 * @return the scheduler that runs the stored scheduled tasks
	 */
	Scheduler getTaskScheduler();

	/**
	 * @return the hour of the day the daily collection runs at
	 */
	Integer getScheduleHour();
}
