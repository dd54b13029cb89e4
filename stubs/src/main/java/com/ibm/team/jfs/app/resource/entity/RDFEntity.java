// Stand-in for the host's API: an HTTP body holding an RDF model, written by Jena in the syntax of
// its media type (Turtle, RDF/XML or N-Triples).
package com.ibm.team.jfs.app.resource.entity;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

/**
 * An RDF model as a repeatable HTTP body.
 */
public class RDFEntity extends ByteArrayEntity {

	private RDFEntity(byte[] content, String mediaType) {
		super(content, ContentType.create(mediaType));
	}

	/**
	 * @param contentType a media type or an Accept header value
	 * @return whether its (first) media type is an RDF syntax this entity writes
	 */
	public static boolean isValidContentType(String contentType) {
		return contentType != null && getWriterLang(mediaType(contentType)) != null;
	}

	/**
	 * Write a model.
	 * 
	 * @param model the model
	 * @param baseUri base URI relative URIs are written against, or null
	 * @param contentType a media type or an Accept header value (its first media type is used)
	 * @return the entity
	 * @throws IOException when the media type is no RDF syntax
	 */
	public static RDFEntity createRDFEntity(Model model, String baseUri, String contentType) throws IOException {
		String mediaType = mediaType(contentType);
		String lang = getWriterLang(mediaType);
		if (lang == null) {
			throw new IOException("Unsupported RDF content type: " + contentType); //$NON-NLS-1$
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.write(out, lang, baseUri);
		return new RDFEntity(out.toByteArray(), mediaType);
	}

	private static String mediaType(String contentType) {
		String first = contentType.split(",")[0]; //$NON-NLS-1$
		return first.split(";")[0].trim().toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
	}

	private static String getWriterLang(String mediaType) {
		switch (mediaType) {
		case "application/x-turtle": //$NON-NLS-1$
		case "text/turtle": //$NON-NLS-1$
			return "TURTLE"; //$NON-NLS-1$
		case "application/rdf+xml": //$NON-NLS-1$
			return "RDF/XML-ABBREV"; //$NON-NLS-1$
		case "application/n-triples": //$NON-NLS-1$
			return "N-TRIPLES"; //$NON-NLS-1$
		default:
			return null;
		}
	}
}
