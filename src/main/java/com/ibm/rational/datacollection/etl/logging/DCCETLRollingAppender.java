package com.ibm.rational.datacollection.etl.logging;

import java.io.IOException;

import org.apache.log4j.RollingFileAppender;

/**
 * Rolling appender that assigns ETL thread name to log file handler
 * 
 */
public class DCCETLRollingAppender extends RollingFileAppender {

	public static final String THREAD_ETL_PREFIX = "dcc_etl"; //$NON-NLS-1$
	private String origFileName = null;
	private boolean isThreadNameSetted = false;

	public DCCETLRollingAppender() {
		super();

	}

	/**
	 * Override setFile() to save orig file name,
	 * 
	 */
	@Override
	public void setFile(String fileName) {
		super.setFile(fileName);
		if (origFileName == null) {
			// Only the first configured name is kept, trimmed, because later calls receive the
			// already formatted per-thread name.
			origFileName = fileName.trim();
		}
	}

	public String getOrigFile() {
		return origFileName;
	}

	@Override
	public int hashCode() {
		return fileName.hashCode();
	}

	/**
	 * Override setFile() to assign current ETL thread name to log file name.
	 * The thread name is only resolved on the first call; later calls use the
	 * given file name as is.
	 * 
	 */
	@Override
	synchronized public void setFile(String fileName, boolean append,
			boolean bufferedIO, int bufferSize) throws IOException {
		// do it once, only for the first time of logging
		String file = null;

		// Only the first open resolves the thread name. Later calls, such as reopening after a
		// roll-over, get the already formatted name and must not format it again.
		if (isThreadNameSetted) {
			file = fileName;
		} else {
			String threadName = getCurrentETLThreadName();
			if (threadName == null)
				threadName = THREAD_ETL_PREFIX;
			// The original name is used as a format pattern with the thread name as its only
			// argument, so a name like "etl_%s.log" becomes one file per ETL thread. A name
			// without a placeholder is used unchanged.
			file = String.format(origFileName, threadName);
			isThreadNameSetted = true;
		}

		super.setFile(file, append, bufferedIO, bufferSize);
	}

	/**
	 * Flushes the underlying writer, if one is open.
	 */
	synchronized public void flush() {
		// The writer is null until a file has been opened.
		if (qw != null) {
			qw.flush();
		}
	}

	private String getCurrentETLThreadName() {
		String result = null;
		String threadName = Thread.currentThread().getName();
		// Threads without the ETL prefix give null, so their output goes to the file named with
		// the prefix itself.
		if (threadName != null && threadName.startsWith(THREAD_ETL_PREFIX)) {
			result = threadName;
		}

		return result;
	}
}
