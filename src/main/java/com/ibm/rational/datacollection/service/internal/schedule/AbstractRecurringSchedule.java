/*
 * Shared base for recurring schedules. It stores the week days a schedule may run on, persisted as
 * RDF and JSON, and gives subclasses time constants plus getWeekDay, which their getNextTime uses
 * to test a Calendar date against weekDays.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.serialization.json.JsonPersistent;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfPersistent;

import java.util.Calendar;
import java.util.List;

public abstract class AbstractRecurringSchedule extends AbstractSchedule implements RecurringSchedule {
	
	/**
	 * 3600/60 evaluates to 60 minutes.
	 */
	protected static final int MINUTES_IN_HOUR = 3600/60;
	/**
	 * Lengths in milliseconds, so MINUTE is 60,000 and HOUR is 3,600,000.
	 */
	protected static final long SECOND = 1000;
	protected static final long MINUTE = 60*SECOND;
	protected static final long HOUR = 60*MINUTE;

	@RdfPersistent("http://jazz.net/ns/dcs/schedule#weekDays")
	@JsonPersistent("weekDays")
	public List<WeekDay> weekDays;
	
	@Override
	public List<WeekDay> getWeekDays() {
		return weekDays;
	}
	
	/**
	 * Maps through a switch because Calendar numbers Sunday as 1 while WeekDay starts at MONDAY,
	 * so the two orders don't line up.
	 */
	protected static WeekDay getWeekDay(Calendar calendar){
		int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		WeekDay dayOfWeek = null;
		switch(currentDayOfWeek){
		case Calendar.SUNDAY:
			dayOfWeek = WeekDay.SUNDAY;
			break;
		case Calendar.MONDAY:
			dayOfWeek = WeekDay.MONDAY;
			break;
		case Calendar.TUESDAY:
			dayOfWeek = WeekDay.TUESDAY;
			break;
		case Calendar.WEDNESDAY:
			dayOfWeek = WeekDay.WEDNESDAY;
			break;
		case Calendar.THURSDAY:
			dayOfWeek = WeekDay.THURSDAY;
			break;
		case Calendar.FRIDAY:
			dayOfWeek = WeekDay.FRIDAY;
			break;
		case Calendar.SATURDAY:
			dayOfWeek = WeekDay.SATURDAY;
			break;
		}
		
		return dayOfWeek;
	}

}
