/*
 * Schedule that repeats on selected week days; WeekDay starts on Monday, unlike Calendar's
 * Sunday-first numbering.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import java.util.Collection;

public interface RecurringSchedule extends Schedule {

	public static enum Recurrence {
		DAILY,
		WEEKLY
	}

	public static enum WeekDay{
		MONDAY,
		TUESDAY,
		WEDNESDAY,
		THURSDAY,
		FRIDAY,
		SATURDAY,
		SUNDAY
	}

	public Collection<WeekDay> getWeekDays();
}
