/*
 * Shared state and setup for ETL tasks run as Callables: the constructor only stores its inputs,
 * and a subclass's call must run initialize before anything else. initialize marks the status
 * Running with a start time, renames the current thread, obtains the loggers, and for non-SQL map
 * groups builds the resource executor and loads both resource lists. Cancellation goes through the
 * shared TaskStatus, so any holder of that status can stop the task and isCancelled sees it.
 */
package com.ibm.rational.datacollection.etl.tasks;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.utils.DCSThreadUtil;
import com.ibm.rational.datacollection.etl.utils.ETLExecutionUtil;
import com.ibm.rational.datacollection.etl.utils.LoggerUtil;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.utils.DateUtil;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * ETL Task base class
 * 
 */
public abstract class ETLBaseTask implements Callable<Void> {
    // enable security support or not
    protected boolean enableSecurity = false;
    // DB type
    protected DBType type = null;
    // JDBC string for DB connection
    protected String jdbcStr = null;
    // TaskStatus
    protected TaskStatus status = null;

    // Map group object
    protected MapGroup mg = null;
    // BaseResourceGroup for real mapper runs
    protected BaseResourceGroup brg = null;
    // resource group object
    protected ResourceGroup rg = null;
    // index map, for recording the thread ID
    protected ConcurrentMap<String, AtomicInteger> indexMap = null;

    // ETL logger
    protected Logger logger = null;
    // ETL data logger
    protected Logger logger_data = null;

    /**
     * Set in initialize: true only when the resource group type is DB, and it chooses the executor
     * size.
     */
    protected boolean isBatch = false;

    // executor for running all the resources(mappings) of the mapgroup
    protected ThreadPoolExecutor resourceExecutor = null;
    /**
     * Built in initialize as etl_<map group>_<resource group> and passed to the executor factory.
     */
    protected String threadName = null;

    // resources of the real mapper/mapgroup
    protected List<DCSResource> resources = null;
    // resources of the mapgroup
    protected List<DCSResource> containedResources = null;
    
    /**
     * Same instant as the status start time, formatted to milliseconds.
     */
    protected String startTime = null;

    /**
     * No validation here; initialize checks the arguments.
     */
    protected ETLBaseTask(MapGroup mg, BaseResourceGroup brg,
        ResourceGroup rg, DBType type, String jdbcStr,
        boolean enableSecurity, ConcurrentMap<String, AtomicInteger> indexMap, TaskStatus status) {
        this.mg = mg;
        this.brg = brg;
        this.rg = rg;
        this.type = type;
        this.jdbcStr = jdbcStr;
        this.enableSecurity = enableSecurity;
        this.indexMap = indexMap;
        this.status = status;
    }

    protected void initialize() throws ETLException {
        // mg and status are needed on every path; brg and rg are needed only for non-SQL map
        // groups.
        if (mg == null || status == null) {
            throw new ETLException("ETL_ERROR_ILLEGAL_PARAMETERS");
        }
        long start = System.currentTimeMillis();
        status.setStartTime(start);
        // Formatting the same millisecond value keeps the text and the status start time
        // identical.
        startTime = DateUtil.getDateFromMillis("yyyy-MM-dd HH:mm:ss.SSS", start);
        status.setStatusType(TaskStatusType.Running);
        boolean isSQLMG = false;
        String currentthreadName = null;
        // The SQL map-group path skips the resource setup, leaving resourceExecutor, resources and
        // containedResources null.
        if (mg instanceof SQLMapGroup) {
            isSQLMG = true;
        }
        if (isSQLMG) {
            currentthreadName = DCSThreadUtil.getETLThreadName(mg.getName());
        } else {
            if (brg == null || rg == null) {
                throw new ETLException("ETL_ERROR_ILLEGAL_PARAMETERS");
            }
            currentthreadName = DCSThreadUtil.getETLThreadName(mg.getName(), rg.getName());
        }
        // The thread is renamed only when the utility returns a non-empty name; otherwise it keeps
        // its current name.
        if (currentthreadName != null && currentthreadName.length() > 0) {
            Thread.currentThread().setName(currentthreadName);
        }
        logger = LoggerUtil.getETLLogger(ETLBaseTask.class.getName());
        logger_data = LoggerUtil.getETLDataLogger("dccetldata");
        LoggerUtil.logHeadForETLData(logger_data);
        if (isSQLMG) {
            logger.info(ETLMessages.getServerString("ETL_INFO_TASK_BEGIN", mg.getName()));
        } else { //the following code will only be executed when it is league.
            logger.info(ETLMessages.getServerString("ETL_INFO_TASK_BEGIN", rg.getName()));
            StringBuilder threadNameBuilder = new StringBuilder();
            threadNameBuilder.append("etl").append("_").append(mg.getName()).append("_").append(rg.getName());
            threadName = threadNameBuilder.toString();
            // For example, a DB group gets a pool of DEFAULT_ETL_THREADS_SIZE threads, while any
            // other type gets one thread so resources run in submission order.
            isBatch = RGType.DB == rg.getType();
            if (isBatch) {
                resourceExecutor = DCSThreadUtil.createThreadPoolExecutor("resource", 
                    ETLConstants.DEFAULT_ETL_THREADS_SIZE, threadName);
            } else {
                //If there's no other league extending the db league, we should control the 
                //resource thread size to one to guarantee the execution order. 
                resourceExecutor = DCSThreadUtil.createThreadPoolExecutor("resource", 1, threadName);
            }
            resources = brg.getResources();
            containedResources = mg.getContainedResources();
        }
        // Runs whenever rg is present, including SQL map groups that were given one.
        if (rg != null) {
            ETLExecutionUtil.initializeRGParams(rg, logger);
        }
    }

    /**
     * A task without a status is never reported as cancelled.
     */
    public final boolean isCancelled() {
        if (status != null && status.isCancelled()) {
            return true;
        }
        return false;
    }
    
    /**
     * The status is marked cancelled before the future is touched, so polling loops see it;
     * cancel(true) may interrupt the running thread, and a null future only updates the status.
     */
    public <T> void cancel(Future<T> future) {
        if (status != null) {
            status.cancel();
        }
        if (future != null) {
            future.cancel(true);
        }
    }
}
