/*
 * Gives a schedule's next run in epoch milliseconds after a given instant; both implementations
 * return -1 when there is none.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.serialization.PersistentTypesList;

@PersistentTypesList(types = {IntervalRecurringSchedule.class, DayTimesRecurringSchedule.class})
public interface Schedule {

	long getNextTime(long time);
}
