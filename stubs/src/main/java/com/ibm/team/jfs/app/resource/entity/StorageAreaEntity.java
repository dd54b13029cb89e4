// Stand-in for the host's API: the body of a storage area creation, a Turtle document giving the
// area's label (dcterms:title) and front-side URL (STORAGE_AREA_FRONTSIDE_URL).
package com.ibm.team.jfs.app.resource.entity;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * The description of a storage area to create, as a repeatable HTTP body.
 */
public class StorageAreaEntity extends AbstractHttpEntity {

	/**
	 * Property giving the front-side URL of the area.
	 */
	private static final String STORAGE_AREA_FRONTSIDE_URL = "http://jazz.net/ns/dcs#frontsideUrl"; //$NON-NLS-1$

	private String label;

	private String frontsideUrl;

	/**
	 * @param charset charset of the body (Turtle is UTF-8)
	 */
	public StorageAreaEntity(String charset) {
		setContentType("text/turtle; charset=UTF-8"); //$NON-NLS-1$
	}

	/**
	 * @param label the area's label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param frontsideUrl the area's front-side URL
	 */
	public void setFrontsideUrl(String frontsideUrl) {
		this.frontsideUrl = frontsideUrl;
	}

	private byte[] getBytes() {
		Model model = ModelFactory.createDefaultModel();
		Resource area = model.createResource(""); //$NON-NLS-1$
		if (label != null) {
			area.addProperty(DCTerms.title, label);
		}
		if (frontsideUrl != null) {
			area.addProperty(model.createProperty(STORAGE_AREA_FRONTSIDE_URL), model.createResource(frontsideUrl));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.write(out, "TURTLE"); //$NON-NLS-1$
		return out.toByteArray();
	}

	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		return getBytes().length;
	}

	public InputStream getContent() {
		return new ByteArrayInputStream(getBytes());
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(getBytes());
	}

	public boolean isStreaming() {
		return false;
	}
}
