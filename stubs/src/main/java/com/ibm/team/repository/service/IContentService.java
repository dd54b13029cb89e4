// Stand-in for the host's API: the content service (only its temporary directory is used).
package com.ibm.team.repository.service;

/**
 * Content service.
 */
public interface IContentService {

	/**
	 * @return the directory for temporary files
	 */
	String getTemporaryDirectoryPath();
}
