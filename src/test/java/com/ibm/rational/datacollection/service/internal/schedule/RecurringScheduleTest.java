package com.ibm.rational.datacollection.service.internal.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.rational.datacollection.service.internal.schedule.DayTimesRecurringSchedule.HoursMinutes;
import com.ibm.rational.datacollection.service.internal.schedule.RecurringSchedule.WeekDay;

/**
 * The next times of day-times and interval schedules across a week (1 January 2024 is a Monday),
 * and the order of tasks by their next time.
 */
public class RecurringScheduleTest {

	/**
	 * clear() zeroes every field first, so seconds and milliseconds are 0 and no part of the
	 * current time leaks into the expected values.
	 */
	private static long time(int dayOfJanuary, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.JANUARY, dayOfJanuary, hour, minute);
		return c.getTimeInMillis();
	}

	private static HoursMinutes hm(int hour, int minute) {
		HoursMinutes hm = new HoursMinutes();
		hm.hour = hour;
		hm.minute = minute;
		return hm;
	}

	@Test
	public void dayTimesGiveTheNextListedTimeOnAnAllowedDay() {
		DayTimesRecurringSchedule schedule = new DayTimesRecurringSchedule();
		schedule.enabled = true;
		schedule.weekDays = new ArrayList<WeekDay>(Arrays.asList(WeekDay.MONDAY, WeekDay.WEDNESDAY));
		schedule.setHoursMinutes(Arrays.asList(hm(14, 30), hm(2, 0), hm(14, 30)));
		// Times are kept as minutes of the day, sorted and without duplicates: 2:00 is 120 and
		// 14:30 is 870.
		assertEquals(Arrays.asList(120, 870), schedule.times);

		// The next time is strictly after the given one: from 14:30 itself the answer below is
		// Wednesday.
		assertEquals(time(1, 14, 30), schedule.getNextTime(time(1, 10, 0)));
		// After the last time of Monday: Tuesday is skipped.
		assertEquals(time(3, 2, 0), schedule.getNextTime(time(1, 14, 30)));
		assertEquals(time(3, 2, 0), schedule.getNextTime(time(1, 15, 0)));
		// After Wednesday's last time: the next week's Monday.
		assertEquals(time(8, 2, 0), schedule.getNextTime(time(3, 14, 31)));
		// Sunday night.
		assertEquals(time(8, 2, 0), schedule.getNextTime(time(7, 23, 59)));

		// No days, an empty day list, no times or a disabled schedule each give -1.
		schedule.weekDays = null;
		assertEquals(-1, schedule.getNextTime(time(1, 10, 0)));
		schedule.weekDays = new ArrayList<WeekDay>();
		assertEquals(-1, schedule.getNextTime(time(1, 10, 0)));
		schedule.weekDays.add(WeekDay.MONDAY);
		schedule.times = null;
		assertEquals(-1, schedule.getNextTime(time(1, 10, 0)));
		schedule.enabled = false;
		assertEquals(-1, schedule.getNextTime(time(1, 10, 0)));
	}

	@Test
	public void intervalsStepOnToAnAllowedDay() {
		IntervalRecurringSchedule schedule = new IntervalRecurringSchedule();
		schedule.enabled = true;
		List<WeekDay> days = new ArrayList<WeekDay>(Arrays.asList(WeekDay.MONDAY, WeekDay.FRIDAY));
		schedule.weekDays = days;
		schedule.interval = 90;
		// 10:00 plus 90 minutes is 11:30; below, Friday 23:00 to Monday 0:30 is 2970 minutes, 33
		// whole intervals.
		assertEquals(time(1, 11, 30), schedule.getNextTime(time(1, 10, 0)));
		// From Friday 23:00 by whole intervals of 90 minutes to the first one on Monday.
		assertEquals(time(8, 0, 30), schedule.getNextTime(time(5, 23, 0)));
		// Weekly from Monday: the next Monday; from Tuesday no step reaches an allowed day.
		schedule.interval = 7 * 24 * 60;
		assertEquals(time(8, 10, 0), schedule.getNextTime(time(1, 10, 0)));
		// A weekly step from Tuesday only ever lands on Tuesday, so the timeout fails the test if
		// the search loops instead of giving -1; the cast unboxes the Long result.
		assertEquals(-1, (long) assertTimeoutPreemptively(Duration.ofSeconds(10), () -> schedule.getNextTime(time(2, 10, 0))));
		schedule.weekDays = null;
		assertEquals(-1, schedule.getNextTime(time(1, 10, 0)));
		schedule.interval = 0;
		assertEquals(-1, schedule.getNextTime(time(1, 10, 0)));
	}

	@Test
	public void tasksWithoutANextRunSortAfterTheOthers() {
		ScheduledTask none = new ScheduledTask();
		none.id = "a"; //$NON-NLS-1$
		none.nextTime = -1;
		ScheduledTask due = new ScheduledTask();
		due.id = "b"; //$NON-NLS-1$
		due.nextTime = time(1, 10, 0);
		// -1 means no next run, and such a task compares greater whichever side of the call it is
		// on.
		assertTrue(none.compareTo(due) > 0);
		assertTrue(due.compareTo(none) < 0);
	}
}
