/*
 * Parses a SPARQL Query Results XML document into immutable feed, entry and binding objects served
 * through IQueryResult. initialize must run first: until it succeeds getFeed returns null, and
 * because the feed is assigned only at the end, a failed call leaves any earlier feed in place.
 * Parse errors, a null content string and a wrong root element are all returned rather than
 * thrown.
 */
package com.ibm.rational.datacollection.common.model;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.ibm.rational.datacollection.common.exception.CommonException;

/**
 * Reads a SPARQL Query Results XML document (namespace http://www.w3.org/2005/sparql-results#)
 * into a feed with one entry per result row.
 */
public class QueryResultModel implements IQueryResult {

	/** Namespace of the SPARQL Query Results XML format. */
	public static final String SPARQL_RESULTS_NS = "http://www.w3.org/2005/sparql-results#"; //$NON-NLS-1$

	private Feed feed;

	/**
	 * Parses the query answer.
	 * 
	 * @param content the SPARQL results XML document
	 * @return null on success, otherwise the failure
	 */
	public Exception initialize(String content) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness getLocalName and getNamespaceURI return null, so the
			// root check and every child lookup would fail.
			factory.setNamespaceAware(true);
			// Secure processing applies the parser's processing limits, such as those on entity
			// expansion, to the incoming document.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// failures come back as the returned exception, not printed
			builder.setErrorHandler(new DefaultHandler());
			Document doc = builder.parse(new InputSource(new StringReader(content)));
			Element root = doc.getDocumentElement();
			// The root must be sparql in the results namespace; otherwise the root's tag name is
			// put into the returned error.
			if (!SPARQL_RESULTS_NS.equals(root.getNamespaceURI()) || !"sparql".equals(root.getLocalName())) //$NON-NLS-1$
				return new CommonException("QueryResultModel_ERROR_NotSparqlResults", root.getTagName()); //$NON-NLS-1$
			List<IResultEntry> entries = new ArrayList<IResultEntry>();
			// Rows from several results elements are joined in document order.
			for (Element results : children(root, "results")) //$NON-NLS-1$
				for (Element result : children(results, "result")) { //$NON-NLS-1$
					List<IBinding> bindings = new ArrayList<IBinding>();
					for (Element binding : children(result, "binding")) //$NON-NLS-1$
						bindings.add(toBinding(binding));
					// A result with no binding children still gives an entry, with an empty
					// binding list.
					entries.add(new Entry(bindings));
				}
			feed = new Feed(entries);
			return null;
		} catch (Exception e) {
			return e;
		}
	}

	@Override
	public IFeed getFeed() {
		return feed;
	}

	private static Binding toBinding(Element binding) {
		String name = binding.getAttribute("name"); //$NON-NLS-1$
		List<Element> values = children(binding, null);
		// A binding without a value child gets null for both the IRI and the lexical value.
		if (values.isEmpty())
			return new Binding(name, null, null);
		// one of uri, literal or bnode
		Element value = values.get(0);
		String text = value.getTextContent();
		// Only the text is kept, so literal attributes such as a language tag are dropped:
		// <literal>5</literal> gives uri null and lexical value "5", while a uri element sets both
		// fields to the same text.
		return new Binding(name, "uri".equals(value.getLocalName()) ? text : null, text); //$NON-NLS-1$
	}

	/**
	 * Only direct element children in the results namespace are returned, so text and whitespace
	 * nodes are skipped; a null localName matches any such element.
	 */
	private static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && SPARQL_RESULTS_NS.equals(n.getNamespaceURI())
					&& (localName == null || localName.equals(n.getLocalName())))
				list.add((Element) n);
		return list;
	}

	private static final class Feed implements IFeed {
		private final List<IResultEntry> entries;

		Feed(List<IResultEntry> entries) {
			// The wrapper blocks changes through getEntries, and initialize keeps no other
			// reference to the list.
			this.entries = Collections.unmodifiableList(entries);
		}

		@Override
		public List<IResultEntry> getEntries() {
			return entries;
		}
	}

	private static final class Entry implements IResultEntry {
		private final List<IBinding> bindings;

		Entry(List<IBinding> bindings) {
			this.bindings = Collections.unmodifiableList(bindings);
		}

		@Override
		public List<IBinding> getBindings() {
			return bindings;
		}
	}

	private static final class Binding implements IBinding {
		private final String name;
		private final String uri;
		private final String lexicalValue;

		Binding(String name, String uri, String lexicalValue) {
			this.name = name;
			this.uri = uri;
			this.lexicalValue = lexicalValue;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getUri() {
			return uri;
		}

		@Override
		public String getLexicalValue() {
			return lexicalValue;
		}
	}
}
