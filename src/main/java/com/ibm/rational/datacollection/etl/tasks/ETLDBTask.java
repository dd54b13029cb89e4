/*
 * Runs one DB resource group's map group by splitting it into per-resource ETLSubTasks on the
 * executor created in initialize, while respecting dependencies between resources. call first
 * submits the resources whose dependencies are not pending, then polls their futures every 250 ms;
 * whenever one completes, the held-back resources are checked again against the names still
 * pending and submitted once they are free. A subtask exception or a cancelled status ends polling
 * and cancels the remaining futures. The failed-resource count then decides Success or Failed, the
 * executor is shut down, and the result is written through JDBCUtil and logged.
 */
package com.ibm.rational.datacollection.etl.tasks;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.utils.DCSThreadUtil;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.etl.utils.LoggerUtil;
import com.ibm.rational.datacollection.etl.utils.TaskUtil;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.utils.ModelUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ETL Task for DB resource group. The mapgroup will be divided into several
 * mappings, and every mapping will be handled separately.
 * 
 */
public class ETLDBTask extends ETLBaseTask {

    /**
     * Pending subtask futures keyed by resource name; only the thread running call reads or
     * changes this map.
     */
    private Map<String, Future<Void>> resourceFutureMap = new HashMap<String, Future<Void>>();

    /**
     * @param mg
     * @param brg
     * @param rg
     * @param type
     * @param jdbcStr
     * @param enableSecurity
     * @param indexMap
     * @param status
     */
    public ETLDBTask(MapGroup mg, BaseResourceGroup brg,
        ResourceGroup rg, DBType type, String jdbcStr,
        boolean enableSecurity, ConcurrentMap<String, AtomicInteger> indexMap, TaskStatus status) {
        super(mg, brg, rg, type, jdbcStr, enableSecurity, indexMap, status);
    }

