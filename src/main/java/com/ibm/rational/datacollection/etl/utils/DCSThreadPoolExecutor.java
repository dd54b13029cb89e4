package com.ibm.rational.datacollection.etl.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool of the ETL engine, created through DCSThreadUtil.createThreadPoolExecutor.
 */
public class DCSThreadPoolExecutor extends ThreadPoolExecutor {

	/**
	 * Same arguments as the ThreadPoolExecutor constructor.
	 */
	public DCSThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		// Passes every argument on unchanged, so the pool behaves as a ThreadPoolExecutor built
		// with the same settings.
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}
}
