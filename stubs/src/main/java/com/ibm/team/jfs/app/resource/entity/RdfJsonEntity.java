// Stand-in for the host's API: an HTTP body holding an RDF model written as RDF/JSON.
package com.ibm.team.jfs.app.resource.entity;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * An RDF model as RDF/JSON: subjects (URIs, <code>_:id</code> for blank nodes) to predicates to
 * arrays of <code>{"type","value"[,"datatype"][,"lang"]}</code>.
 */
public class RdfJsonEntity extends StringEntity {

	/**
	 * @param model the model
	 * @param baseUri base URI (unused: URIs are written as they are)
	 * @param contentType media type of the body
	 * @param charset charset of the body, UTF-8 when null
	 * @throws IOException on failure
	 */
	public RdfJsonEntity(Model model, String baseUri, String contentType, String charset) throws IOException {
		super(toJSON(model).toString(), ContentType.create(contentType, charset == null ? "UTF-8" : charset)); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	private static JSONObject toJSON(Model model) {
		JSONObject rdf = new JSONObject();
		StmtIterator it = model.listStatements();
		try {
			while (it.hasNext()) {
				Statement s = it.next();
				String subject = key(s.getSubject());
				JSONObject predicates = (JSONObject) rdf.get(subject);
				if (predicates == null) {
					predicates = new JSONObject();
					rdf.put(subject, predicates);
				}
				String predicate = s.getPredicate().getURI();
				JSONArray values = (JSONArray) predicates.get(predicate);
				if (values == null) {
					values = new JSONArray();
					predicates.put(predicate, values);
				}
				values.add(value(s.getObject()));
			}
		} finally {
			it.close();
		}
		return rdf;
	}

	private static String key(Resource resource) {
		return resource.isAnon() ? "_:" + resource.getId().getLabelString() : resource.getURI(); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	private static JSONObject value(RDFNode node) {
		JSONObject value = new JSONObject();
		if (node.isLiteral()) {
			Literal literal = node.asLiteral();
			value.put("type", "literal"); //$NON-NLS-1$ //$NON-NLS-2$
			value.put("value", literal.getLexicalForm()); //$NON-NLS-1$
			if (literal.getDatatypeURI() != null) {
				value.put("datatype", literal.getDatatypeURI()); //$NON-NLS-1$
			}
			if (literal.getLanguage() != null && !literal.getLanguage().isEmpty()) {
				value.put("lang", literal.getLanguage()); //$NON-NLS-1$
			}
		} else {
			Resource resource = node.asResource();
			value.put("type", resource.isAnon() ? "bnode" : "uri"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			value.put("value", key(resource)); //$NON-NLS-1$
		}
		return value;
	}
}