    @Override
    public Void call() throws Exception {
        try {
            // Must come first: it creates the executor, the resource lists and the loggers used
            // below.
            initialize();
            //finish the resources which have no dependency first.
            List<DCSResource> dependedResources = submitResources(this.resources, this.resources, null);
            boolean resourceSuccess = true;
            boolean isDone = true;
            // Polling iterates a copy of the keys because the loop removes entries and
            // submitSources adds new ones, which would break direct iteration over the HashMap's
            // key set.
            Set<String> resourceSet = new HashSet<String>();
            do {
                isDone = true;
                try {
                    Set<String> keys = resourceFutureMap.keySet();
                    TaskUtil.copyStringSet(keys, resourceSet);
                    for (String resource : resourceSet) {
                        Future<Void> resourceFuture = resourceFutureMap.get(resource);
                        if (resourceFuture.isDone()) {
                            // get rethrows a subtask failure as ExecutionException, or
                            // CancellationException for a cancelled future, and the catch below
                            // handles both.
                            resourceFuture.get(); //To catch the exception.
                            resourceFutureMap.remove(resource);
                            // Each finished mapping may free waiting ones, so held-back resources
                            // are resubmitted against the futures still pending; the polling goes
                            // on while any submitted mapping, old or new, is pending.
                            dependedResources = submitResources(dependedResources, this.resources, 
                                resourceFutureMap.keySet());
                            if (!resourceFutureMap.isEmpty()) {
                                isDone = false;
                            }
                        } else {
                            // The first unfinished future ends this pass after a 250 ms pause; the
                            // next pass starts again from a fresh copy of the keys.
                            isDone = false;
                            Thread.sleep(250L);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupt during the sleep, counts as a subtask
                    // failure.
                    resourceSuccess = false;
                    //Leave the later part to handle this.
                    logger.error(ETLMessages.getServerString("ETL_SUBTASK_ERROR_FAILED"), e);
                    break;
                }
            } while (!isDone && !status.isCancelled());
            if (!resourceSuccess || status.isCancelled()) {
                //cancel all the other not completed tasks
                Set<String> keys = resourceFutureMap.keySet();
                for (String resource : keys) {
                    Future<Void> resourceFuture = resourceFutureMap.get(resource);
                    resourceFuture.cancel(true);
                }
                // A cancellation without errors shuts the executor down and returns without
                // setting a final status or writing ETL info, while a failure goes on to the
                // statistics below.
                if (status.isCancelled() && resourceSuccess) { //if it's failed, go straight for statistics
                    DCSThreadUtil.shutdownExecutor(resourceExecutor,
                        ETLConstants.AWAIT_TERMINATION_TIMEOUT, ETLConstants.TOTAL_TERMINATATION_WAIT,
                        "resource", logger);
                    return null;
                }
            }
            // A null counter counts as zero; for example, a count of 2 marks the task Failed and
            // logs 2.
            AtomicLong failedResources = status.getFailedResources();
            boolean isTaskFailed = false;
            long failed = 0;
            if (failedResources != null) {
                failed = failedResources.get();
            }
            if (failed > 0) {
                isTaskFailed = true;
                status.setStatusType(TaskStatusType.Failed);
                logger.error(ETLMessages.getServerString("ETL_ERROR_FAILED_RESOURCES", Long.valueOf(failed)));
            } else if (!resourceSuccess) {
                isTaskFailed = true;
                status.setStatusType(TaskStatusType.Failed);
            } else {
                status.setStatusType(TaskStatusType.Success);
            }
            
            DCSThreadUtil.shutdownExecutor(resourceExecutor,
                ETLConstants.AWAIT_TERMINATION_TIMEOUT, ETLConstants.TOTAL_TERMINATATION_WAIT,
                "resource", logger);
            // The end time is taken after the executor shutdown, so it includes the time spent
            // waiting for termination.
            status.setEndTime(System.currentTimeMillis());
            JDBCUtil.updateETLInfo(type, jdbcStr, mg, status, rg, false, "_0000000000000000000000");
            if (isTaskFailed) {
                logger.error(ETLMessages.getServerString("ETL_ERROR_TASK_STATUS", rg
                    .getName(), status));
            } else {
                logger.info(ETLMessages.getServerString("ETL_INFO_TASK_STATUS", rg.getName(), status));
            }
            logger.info(ETLMessages.getServerString("ETL_INFO_TASK_END", rg.getName()));
            return null;
        } catch (Exception e) {
            // initialize may have thrown before the executor existed, so it is shut down only if
            // it was created.
            if (resourceExecutor != null) {
                DCSThreadUtil.shutdownExecutor(resourceExecutor,
                    ETLConstants.AWAIT_TERMINATION_TIMEOUT, ETLConstants.TOTAL_TERMINATATION_WAIT,
                    "resource", logger);
            }
            status.setEndTime(System.currentTimeMillis());
            status.setStatusType(TaskStatusType.Failed);
            logger.error(null, e);
            // Rethrown after the status is marked Failed, so whoever holds this task's future also
            // sees the error.
            throw e;
        } finally {
            // Runs on every exit, including the early return after cancellation.
            LoggerUtil.flushAndRemoveETLLoggers();
            logger.debug(new StringBuilder("ETL task ").append(this.rg.getName())
                .append(" flushes the logger buffer and remove its etl and etl data loggers.").toString());
        }
    }
    
    /**
     * Submit the list of resources to the corresponding executor for ETL
     * execution.
     * @param realResources
     * @param wholeresources
     * @param keys
     * @return the depended resources that were not submitted
     */
    private List<DCSResource> submitResources(List<DCSResource> realResources, 
        List<DCSResource> wholeresources, Set<String> keys) {
        List<DCSResource> result = null;
        // A null or empty list returns null, which a later call receives as realResources and
        // again returns null.
        if (realResources == null || realResources.size() == 0) {
            return result;
        }
        result = ModelUtil.getDependedResourcesList(realResources,
                wholeresources, keys);
        for (DCSResource resource : realResources) {
            // Resources outside this map group are skipped; ones still waiting on a dependency
            // stay in result for a later call.
            if (!containedResources.contains(resource)
                    || result.contains(resource)) {
                continue;
            }
            if (resource.getStatement() == null
                    || resource.getStatement().length() == 0) {
                //that means the mapping is null and we can't be sure the real columns.
                //So we can't set it as finished either.
                continue;
            }
            // Submission stops once the task is cancelled, and the held-back list is returned as
            // it stands.
            if (status.isCancelled()) {
                break; // return the current version of the result.
            }
            // Each subtask gets the DB2DB consumer thread count and a storage capacity ten times
            // the default.
            ETLSubTask resourceTask = new ETLSubTask(mg, brg, rg,
                    type, jdbcStr, enableSecurity, indexMap,
                    status, resource, null,
                    logger, logger_data, null, null,
                    null, null,
                    ETLConstants.DEFAULT_ETL_DB2DB_CONSUMER_THREADS_SIZE,
                    ETLConstants.DEFAULT_ETL_STORAGE_SIZE * 10, isBatch, true, startTime);
            Future<Void> resourceFuture = this.resourceExecutor.submit(resourceTask);
            // Keyed by name; these keys are the pending set that later dependency checks receive.
            resourceFutureMap.put(resource.getName(), resourceFuture);
        }
        return result;
    }
}
