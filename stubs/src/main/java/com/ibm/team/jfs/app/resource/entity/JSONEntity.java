// Stand-in for the host's API: an HTTP body holding JSON text; an RDF/JSON document can be read
// into a Jena model.
package com.ibm.team.jfs.app.resource.entity;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * JSON text as a repeatable HTTP body.
 */
public class JSONEntity extends StringEntity {

	private final Object json;

	private JSONEntity(Object json) {
		super(json.toString(), ContentType.APPLICATION_JSON);
		this.json = json;
	}

	/**
	 * @param json a JSON object
	 * @return the entity
	 */
	public static JSONEntity createJSONEntity(JSONObject json) {
		return new JSONEntity(json);
	}

	/**
	 * @param json a JSON array
	 * @return the entity
	 */
	public static JSONEntity createJSONEntity(JSONArray json) {
		return new JSONEntity(json);
	}

	/**
	 * Read the RDF/JSON object of this entity: subjects (URIs, <code>""</code> for the relative
	 * resource, <code>_:id</code> for blank nodes) to predicates to arrays of values.
	 * 
	 * @return a new in-memory model
	 */
	public Model getModel() {
		Model model = ModelFactory.createDefaultModel();
		Map<String, Resource> blankNodes = new HashMap<String, Resource>();
		if (!(json instanceof JSONObject)) {
			return model;
		}
		JSONObject rdf = (JSONObject) json;
		for (String subjectKey : rdf.keySet()) {
			Resource subject = resource(model, blankNodes, subjectKey, subjectKey.startsWith("_:")); //$NON-NLS-1$
			JSONObject predicates = (JSONObject) rdf.get(subjectKey);
			for (String predicateUri : predicates.keySet()) {
				Property predicate = model.createProperty(predicateUri);
				for (Object o : (JSONArray) predicates.get(predicateUri)) {
					JSONObject value = (JSONObject) o;
					model.add(subject, predicate, node(model, blankNodes, value));
				}
			}
		}
		return model;
	}

	private static RDFNode node(Model model, Map<String, Resource> blankNodes, JSONObject value) {
		String type = (String) value.get("type"); //$NON-NLS-1$
		String text = String.valueOf(value.get("value")); //$NON-NLS-1$
		if ("uri".equals(type) || "bnode".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
			return resource(model, blankNodes, text, "bnode".equals(type)); //$NON-NLS-1$
		}
		String datatype = (String) value.get("datatype"); //$NON-NLS-1$
		String lang = (String) value.get("lang"); //$NON-NLS-1$
		if (datatype != null) {
			return model.createTypedLiteral(text, datatype);
		}
		return lang == null ? model.createLiteral(text) : model.createLiteral(text, lang);
	}

	private static Resource resource(Model model, Map<String, Resource> blankNodes, String key, boolean blank) {
		if (!blank) {
			return model.createResource(key);
		}
		Resource node = blankNodes.get(key);
		if (node == null) {
			node = model.createResource();
			blankNodes.put(key, node);
		}
		return node;
	}
}
