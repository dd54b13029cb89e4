/*
 * Creates fixed-size thread pools whose threads are named by DCSThreadFactory, stops a pool within
 * a bounded wait, checks a finished task for failure and builds the "dcc_etl_..." thread names
 * that LoggerUtil.getCurrentETLThreadName treats as ETL threads. The two shutdownExecutor
 * overloads run the same wait loop. They differ only in reporting: one prints to standard output,
 * the other writes through an optional log4j logger.
 */
package com.ibm.rational.datacollection.etl.utils;

import com.ibm.rational.datacollection.etl.nls.ETLMessages;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The utils to do some operations for thread..
 * 
 * 
 */
public class DCSThreadUtil {

    public static ThreadPoolExecutor createThreadPoolExecutor(String name, int size, String parentName) {

        // Core and maximum sizes are equal and the queue is unbounded, so the pool never holds
        // more than size threads, and extra tasks wait in the queue instead of being rejected.
        ThreadPoolExecutor executor = new DCSThreadPoolExecutor(size, size,
                4L,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(),
                new DCSThreadFactory(name, parentName));

        // Lets even core threads end after 4 idle minutes, so an unused pool keeps no threads
        // alive; a later task starts a thread again.
        executor.allowCoreThreadTimeOut(true);

        return executor;
    }

    /**
     * the function is for destroy one executor.
     * once the executor is terminate, it can't be used again.(call method of the executor will throw can't reject exception).
     * 
     * @param executor
     * @param awaitTerminationIntervalSeconds
     *            the interval to await for executor is terminate.
     * @param totalWaitMaxSeconds
     * @param executorName
     *
     * @return true if can shutdown successfully
     * @throws InterruptedException
     */
    public static boolean shutdownExecutor(ThreadPoolExecutor executor,
            long awaitTerminationIntervalSeconds,
            long totalWaitMaxSeconds,
            String executorName) 
        throws InterruptedException {

        if (executor == null) {
            throw new IllegalArgumentException(ETLMessages.getServerString(
                    "METHODS_ILLEGAL_PARAMETERS", new Object[] { "executor",
                            "shutdownExecutor" }));
        }

        if (executor.isTerminated()) {
            return true;
        }
        long waited = 0;

        // shutdown rejects new tasks but lets running and queued tasks finish; the loop below
        // waits for them.
        executor.shutdown();

        while (!executor.isTerminated()) {
            // The limit is checked before each wait, and waited adds up the requested intervals,
            // not the real elapsed time. Example: interval 5 and max 12 allow waits while waited
            // is 0, 5 and 10; once it reaches 15 the method returns false. The executor then stays
            // shut down, possibly with tasks still running.
            if (waited >= totalWaitMaxSeconds) {
                System.out.println("Failed to shutdown executor [" + executorName + "] after waiting for " + waited + " seconds");
                return false;
            }
            
            waited += awaitTerminationIntervalSeconds;
            
            executor.awaitTermination(awaitTerminationIntervalSeconds,
                    TimeUnit.SECONDS);
        }

        System.out.println("Executor [" + executorName +"]" + " is shutdown successfully");
        return true;
    }
    
    /**
     * 
     * @param executor
     * @param awaitTerminationIntervalSeconds
     * @param totalWaitMaxSeconds
     * @param executorName
     * @param logger
     *
     * @return true if can shutdown successfully
     * @throws InterruptedException
     */
    public static boolean shutdownExecutor(ThreadPoolExecutor executor, long awaitTerminationIntervalSeconds, long totalWaitMaxSeconds, String executorName, Logger logger) throws InterruptedException {
        if (executor == null) {
            throw new IllegalArgumentException(ETLMessages.getServerString(
                    "METHODS_ILLEGAL_PARAMETERS",
                    new Object[] { "executor", "shutdownExecutor" }));
        }

        if (executor.isTerminated()) {
            return true;
        }
        long waited = 0;

        executor.shutdown();

        while (!executor.isTerminated()) {
            // Same bounded wait as the overload above; a null logger only suppresses the messages.
            if (waited >= totalWaitMaxSeconds) {
                if (logger != null) {
                    logger.error(ETLMessages.getServerString("DCSThreadPoolExecutor_ERROR_CAN_NOT_SHUTDOWN", executorName, waited));
                }
                return false;
            }
            
            waited += awaitTerminationIntervalSeconds;
            
            executor.awaitTermination(awaitTerminationIntervalSeconds, TimeUnit.SECONDS);
        }

        if (logger != null) {
            logger.info(ETLMessages.getServerString("DCSThreadPoolExecutor_INFO_SHUTDOWN", executorName));
        }
        return true;
    }

    /**
     * try to get the result of the future, if it throws exception, the exception will throws out.
     * 
     * @param future
     * @return true, unless an exception is thrown
     * @throws InterruptedException
     * @throws ExecutionException
     * 
     */
    public static boolean checkAlive(Future<Void> future)
            throws InterruptedException, ExecutionException {
        if (future == null) {
            return true;
        }
        // Only a finished future is read, so this never blocks. get rethrows the task's failure as
        // ExecutionException, or throws CancellationException if the task was cancelled; a running
        // or null future counts as alive.
        if (future.isDone()) {
            future.get();
        }
        return true;
    }

    public static String getETLThreadName(String mgName, String rgName) {
        if (mgName == null) {
            throw new IllegalArgumentException(ETLMessages.getServerString(
                    "METHODS_ILLEGAL_PARAMETERS", new Object[] { "mgName",
                            "getETLThreadName" }));
        }
        if (rgName == null) {
            throw new IllegalArgumentException(ETLMessages.getServerString(
                    "METHODS_ILLEGAL_PARAMETERS", new Object[] { "rgName",
                            "getETLThreadName" }));
        }

        // Example: mgName "mg1" and rgName "rg1" give "dcc_etl_mg1_rg1". The "dcc_etl" prefix is
        // what marks the thread as an ETL thread for LoggerUtil.
        StringBuilder threadNameBuilder = new StringBuilder();
        threadNameBuilder.append("dcc").append("_");
        threadNameBuilder.append("etl").append("_");
        threadNameBuilder.append(mgName).append("_");
        threadNameBuilder.append(rgName);
        return threadNameBuilder.toString();
    }

    public static String getETLThreadName(String mgName) {
        if (mgName == null) {
            throw new IllegalArgumentException(ETLMessages.getServerString(
                    "METHODS_ILLEGAL_PARAMETERS", new Object[] { "mgName",
                            "getETLThreadName" }));
        }

        StringBuilder threadNameBuilder = new StringBuilder();
        threadNameBuilder.append("dcc").append("_");
        threadNameBuilder.append("etl").append("_");
        // Example: "mg1" gives "dcc_etl_mg1".
        threadNameBuilder.append(mgName);
        return threadNameBuilder.toString();
    }

}
