/*
 * Round-trips the schedule fixtures through RdfSerializer by way of RDF/XML text, so the load
 * reads a freshly parsed Jena model and not the one the serializer built. roundTrip also checks
 * that the resource named by the task id carries the ScheduledDataCollection type and the task
 * name as its dcterms:title.
 */
package com.ibm.rational.datacollection.common.serialization.rdf;

import static com.ibm.rational.datacollection.common.serialization.ScheduleFixtures.assertSameTask;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.datacollection.common.serialization.ScheduleFixtures;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledDataCollection;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledTask;

class RdfSerializerTest {

	/** Serializes to RDF/XML, as storage does, reads it back and loads the task. */
	private static ScheduledTask roundTrip(ScheduledDataCollection task) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RdfSerializer.serialize(task).write(out, "RDF/XML");
		Model model = ModelFactory.createDefaultModel();
		model.read(new ByteArrayInputStream(out.toByteArray()), null);

		Resource subject = model.getResource(task.id);
		assertEquals("http://jazz.net/ns/dcs#ScheduledDataCollection",
				subject.getProperty(RDF.type).getResource().getURI());
		assertEquals(task.name, subject.getProperty(DCTerms.title).getString());
		// load picks the task out of the model by its id, the subject URI checked above.
		return (ScheduledTask) RdfSerializer.load(model, task.id, ScheduledTask.class);
	}

	@Test
	void dayTimesScheduleRoundTrips() throws Exception {
		ScheduledDataCollection task = ScheduleFixtures.dayTimes();
		ScheduledTask loaded = roundTrip(task);
		// assertSameTask does not compare ids, so the id is checked here; the RDF form keeps it as
		// the subject URI.
		assertEquals(task.id, loaded.id);
		assertSameTask(task, loaded);
	}

	@Test
	void intervalScheduleRoundTrips() throws Exception {
		ScheduledDataCollection task = ScheduleFixtures.interval();
		assertSameTask(task, roundTrip(task));
	}
}
