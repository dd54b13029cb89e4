package com.ibm.rational.datacollection.common.serialization.rdf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.serialization.SerializationUtil;

/**
 * Writes and reads objects as RDF through their {@link RdfPersistent} fields. The subject is the
 * URI in the {@link RdfResourceId} field (a blank node for nested objects), typed by the class's
 * type IRI; a list gives one statement per element, a nested object a blank node.
 */
public final class RdfSerializer {

	private RdfSerializer() {
		// static only
	}

	/**
	 * @return a new model holding the object's statements
	 */
	public static Model serialize(Object o) {
		Model model = ModelFactory.createDefaultModel();
		try {
			write(model, o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return model;
	}

	/**
	 * Reads the object whose resource has the given URI, as the class among the type's
	 * {@code PersistentTypesList} whose type IRI is the resource's rdf:type. A list with no
	 * statement is read as an empty list.
	 * 
	 * @throws CommonException when the type is unknown or a value does not fit its field
	 */
	public static Object load(Model model, String uri, Class<?> type) throws CommonException {
		return read(model.getResource(uri), type);
	}

	private static Resource write(Model model, Object o) throws IllegalAccessException {
		Class<?> c = o.getClass();
		// Only one RdfResourceId field is expected; with several, the last one read wins. With
		// none, or a null URI, the subject is a blank node.
		String uri = null;
		for (Field f : SerializationUtil.getFields(c, RdfResourceId.class))
			uri = (String) f.get(o);
		Resource subject = uri == null ? model.createResource() : model.createResource(uri);
		String typeIri = SerializationUtil.getTypeIri(c);
		// A class without a type IRI gets no rdf:type statement, so load then looks up its class
		// with a null type IRI.
		if (typeIri != null)
			subject.addProperty(RDF.type, model.createResource(typeIri));
		for (Field f : SerializationUtil.getFields(c, RdfPersistent.class)) {
			Property p = model.createProperty(f.getAnnotation(RdfPersistent.class).value());
			Object value = f.get(o);
			// A model holds a set of statements, so equal list elements collapse into one
			// statement and their order is not kept. A null list writes nothing.
			if (value instanceof List) {
				for (Object element : (List<?>) value)
					subject.addProperty(p, toNode(model, element));
			} else if (value != null) {
				subject.addProperty(p, toNode(model, value));
			}
		}
		return subject;
	}

	private static RDFNode toNode(Model model, Object value) throws IllegalAccessException {
		// An enum is stored as a plain literal of its name(), for example "Running", and is read
		// back from that name.
		if (value instanceof String || value instanceof Enum)
			return model.createLiteral(value instanceof Enum ? ((Enum<?>) value).name() : (String) value);
		if (value instanceof Number || value instanceof Boolean)
			return model.createTypedLiteral(value);
		// Any other value becomes a nested resource. It is a blank node unless it has its own
		// RdfResourceId.
		return write(model, value);
	}

	private static Object read(Resource subject, Class<?> type) throws CommonException {
		Statement typeStatement = subject.getProperty(RDF.type);
		String typeIri = typeStatement == null ? null : typeStatement.getResource().getURI();
		Class<?> c = SerializationUtil.getCandidate(type, typeIri);
		Object o = SerializationUtil.newInstance(c);
		try {
			for (Field f : SerializationUtil.getFields(c, RdfResourceId.class))
				f.set(o, subject.getURI());
			for (Field f : SerializationUtil.getFields(c, RdfPersistent.class)) {
				Property p = subject.getModel().createProperty(f.getAnnotation(RdfPersistent.class).value());
				// A list field is always set, to an empty list when the model has no statement for
				// it.
				if (List.class.isAssignableFrom(f.getType())) {
					List<Object> list = new ArrayList<Object>();
					for (Statement s : subject.listProperties(p).toList())
						list.add(fromNode(s.getObject(), SerializationUtil.getElementType(f)));
					f.set(o, list);
				} else {
					// A missing statement leaves the field as newInstance created it. With several
					// statements, only one of them is read.
					Statement s = subject.getProperty(p);
					if (s != null)
						f.set(o, fromNode(s.getObject(), f.getType()));
				}
			}
		} catch (IllegalAccessException | RuntimeException e) {
			// Runtime failures, such as a value of the wrong type for its field, reach the caller
			// as a CommonException.
			throw new CommonException(CommonException.GENERAL_ERROR_CATHCH_EXCEPTION, e, e.toString());
		}
		return o;
	}

	private static Object fromNode(RDFNode node, Class<?> type) throws CommonException {
		if (node.isLiteral())
			return SerializationUtil.toValue(node.asLiteral().getLexicalForm(), type);
		// A scalar field that points to a resource gets the resource's URI, which is null for a
		// blank node.
		if (SerializationUtil.isScalar(type))
			return SerializationUtil.toValue(node.asResource().getURI(), type);
		return read(node.asResource(), type);
	}
}
