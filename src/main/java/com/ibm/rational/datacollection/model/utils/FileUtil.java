package com.ibm.rational.datacollection.model.utils;

import java.io.File;

/**
 * File system helpers.
 */
public class FileUtil {

	private FileUtil() {
	}

	/**
	 * Creates the missing parent folders of the file path.
	 */
	public static void createFolderPathForFile(String filePath) {
		// getAbsoluteFile gives a bare name like "out.csv" the working folder as parent. Folders
		// that already exist are left as they are.
		File parent = new File(filePath).getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
	}
}
