package com.ibm.rational.datacollection.etl.tasks;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.ETLStatusStorage;
import com.ibm.rational.datacollection.etl.utils.DCSThreadUtil;
import com.ibm.rational.datacollection.etl.utils.ETLExecutionUtil;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.ModelUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

/**
 * Runs a batch of map groups: each gets a status in ETLStatusStorage named by its id, with a
 * child status per available resource group, whose ETLTask (ETLDBTask for a DB resource group)
 * runs in parallel with the others; a SQL map group runs one ETLSQLTask, with a child status
 * named as the map group. A map group starts once the map groups it depends on in the batch have
 * ended. A stopped (cancelled) map group ends when its tasks have stopped, and every ended map
 * group is reported by ETLStatusStorage.taskFinish.
 */
public class ScheduleTask implements Callable<Void> {

	private static final Logger logger = Logger.getLogger(ScheduleTask.class);

	private final List<String> mapGroupIds;
	private final DBType type;
	private final String jdbcStr;
	private final boolean enableSecurity;

	/**
	 * @param mapGroupIds the ids of the map groups to run
	 * @param type the warehouse database type
	 * @param jdbcStr the warehouse location (JDBC URL without the jdbc:vendor: prefix)
	 * @param enableSecurity passed on to the connections
	 */
	public ScheduleTask(List<String> mapGroupIds, DBType type, String jdbcStr, boolean enableSecurity) {
		this.mapGroupIds = mapGroupIds;
		this.type = type;
		this.jdbcStr = jdbcStr;
		this.enableSecurity = enableSecurity;
	}

