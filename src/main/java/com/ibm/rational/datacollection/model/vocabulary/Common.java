package com.ibm.rational.datacollection.model.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * Common RDF and Dublin Core terms used by the mapping.
 */
public class Common {

    public static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$
    public static final String DCTERMS_NS = "http://purl.org/dc/terms/"; //$NON-NLS-1$

    /**
     * ResourceFactory makes properties without a model. Jena compares properties by URI, so these
     * match the same properties of any parsed model.
     */
    public static final Property RDF_TYPE_PROP = ResourceFactory.createProperty(RDF_NS + "type"); //$NON-NLS-1$
    public static final Property RDF_RESOURCE_PROP = ResourceFactory.createProperty(RDF_NS + "resource"); //$NON-NLS-1$
    public static final Property DCTERMS_TITLE_PROP = ResourceFactory.createProperty(DCTERMS_NS + "title"); //$NON-NLS-1$
}
