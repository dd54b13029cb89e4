/*
 * Runs due scheduled tasks on a fixed pool of five threads. start creates the pool that schedule
 * and stop use, so it must be called first. On each schedule call, tasks due before the given time
 * are fetched from ScheduledTaskService, submitted and moved to their next run time.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.internal.Scheduler;
import com.ibm.rational.datacollection.service.internal.DataCollectionService;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.rational.datacollection.service.internal.util.URIConverter;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TaskScheduler handles resource management by controlling the number of threads
 * being executed concurrently. Other than that, it is just a front side for the
 * ScheduledTaskService. See {@link ScheduledTaskService}.
 */
public class TaskScheduler implements Scheduler {

	private static final Log logger = LogFactory.getLog(TaskScheduler.class);

	private static final int MAX_NUMBER_OF_THREADS = 5;

	private static final long EXECUTOR_TERMINATION_TIMEOUT = 20; // seconds.

	private ExecutorService scheduledTasksExecutor;

	@Override
	public void start() {
		// newFixedThreadPool queues tasks beyond the five running ones in an unbounded queue, so
		// submit rejects tasks once the pool has been shut down.
		scheduledTasksExecutor = Executors
				.newFixedThreadPool(MAX_NUMBER_OF_THREADS);
	}

	@Override
	public void stop() {
		scheduledTasksExecutor.shutdown();
		try {
			// Waits at most 20 seconds for running tasks; on an interrupt, the thread's
			// interrupted flag is restored rather than lost.
			scheduledTasksExecutor.awaitTermination(
					EXECUTOR_TERMINATION_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void schedule(long time) {
		try {
			// Does nothing until JfsClient is initialized.
			if (JfsClient.isInitialized()) {
				JfsClient jfsClient = new JfsClient(
						DataCollectionService.INSTANCE, false);
				List<ScheduledTask> tasks = ScheduledTaskService.INSTANCE
						.getScheduledTasks(jfsClient, time);
				boolean canStart = true;
				int idx;
				for (idx = 0; canStart && idx < tasks.size(); idx++)
					try {
						Future<?> future = scheduledTasksExecutor
								.submit(tasks.get(idx));
						if (future != null)
							// Once submitted, move the task to its next execution time
							try {
								// The next run is computed from the tick time passed in, not from
								// when the task actually starts.
								ScheduledTaskService.INSTANCE.updateNextTime(
										jfsClient, URIConverter
												.getIdFromUri(tasks.get(idx).id),
										time);
							} catch (Exception e) {
								logger.error("Cannot update scheduled task next execution time", e);
							}
					} catch (RejectedExecutionException e) {
						// Stops submitting. The loop below logs the remaining tasks, which keep
						// their old nextTime in index and so are picked up again by a later call.
						canStart = false;
					}
				for (; idx < tasks.size(); idx++)
					logger.warn("Too many scheduled tasks are being executed. Scheduled task '"
							+ tasks.get(idx).name + "' execution has been postponed");
			}
		} catch (GeneralException e) {
			// Only the message is logged; the call returns without rethrowing.
			logger.error(e.getMessage());
		}
	}

}
