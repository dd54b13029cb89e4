/*
 * Runs a schedule at fixed minutes of the day on chosen week days. Times are kept as minutes since
 * midnight and turned into hour and minute pairs for JSON. getNextTime takes the first slot after
 * the given instant, wrapping to the next day, then moves forward by days until the week day is
 * listed. It returns -1 when the schedule is disabled or when times or weekDays is null or empty.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.serialization.PersistentType;
import com.ibm.rational.datacollection.common.serialization.json.JsonLoadPropertyMethod;
import com.ibm.rational.datacollection.common.serialization.json.JsonPersistent;
import com.ibm.rational.datacollection.common.serialization.json.JsonSerializePropertyMethod;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfPersistent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

@PersistentType("http://jazz.net/ns/dcs/schedule#DayTimesRecurringSchedule")
public class DayTimesRecurringSchedule extends AbstractRecurringSchedule {
	
	//A list of predefined times, represented as minutes in a 24 hour day 
	@RdfPersistent("http://jazz.net/ns/dcs/schedule#times")
	public List<Integer> times;

	/**
	 * JSON form of one time slot, so 9:30 is hour 9 and minute 30.
	 */
	public static class HoursMinutes {
		@JsonPersistent("hour")
		public int hour;

		@JsonPersistent("minute")
		public int minute;
	}

	@JsonSerializePropertyMethod(property="times", contentType=HoursMinutes.class)
	public List<HoursMinutes> getHoursMinutes(){
		if(times == null){
			return null;
		}
		// Sorts the field in place, so this getter also reorders the stored times.
		Collections.sort(times);
		List<HoursMinutes> hms = new ArrayList<HoursMinutes>(times.size());

		for(Integer i : times){
			long minuteOfDay = i.intValue();
			HoursMinutes hm = new HoursMinutes();
			// For example, 605 minutes becomes hour 10, minute 5.
			hm.hour = (int)minuteOfDay / MINUTES_IN_HOUR;
			hm.minute = (int)minuteOfDay % MINUTES_IN_HOUR;
			hms.add(hm);
		}
		return hms;
	}

	/**
	 * A null list leaves the current times unchanged; any other list replaces them.
	 */
	@JsonLoadPropertyMethod(property="times", contentType=HoursMinutes.class)
	public void setHoursMinutes(List<HoursMinutes> list){
		if(list==null){
			return;
		}
		times = new ArrayList<Integer>();
		for(HoursMinutes hm : list){
			times.add(hm.hour*MINUTES_IN_HOUR+hm.minute);
		}
		// Sorting puts equal minutes side by side, so one pass against the last kept value drops
		// every duplicate; 540, 540, 600 becomes 540, 600.
		Collections.sort(times);
		//Remove any duplicates
		Integer previous = null;
		ListIterator<Integer> itr = times.listIterator();
		while(itr.hasNext()){
			Integer current = itr.next();
			if(previous != null && previous.equals(current)){
				itr.remove();
			} else {
				previous = current;
			}
		}

	}

	@Override
	public long getNextTime(long time) {
		if(!isEnabled()){
			return -1;
		}
		Calendar nextTime = Calendar.getInstance();
		nextTime.setTimeInMillis(time);
		long current = nextTime.get(Calendar.HOUR_OF_DAY)*HOUR + nextTime.get(Calendar.MINUTE)*MINUTE + nextTime.get(Calendar.SECOND);
		if(times != null && !times.isEmpty()){
			Collections.sort(times);
			int idx = 0;
			// A time exactly on a slot moves on to the next slot, so the result is always later.
			while(idx < times.size() && current >= times.get(idx).intValue()*MINUTE ){
				idx++;
			}
			// No slot is left today, so it wraps to tomorrow's first slot; with times 540 and
			// 1080, an instant of 18:00:00 gives 9:00 the next day.
			if(idx == times.size()){
				nextTime.add(Calendar.DATE, 1);
				idx=0;
			}
			int minuteOfDay = times.get(idx);
			int hour = minuteOfDay/MINUTES_IN_HOUR;
			int minutes = (minuteOfDay%MINUTES_IN_HOUR);
			nextTime.set(Calendar.HOUR_OF_DAY, hour);
			nextTime.set(Calendar.MINUTE, minutes);
			nextTime.set(Calendar.SECOND,0);
		} else {
			nextTime = null;
		}
		if(nextTime != null){
			if(weekDays != null && !weekDays.isEmpty()){
				// Adds whole days until the date's week day is listed, keeping the time of day set
				// above.
				while(!weekDays.contains(getWeekDay(nextTime))){
					nextTime.add(Calendar.DATE, 1);
				}
			} else {
				nextTime = null;
			}
		}

		return nextTime == null ? -1 : nextTime.getTimeInMillis();
		
	}

}
