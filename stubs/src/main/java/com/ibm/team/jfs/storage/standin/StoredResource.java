// Stand-in for the host's storage and query services: one stored resource.
package com.ibm.team.jfs.storage.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.util.Date;

import com.ibm.team.jfs.sdk.storage.IResource;

/**
 * A resource of a storage area: its content bytes as stored and their properties.
 */
public class StoredResource implements IResource {

	final String area;
	final String name;
	byte[] body = new byte[0];
	String contentType;
	String etag;
	long created;
	long modified;

	StoredResource(String area, String name) {
		this.area = area;
		this.name = name;
	}

	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(body);
	}

	@Override
	public Date getModified() {
		return new Timestamp(modified);
	}

	@Override
	public void setContent(InputStream content) {
		try {
			body = content.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void setContentLength(long length) {
		// the length is that of the content read
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public void setCharacterEncoding(String encoding) {
		// the content is stored as bytes
	}

	@Override
	public void setContextUri(String contextUri) {
		// a single public context
	}

	@Override
	public void setRevisionId(String revisionId) {
		// a save always replaces the stored revision
	}
}
