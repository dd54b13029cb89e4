/*
 * Answers a GET with an RDF/XML description of this application's home menu entry. perform_GET
 * builds a fresh in-memory Jena model whose namespace prefixes come from the static NS_PREFIX_MAP.
 * It adds one anonymous resource typed as a Jazz UI menu item with a title, link, icon and usage,
 * then writes the model to the response in abbreviated form and closes it.
 */
package com.ibm.rational.datacollection.service.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.datacollection.common.internal.IHomeMenuService;
import com.ibm.rational.datacollection.service.internal.nls.ServiceMessages;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <li> Home menu Service implementation.
 * 
 */
public class HomeMenuService extends TeamRawService implements IHomeMenuService {

	/**
	 * <li> Jazz UI namespace URI.
	 */
	private static final String NS_URI_JU = "http://jazz.net/ns/ui#"; //$NON-NLS-1$
	
	/**
	 * <li> Jazz UI namespace prefix.
	 */
	private static final String NS_PREFIX_JU = "ju"; //$NON-NLS-1$
	
	/**
	 * <li> Dublin Core namespace prefix.
	 */
	private static final String NS_PREFIX_DC = "dc"; //$NON-NLS-1$
	
	/**
	 * <li> RDF namespace prefix.
	 */
	private static final String NS_PREFIX_RDF = "rdf"; //$NON-NLS-1$

	/**
	 * <li> Menu item type URI.
	 */
	private static final String TYPE_MENUITEM = NS_URI_JU + "MenuItem"; //$NON-NLS-1$

	/**
	 * <li> Home page link.
	 */
	private static final String LINK_PATH = "web"; //$NON-NLS-1$

	/**
	 * <li> Icon path.
	 */
	private static final String ICON_PATH = "web/com.ibm.rational.datacollection.web/graphics/DCC_16.png"; //$NON-NLS-1$

	/**
	 * <li> Menu item usage URI.
	 */
	private static final String USAGE_URI = "http://jazz.net/ns/ui/menuUsage#all"; //$NON-NLS-1$

	/**
	 * <li> Write the home menu item as RDF/XML.
	 * 
	 * @see com.ibm.team.repository.common.web.BaseService#perform_GET(java.lang.String,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public void perform_GET(String uri, HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		
		// A new model for each request means concurrent GETs never share statements.
		Model model = ModelFactory.createMemModelMaker().createFreshModel();
		// Registering the prefixes lets the writer emit dc, ju and rdf short names instead of full
		// namespace URIs.
		model.setNsPrefixes(NS_PREFIX_MAP);

		// The inner call makes the type resource; the outer call creates an anonymous node that
		// has that rdf:type.
		Resource menuItem = model.createResource(model.createResource(TYPE_MENUITEM));

		String title = ServiceMessages.getClientString("HomeMenuService.0", req); //$NON-NLS-1$
		menuItem.addProperty(PROP_DC_TITLE, title);

		// The link is built on the URL the request arrived on, while the icon uses the public URL.
		// Both paths are joined with no separator, so each base URL must end with a slash.
		String link = new StringBuilder(getRequestRepositoryURL())
						.append(LINK_PATH).toString();
		menuItem.addProperty(PROP_JU_LINK, model.createResource(link));

		String icon = new StringBuilder(getPublicRepositoryURL())
						.append(ICON_PATH).toString();
		menuItem.addProperty(PROP_JU_ICON, model.createResource(icon));

		// The usage is a fixed URI, the same for every request.
		menuItem.addProperty(PROP_JU_USAGE, model.createResource(USAGE_URI));

		resp.setContentType("application/rdf+xml"); //$NON-NLS-1$
		RDFWriter writer = model.getWriter("RDF/XML-ABBREV"); //$NON-NLS-1$
		// A null base URI leaves the resource URIs written out in full.
		writer.write(model, resp.getOutputStream(), null);
		// The buffer is flushed so the response is committed before the model is closed.
		resp.flushBuffer();

		model.close();
	}
	
	/**
	 * Only the local name comes from Jena's DC vocabulary, which uses the elements namespace; the
	 * property itself is placed in the terms namespace, the same one the dc prefix maps to below.
	 */
	private static final Property PROP_DC_TITLE = ResourceFactory.createProperty("http://purl.org/dc/terms/", DC.title.getLocalName()); //$NON-NLS-1$
	private static final Property PROP_JU_ICON = ResourceFactory.createProperty(NS_URI_JU, "icon"); //$NON-NLS-1$
	private static final Property PROP_JU_LINK = ResourceFactory.createProperty(NS_URI_JU, "link"); //$NON-NLS-1$
	private static final Property PROP_JU_USAGE = ResourceFactory.createProperty(NS_URI_JU, "usage"); //$NON-NLS-1$

	/**
	 * These static finals sit after perform_GET in the source, but they are set when the class is
	 * initialized, before any request can use them.
	 */
	private static final Map<String, String> NS_PREFIX_MAP;
	static {
		NS_PREFIX_MAP = new HashMap<String, String>();
		// dc is bound to the terms namespace so that PROP_DC_TITLE is written with this prefix.
		NS_PREFIX_MAP.put(NS_PREFIX_DC, "http://purl.org/dc/terms/"); //$NON-NLS-1$
		NS_PREFIX_MAP.put(NS_PREFIX_JU, NS_URI_JU);
		NS_PREFIX_MAP.put(NS_PREFIX_RDF, RDF.getURI());
	}
}
