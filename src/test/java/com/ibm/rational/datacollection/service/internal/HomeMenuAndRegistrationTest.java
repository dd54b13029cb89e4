/*
 * Reads two RDF/XML documents from the running host and checks their statements: the home menu
 * item at /homemenu/, fetched as administrator, and the publisher description at /about, fetched
 * as an ordinary user. Both tests call RunningHost.get(), so the host starts once per JVM, and the
 * rdf helper fails any response that is not a 200 RDF/XML answer before Jena parses it.
 */
package com.ibm.rational.datacollection.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;

/**
 * J25 and J26: the home menu item, and the registration properties as the host's publisher
 * document shows them.
 */
public class HomeMenuAndRegistrationTest {

	/**
	 * UI vocabulary namespace; the menu item's link, icon and usage properties are built from it.
	 */
	private static final String JU = "http://jazz.net/ns/ui#"; //$NON-NLS-1$

	/**
	 * Icon path below the context URL; the menu item and the publisher are expected to name the
	 * same icon.
	 */
	private static final String ICON = "/web/com.ibm.rational.datacollection.web/graphics/DCC_16.png"; //$NON-NLS-1$

	private static Model rdf(HttpResponse<String> response) {
		// The body is the failure message, so a server error shows its text.
		assertEquals(200, response.statusCode(), response.body());
		// orElse("") makes a missing header fail the assertion instead of throwing, and startsWith
		// allows a charset parameter after the media type.
		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/rdf+xml")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Model model = ModelFactory.createDefaultModel();
		// No base URI is given, so the full URLs the assertions expect have to be written out in
		// the document.
		model.read(new StringReader(response.body()), null);
		return model;
	}

	@Test
	public void homeMenuServiceAnswersTheMenuItem() throws Exception {
		RunningHost host = RunningHost.get();
		String ctx = host.host.getContextUrl();
		Model model = rdf(host.admin("GET", ctx + "/homemenu/", null)); //$NON-NLS-1$ //$NON-NLS-2$
		// next() takes the first MenuItem found and throws NoSuchElementException when there is
		// none.
		Resource item = model.listSubjectsWithProperty(RDF.type, model.createResource(JU + "MenuItem")).next(); //$NON-NLS-1$
		assertEquals("Data Collection", item.getProperty(DCTerms.title).getString()); //$NON-NLS-1$
		assertEquals(ctx + "/web", item.getPropertyResourceValue(model.createProperty(JU, "link")).getURI()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(ctx + ICON, item.getPropertyResourceValue(model.createProperty(JU, "icon")).getURI()); //$NON-NLS-1$
		assertEquals("http://jazz.net/ns/ui/menuUsage#all", //$NON-NLS-1$
				item.getPropertyResourceValue(model.createProperty(JU, "usage")).getURI()); //$NON-NLS-1$
	}

	@Test
	public void registrationPropertiesAreShownByThePublisherDocument() throws Exception {
		RunningHost host = RunningHost.get();
		String ctx = host.host.getContextUrl();
		// Called as a non-administrator, so the document is expected to be readable without
		// administrator rights.
		Model model = rdf(host.call("user", "GET", ctx + "/about", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The publisher's subject is the URL of the document itself.
		Resource publisher = model.getResource(ctx + "/about"); //$NON-NLS-1$
		assertEquals("Data Collection Service", publisher.getProperty(DCTerms.title).getString()); //$NON-NLS-1$
		assertEquals("Collects data from the applications into the data warehouse.", //$NON-NLS-1$
				publisher.getProperty(DCTerms.description).getString());
		assertEquals("http://jazz.net/application/dcc", publisher.getProperty(DCTerms.identifier).getString()); //$NON-NLS-1$
		// The publisher's icon uses the OSLC core namespace, not the UI namespace of the menu
		// item.
		assertEquals(ctx + ICON, publisher
				.getPropertyResourceValue(model.createProperty("http://open-services.net/ns/core#", "icon")).getURI()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