	@Override
	public Void call() throws Exception {
		logger.info(ETLMessages.getServerString("SCHEDULE_INFO_MAPGROUP_BEGIN", mapGroupIds)); //$NON-NLS-1$
		// Must come before any task starts, because getdcslastmodifiedtime reads this warehouse.
		// It is static, so a concurrent schedule replaces it.
		ETLExecutionUtil.setDataWarehouse(type, jdbcStr);
		// Insertion order decides the order in which ready map groups are submitted.
		Map<String, MapGroup> waiting = new LinkedHashMap<String, MapGroup>();
		Map<String, TaskStatus> statuses = new HashMap<String, TaskStatus>();
		Map<String, List<Future<Void>>> running = new LinkedHashMap<String, List<Future<Void>>>();
		Map<Future<Void>, ETLBaseTask> tasks = new HashMap<Future<Void>, ETLBaseTask>();
		ThreadPoolExecutor executor = null;
		try {
			for (String id : mapGroupIds) {
				MapGroup mg = MapGroupStorage.getMapGroup(id);
				// An unknown id gets no status and is not reported as finished.
				if (mg == null) {
					logger.error(ETLMessages.getServerString("SCHEDULE_ERROR_CAN_NOT_FIND_MAPGROUP", id)); //$NON-NLS-1$
					continue;
				}
				waiting.put(id, mg);
				// A repeated id runs once; the status created last is the one used.
				statuses.put(id, ETLStatusStorage.addTaskStatus(ModelUtil.createTaskStatus(id, true)));
			}
			executor = DCSThreadUtil.createThreadPoolExecutor("mapgroup", ETLConstants.DEFAULT_ETL_THREADS_SIZE, null); //$NON-NLS-1$
			while (!waiting.isEmpty() || !running.isEmpty()) {
				List<String> ready = new ArrayList<String>();
				for (MapGroup mg : waiting.values()) {
					// Lookups use the map group's name, while the maps are keyed by id, so the two
					// must be equal. A cancelled map group is released at once so that it can end.
					if (statuses.get(mg.getName()).isCancelled() || !dependsOn(mg, waiting, running)) {
						ready.add(mg.getName());
					}
				}
				// Map groups depending on each other in a cycle start together.
				if (ready.isEmpty() && running.isEmpty()) {
					// Without this, a cycle would keep every member waiting and the loop would
					// never end.
					ready.addAll(waiting.keySet());
				}
				// Ready map groups are picked before any is removed. A map group depending on one
				// picked in this pass therefore waits for the next pass.
				for (String id : ready) {
					MapGroup mg = waiting.remove(id);
					running.put(id, submit(mg, statuses.get(id), executor, tasks));
				}
				// Iterates a copy because finished map groups are removed from running during the
				// loop.
				for (String id : new ArrayList<String>(running.keySet())) {
					if (isDone(running.get(id), tasks)) {
						running.remove(id);
						finish(statuses.get(id));
					}
				}
				// Polling interval: a map group's end is noticed up to 250 ms after its last task
				// ends.
				Thread.sleep(250L);
			}
			return null;
		} catch (Exception e) {
			logger.error(ETLMessages.getServerString("SCHEDULE_ERROR_FAILED_WITH_EXCEPTION", mapGroupIds), e); //$NON-NLS-1$
			// Only tasks of unfinished map groups are still in tasks, because isDone removes the
			// others.
			for (Map.Entry<Future<Void>, ETLBaseTask> entry : tasks.entrySet()) {
				entry.getValue().cancel(entry.getKey());
			}
			// Reports the failure and rethrows; the executor is still shut down in finally.
			ETLStatusStorage.taskFailed();
			throw e;
		} finally {
			if (executor != null) {
				DCSThreadUtil.shutdownExecutor(executor, ETLConstants.AWAIT_TERMINATION_TIMEOUT,
						ETLConstants.TOTAL_TERMINATATION_WAIT, "mapgroup", logger); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Starts the tasks of a map group; a cancelled one starts none.
	 */
	private List<Future<Void>> submit(MapGroup mg, TaskStatus status, ThreadPoolExecutor executor,
			Map<Future<Void>, ETLBaseTask> tasks) {
		List<Future<Void>> futures = new ArrayList<Future<Void>>();
		status.setStartTime(System.currentTimeMillis());
		status.setStatusType(TaskStatusType.Running);
		// A cancelled map group gets no tasks. With no futures, isDone is true at once and it
		// finishes in the same pass.
		if (status.isCancelled()) {
			return futures;
		}
		if (mg instanceof SQLMapGroup) {
			// The single child status of a SQL map group is named after the map group, not after a
			// resource group.
			TaskStatus child = ModelUtil.createTaskStatus(mg.getName(), false);
			status.getChildrenStatus().add(child);
			ETLBaseTask task = new ETLSQLTask((SQLMapGroup) mg, type, jdbcStr, enableSecurity,
					MapGroupStorage.getIndexMap(), child);
			Future<Void> future = executor.submit(task);
			tasks.put(future, task);
			futures.add(future);
			logger.info(ETLMessages.getServerString("SCHEDULE_INFO_MAPGROUP_SQLETL_SUBMITTED", mg.getName())); //$NON-NLS-1$
			return futures;
		}
		for (BaseResourceGroup brg : mg.getBaseResourceGroups()) {
			for (ResourceGroup rg : brg.getResourceGroups()) {
				// An unavailable resource group gets neither a child status nor a task.
				if (!rg.isAvailable()) {
					continue;
				}
				TaskStatus child = ModelUtil.createTaskStatus(rg.getName(), false);
				status.getChildrenStatus().add(child);
				ETLBaseTask task = rg.getType() == RGType.DB
						? new ETLDBTask(mg, brg, rg, type, jdbcStr, enableSecurity, MapGroupStorage.getIndexMap(), child)
						: new ETLTask(mg, brg, rg, type, jdbcStr, enableSecurity, MapGroupStorage.getIndexMap(), child);
				Future<Void> future = executor.submit(task);
				tasks.put(future, task);
				futures.add(future);
				logger.info(ETLMessages.getServerString("SCHEDULE_INFO_MAPGROUP_ETL_SUBMITTED", mg.getName(), rg.getName())); //$NON-NLS-1$
			}
		}
		// With no available resource group nothing runs. Failed is kept by finish, since it only
		// turns Running into Success.
		if (futures.isEmpty()) {
			logger.error(ETLMessages.getServerString("SCHEDULE_ERROR_EMPTY_MAPGROUP", mg.getName())); //$NON-NLS-1$
			status.setStatusType(TaskStatusType.Failed);
		}
		return futures;
	}

	/**
	 * @return true when the map group depends on one still waiting or running in this batch
	 */
	private boolean dependsOn(MapGroup mg, Map<String, MapGroup> waiting, Map<String, List<Future<Void>>> running) {
		for (MapGroup depended : mg.getDependedMapGroups()) {
			// A dependency on itself, or on a map group outside this batch or already ended, does
			// not hold the map group back.
			if (depended != mg && (waiting.containsKey(depended.getName()) || running.containsKey(depended.getName()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when all the tasks have ended; a task that failed fails its status
	 */
	private boolean isDone(List<Future<Void>> futures, Map<Future<Void>, ETLBaseTask> tasks) {
		for (Future<Void> future : futures) {
			if (!future.isDone()) {
				return false;
			}
		}
		// Runs only once every future is done, so a map group's results are checked together.
		for (Future<Void> future : futures) {
			// Removed here so that the cancel-on-failure in call skips tasks that have already
			// ended.
			ETLBaseTask task = tasks.remove(future);
			try {
				DCSThreadUtil.checkAlive(future);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the next Thread.sleep in call then throws, which
				// fails the whole schedule.
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				logger.error(null, e.getCause());
				// A failed task marks its own child status; a cancelled one keeps its cancelled
				// state.
				if (task != null && task.status != null && !task.status.isCancelled()) {
					task.status.setStatusType(TaskStatusType.Failed);
				}
			}
		}
		return true;
	}

	/**
	 * Ends a map group: Success unless a resource group failed or it was stopped.
	 */
	private void finish(TaskStatus status) {
		status.setEndTime(System.currentTimeMillis());
		// Only Running turns into Success; Failed and any other type set earlier are kept.
		if (status.getStatusType() == TaskStatusType.Running) {
			status.setStatusType(TaskStatusType.Success);
		}
		TaskStatusType result = status.getStatusType();
		if (result == TaskStatusType.Success) {
			logger.info(ETLMessages.getServerString("SCHEDULE_INFO_MAPGROUP_END_SUCCESS", status.getName())); //$NON-NLS-1$
		} else if (result == TaskStatusType.Failed) {
			logger.error(ETLMessages.getServerString("SCHEDULE_ERROR_MAPGROUP_END_FAILED", status.getName())); //$NON-NLS-1$
		} else {
			logger.info(ETLMessages.getServerString("SCHEDULE_INFO_MAPGROUP_END_STATUS", status.getName(), result)); //$NON-NLS-1$
		}
		logger.info(status);
		ETLStatusStorage.taskFinish(status.getName());
	}
}
