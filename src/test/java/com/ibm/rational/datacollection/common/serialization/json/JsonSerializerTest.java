/*
 * Round-trips the schedule fixtures through JsonSerializer: a task is serialized to a JSONObject,
 * printed, parsed again, loaded as a ScheduledTask and compared with
 * ScheduleFixtures.assertSameTask. The tests also pin parts of the JSON form: the type URIs, times
 * split into hour and minute, loading without type keys, and refusal of an unknown type.
 */
package com.ibm.rational.datacollection.common.serialization.json;

import static com.ibm.rational.datacollection.common.serialization.ScheduleFixtures.assertSameTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.serialization.ScheduleFixtures;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledDataCollection;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledTask;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

class JsonSerializerTest {

	private static ScheduledTask roundTrip(JSONObject json) throws IOException, CommonException {
		// Printing and parsing again, instead of loading the built object, makes the load see only
		// what survives as JSON text.
		return (ScheduledTask) JsonSerializer.load(JSONObject.parse(new StringReader(json.toString())),
				ScheduledTask.class);
	}

	@Test
	void dayTimesScheduleRoundTripsWithTimesAsHoursAndMinutes() throws Exception {
		ScheduledDataCollection task = ScheduleFixtures.dayTimes();
		JSONObject json = JsonSerializer.serialize(task);
		assertEquals("http://jazz.net/ns/dcs#ScheduledDataCollection", json.get("type"));
		JSONObject schedule = (JSONObject) json.get("schedule");
		assertEquals("http://jazz.net/ns/dcs/schedule#DayTimesRecurringSchedule", schedule.get("type"));
		// The fixture lists 1320 first, yet the first serialized time is 10:15, so the times are
		// written in ascending order; 615 minutes gives hour 10 and minute 15.
		JSONObject first = ((JSONArray) schedule.get("times")).get(0);
		assertEquals(10, ((Number) first.get("hour")).intValue());
		assertEquals(15, ((Number) first.get("minute")).intValue());

		assertSameTask(task, roundTrip(json));
	}

	@Test
	void intervalScheduleRoundTripsAndIsFoundByItsKeysWithoutType() throws Exception {
		ScheduledDataCollection task = ScheduleFixtures.interval();
		JSONObject json = JsonSerializer.serialize(task);
		assertSameTask(task, roundTrip(json));

		// With both type keys removed, the loader must recognise the task and its interval
		// schedule from their other keys alone.
		json.remove("type");
		((JSONObject) json.get("schedule")).remove("type");
		assertSameTask(task, roundTrip(json));
	}

	@Test
	void unknownTypeIsRefused() {
		JSONObject json = JsonSerializer.serialize(ScheduleFixtures.interval());
		// The keys alone would still identify the task, as the previous test shows, but an
		// unrecognised type URI makes the load throw CommonException.
		json.put("type", "http://example.org/Other");
		assertThrows(CommonException.class, () -> roundTrip(json));
	}
}
