/*
 * Base schedulable job holding an id, name, Schedule and next run time. Its run does nothing,
 * clone copies the fields shallowly, and compareTo orders tasks by nextTime, then by id.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.serialization.PersistentTypesList;
import com.ibm.rational.datacollection.common.serialization.json.JsonPersistent;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfPersistent;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfResourceId;

@PersistentTypesList(types = {ScheduledDataCollection.class})
public class ScheduledTask implements Runnable, Cloneable, Comparable<ScheduledTask>{

	@RdfResourceId
	public String id;
	@RdfPersistent("http://purl.org/dc/terms/title")
	@JsonPersistent("name")
	public String name;
	@RdfPersistent("http://jazz.net/ns/dcs#schedule")
	@JsonPersistent("schedule")
	public Schedule schedule;
	@JsonPersistent("nextTime")
	public long nextTime;

	@Override
	public void run() {
	}

	@Override
	public ScheduledTask clone(){
		try {
			ScheduledTask task = (ScheduledTask)super.clone();
			task.id = id;
			task.name = name;
			// The Schedule object is shared with the copy, not duplicated.
			task.schedule = schedule;
			task.nextTime = nextTime;
			return task;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	// For example, nextTimes 3, -1 and 5 sort as 3, 5, -1.
	@Override
	public int compareTo(ScheduledTask task) {
		if(this.nextTime == task.nextTime){
			// Equal times fall back to id order, which needs a non-null id.
			return this.id.compareTo(task.id);
		} else {
			// A negative nextTime sorts after every other one, whichever of the two has it.
			return (task.nextTime < 0) != (this.nextTime < 0) ? (task.nextTime < 0 ? -1 : 1) : Long.compare(this.nextTime, task.nextTime);
		}
	}

}
