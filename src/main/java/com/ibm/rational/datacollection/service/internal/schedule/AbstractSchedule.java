/*
 * Holds the enabled flag, persisted as RDF and JSON; each getNextTime checks it first and returns
 * -1 when it is false.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.serialization.json.JsonPersistent;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfPersistent;

public abstract class AbstractSchedule implements Schedule {

	@RdfPersistent("http://jazz.net/ns/dcs#enabled")
	@JsonPersistent("enabled")
	public boolean enabled;
	
	public boolean isEnabled(){
		return enabled;
	}
}
