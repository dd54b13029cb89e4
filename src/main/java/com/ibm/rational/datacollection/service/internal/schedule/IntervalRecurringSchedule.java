package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.serialization.PersistentType;
import com.ibm.rational.datacollection.common.serialization.json.JsonPersistent;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfPersistent;

import java.util.Calendar;

@PersistentType("http://jazz.net/ns/dcs/schedule#IntervalRecurringSchedule")
public class IntervalRecurringSchedule extends AbstractRecurringSchedule {

	//Intervals not above this value disable the schedule
	private static final int INVALID_DELAY = 0;
	private static final int MINUTES_IN_WEEK = 7*24*MINUTES_IN_HOUR;

	@RdfPersistent("http://jazz.net/ns/dcs/schedule#interval")
	@JsonPersistent("interval")
	public int interval;

	@Override
	public long getNextTime(long time){
		if(!isEnabled()){
			return -1;
		}
		Calendar nextTime = Calendar.getInstance();
		nextTime.setTimeInMillis(time);

		Calendar currentTime = (Calendar)nextTime.clone();
		if(interval > INVALID_DELAY){
			nextTime.add(Calendar.MINUTE, interval);
		} else {
			nextTime = null;
		}
		//If the next time has passed, move forward by whole days
		if(nextTime != null){
			// Adding a positive interval never goes backwards, so this loop does not run.
			while(nextTime.before(currentTime)){
				nextTime.add(Calendar.DATE, 1);
			}
			if(weekDays != null && !weekDays.isEmpty()){
				// Advances by whole intervals until the result lands on an allowed week day; a
				// 1440-minute interval steps one day at a time. The week days reached repeat within
				// one step per minute of a week, so when that many steps find none (a whole-week
				// interval from a day not allowed), there is no next run.
				int steps = 0;
				while(nextTime != null && !weekDays.contains(getWeekDay(nextTime))){
					nextTime.add(Calendar.MINUTE, interval);
					if(++steps > MINUTES_IN_WEEK){
						nextTime = null;
					}
				}
			} else {
				nextTime = null;
			}
		}

		return nextTime == null ? -1 : nextTime.getTimeInMillis();
	}
}
