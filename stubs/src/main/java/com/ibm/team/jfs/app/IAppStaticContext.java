// Stand-in for the host's API: the folders of an application.
package com.ibm.team.jfs.app;

import java.io.File;

/**
 * The folders of an application.
 */
public interface IAppStaticContext {

	/**
	 * @return the configuration folder, or null
	 */
	File getAppContextConfigDir();

	/**
	 * @return the application folders
	 */
	File[] getAppDirs();
}
