/*
 * Checks that QueryResultModel parses a SPARQL XML results document into a feed with one entry per
 * result element, each entry holding its bindings in document order. initialize returns null on
 * success and the failure object otherwise instead of throwing, and a failed parse leaves getFeed
 * null.
 */
package com.ibm.rational.datacollection.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.model.IQueryResult.IBinding;
import com.ibm.rational.datacollection.common.model.IQueryResult.IResultEntry;

class QueryResultModelTest {

	/**
	 * Two result rows over three declared variables: the first binds all three, one of them a
	 * literal with a datatype; the second leaves modifiedSince unbound and gives its title a
	 * language tag.
	 */
	private static final String RESULTS = "<?xml version=\"1.0\"?>\n"
			+ "<sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">\n"
			+ " <head><variable name=\"resource\"/><variable name=\"title\"/><variable name=\"modifiedSince\"/></head>\n"
			+ " <results>\n"
			+ "  <result>\n"
			+ "   <binding name=\"resource\"><uri>http://h/rg/1</uri></binding>\n"
			+ "   <binding name=\"title\"><literal>Work items</literal></binding>\n"
			+ "   <binding name=\"modifiedSince\"><literal datatype=\"http://www.w3.org/2001/XMLSchema#dateTime\">2020-01-02T03:04:05Z</literal></binding>\n"
			+ "  </result>\n"
			+ "  <result>\n"
			+ "   <binding name=\"resource\"><uri>http://h/rg/2</uri></binding>\n"
			+ "   <binding name=\"title\"><literal xml:lang=\"en\">Builds</literal></binding>\n"
			+ "  </result>\n"
			+ " </results>\n"
			+ "</sparql>";

	@Test
	void readsRowsAndLeavesUnboundVariablesOut() {
		QueryResultModel model = new QueryResultModel();
		assertNull(model.initialize(RESULTS));
		List<IResultEntry> entries = model.getFeed().getEntries();
		assertEquals(2, entries.size());

		List<IBinding> first = entries.get(0).getBindings();
		// An entry holds one binding per bound variable, so its size follows the result element,
		// not the three head variables.
		assertEquals(3, first.size());
		assertEquals("resource", first.get(0).getName());
		assertEquals("http://h/rg/1", first.get(0).getUri());
		// A literal binding has no URI; its text comes from getLexicalValue, without the datatype
		// or language attribute.
		assertNull(first.get(1).getUri());
		assertEquals("Work items", first.get(1).getLexicalValue());
		assertEquals("2020-01-02T03:04:05Z", first.get(2).getLexicalValue());

		List<IBinding> second = entries.get(1).getBindings();
		// The unbound modifiedSince is absent rather than present with a null value, so index 1 is
		// still the title.
		assertEquals(2, second.size());
		assertEquals("Builds", second.get(1).getLexicalValue());
	}

	@Test
	void reportsDocumentsThatAreNotResults() {
		QueryResultModel model = new QueryResultModel();
		// An Atom feed is well-formed XML but not SPARQL results and is reported as a
		// CommonException; text that is not XML also yields a non-null failure.
		assertTrue(model.initialize("<feed xmlns=\"http://www.w3.org/2005/Atom\"/>") instanceof CommonException);
		assertNotNull(model.initialize("not xml"));
		// After both failed calls no feed is left behind.
		assertNull(model.getFeed());
	}
}
