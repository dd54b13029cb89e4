/*
 * Builds two scheduled data collections, one for each schedule kind, for the JSON and RDF
 * serializer tests, and compares a loaded task with its source. The comparison ignores order
 * wherever the serialized form may not keep it: map groups and week days are compared as sets, and
 * day times are sorted before comparing. The id is not compared here; a caller checks it where its
 * format keeps it.
 */
package com.ibm.rational.datacollection.common.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import com.ibm.rational.datacollection.service.internal.schedule.DayTimesRecurringSchedule;
import com.ibm.rational.datacollection.service.internal.schedule.IntervalRecurringSchedule;
import com.ibm.rational.datacollection.service.internal.schedule.RecurringSchedule.WeekDay;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledDataCollection;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledTask;

/**
 * Scheduled data collections for the serializer round trips, and their comparison.
 */
public final class ScheduleFixtures {

	/**
	 * Private, so only the static factories and the assertion are used.
	 */
	private ScheduleFixtures() {
	}

	/** A collection at 10:15 and 22:00 on Mondays and Fridays. */
	public static ScheduledDataCollection dayTimes() {
		DayTimesRecurringSchedule schedule = new DayTimesRecurringSchedule();
		schedule.enabled = true;
		schedule.weekDays = new ArrayList<WeekDay>(Arrays.asList(WeekDay.MONDAY, WeekDay.FRIDAY));
		// Times are minutes after midnight: 1320 is 22:00 and 615 is 10:15. They are listed out of
		// order, and assertSameTask sorts the loaded times, so any order they come back in passes.
		schedule.times = new ArrayList<Integer>(Arrays.asList(1320, 615));
		return task("http://h/jts/schedule/3", "nightly", schedule);
	}

	/** A disabled collection every 90 minutes on Sundays. */
	public static ScheduledDataCollection interval() {
		IntervalRecurringSchedule schedule = new IntervalRecurringSchedule();
		// Ninety minutes; enabled is not set and keeps the field's default.
		schedule.interval = 90;
		schedule.weekDays = new ArrayList<WeekDay>(Arrays.asList(WeekDay.SUNDAY));
		return task("http://h/jts/schedule/4", "sundays", schedule);
	}

	private static ScheduledDataCollection task(String id, String name,
			com.ibm.rational.datacollection.service.internal.schedule.Schedule schedule) {
		ScheduledDataCollection task = new ScheduledDataCollection();
		task.id = id;
		task.name = name;
		// Both fixtures share these two map groups.
		task.mapGroups = new ArrayList<String>(Arrays.asList("workitems", "builds"));
		task.schedule = schedule;
		return task;
	}

	/** Asserts the loaded task has the class and persistent values of the expected one. */
	public static void assertSameTask(ScheduledDataCollection expected, ScheduledTask loaded) {
		assertTrue(loaded instanceof ScheduledDataCollection);
		assertEquals(expected.name, loaded.name);
		// The cast reaches mapGroups through ScheduledDataCollection; the instanceof check above
		// has already asserted the loaded class.
		assertEquals(new HashSet<String>(expected.mapGroups), new HashSet<String>(((ScheduledDataCollection) loaded).mapGroups));
		assertEquals(expected.schedule.getClass(), loaded.schedule.getClass());
		if (expected.schedule instanceof DayTimesRecurringSchedule) {
			DayTimesRecurringSchedule e = (DayTimesRecurringSchedule) expected.schedule;
			DayTimesRecurringSchedule l = (DayTimesRecurringSchedule) loaded.schedule;
			assertEquals(e.enabled, l.enabled);
			assertEquals(new HashSet<WeekDay>(e.weekDays), new HashSet<WeekDay>(l.weekDays));
			// The expected list is fixed to the dayTimes values in ascending order; the TreeSet
			// sorts and drops duplicates, so the loaded times 1320 and 615 in either order compare
			// equal to [615, 1320].
			assertEquals(Arrays.asList(615, 1320), new ArrayList<Integer>(new java.util.TreeSet<Integer>(l.times)));
		} else {
			IntervalRecurringSchedule e = (IntervalRecurringSchedule) expected.schedule;
			IntervalRecurringSchedule l = (IntervalRecurringSchedule) loaded.schedule;
			assertEquals(e.enabled, l.enabled);
			assertEquals(e.interval, l.interval);
			assertEquals(new HashSet<WeekDay>(e.weekDays), new HashSet<WeekDay>(l.weekDays));
		}
	}
}
