/*
 * Holds R2RML mapping terms as Jena Property constants, each built from the rr namespace and a
 * local name when the class loads. The "rr" prefix and namespace strings sit beside them. All
 * fields are static final, and because the properties are not tied to any Model, they can be used
 * against any model that holds a mapping.
 */
package com.ibm.rational.datacollection.model.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

public class R2RML {
	
    public static final String RR_PREFIX = "rr";
    public static final String RR_NS = "http://www.w3.org/ns/r2rml#";
	
	public static final Property RR_LOGICALTABLE_PROP = ResourceFactory.createProperty(RR_NS + "logicalTable");
	public static final Property RR_TABLENAME_PROP = ResourceFactory.createProperty(RR_NS + "tableName");
	public static final Property RR_SUBJECTMAP_PROP = ResourceFactory.createProperty(RR_NS + "subjectMap");
	public static final Property RR_CLASS_PROP = ResourceFactory.createProperty(RR_NS + "class");
	public static final Property RR_PREDICATEOBJECTMAP_PROP = ResourceFactory.createProperty(RR_NS + "predicateObjectMap");
	public static final Property RR_PREDICATEMAP_PROP = ResourceFactory.createProperty(RR_NS + "predicateMap");
	public static final Property RR_PREDICATE_PROP = ResourceFactory.createProperty(RR_NS + "predicate");
	public static final Property RR_OBJECTMAP_PROP = ResourceFactory.createProperty(RR_NS + "objectMap");
	public static final Property RR_COLUMN_PROP = ResourceFactory.createProperty(RR_NS + "column");
	public static final Property RR_TEMPLATE_PROP = ResourceFactory.createProperty(RR_NS + "template");
	public static final Property RR_DATATYPE_PROP = ResourceFactory.createProperty(RR_NS + "datatype");
	/**
	 * In R2RML, these four terms together express a join. An object map points to a parent triples
	 * map, and each join condition pairs a child column with a parent column.
	 */
	public static final Property RR_PARENTTRIPLESMAP_PROP = ResourceFactory.createProperty(RR_NS + "parentTriplesMap");
	public static final Property RR_JOINCONDITION_PROP = ResourceFactory.createProperty(RR_NS + "joinCondition");
	public static final Property RR_CHILD_PROP = ResourceFactory.createProperty(RR_NS + "child");
	public static final Property RR_PARENT_PROP = ResourceFactory.createProperty(RR_NS + "parent");
	public static final Property RR_CONSTANT_PROP = ResourceFactory.createProperty(RR_NS + "constant");
	public static final Property RR_SQLQUERY_PROP = ResourceFactory.createProperty(RR_NS + "sqlQuery");

}
