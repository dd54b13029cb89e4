// Stand-in for the host's storage/query SDK API: only the members the service calls.
package com.ibm.team.jfs.sdk.storage;

import java.io.InputStream;
import java.util.Date;

/**
 * A stored resource: content and its properties.
 */
public interface IResource {

	/**
	 * @return the content, as stored
	 */
	InputStream getContent();

	/**
	 * @return the time of the last save (a {@link java.sql.Timestamp})
	 */
	Date getModified();

	/**
	 * Sets the content to save.
	 */
	void setContent(InputStream content);

	/**
	 * Sets the length of the content.
	 */
	void setContentLength(long length);

	/**
	 * Sets the content type.
	 */
	void setContentType(String contentType);

	/**
	 * Sets the character encoding of the content.
	 */
	void setCharacterEncoding(String encoding);

	/**
	 * Sets the owning context.
	 */
	void setContextUri(String contextUri);

	/**
	 * Sets the revision the save replaces.
	 */
	void setRevisionId(String revisionId);
}
