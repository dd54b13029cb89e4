// Stand-in for the host's API: an HTTP body holding an RDF model written as RDF/JSON by Jena.
package com.ibm.team.jfs.app.resource.entity;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

/**
 * An RDF model as RDF/JSON: subjects (URIs, <code>_:id</code> for blank nodes) to predicates to
 * arrays of <code>{"type","value"[,"datatype"][,"lang"]}</code>.
 */
public class RdfJsonEntity extends ByteArrayEntity {

	/**
	 * @param model the model
	 * @param baseUri base URI (unused: URIs are written as they are)
	 * @param contentType media type of the body
	 * @param charset charset of the body (unused: Jena writes UTF-8)
	 * @throws IOException on failure
	 */
	public RdfJsonEntity(Model model, String baseUri, String contentType, String charset) throws IOException {
		super(write(model), ContentType.create(contentType, StandardCharsets.UTF_8));
	}

	private static byte[] write(Model model) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RDFDataMgr.write(out, model, Lang.RDFJSON);
		return out.toByteArray();
	}
}
