/*
 * Builds threads for pools and names each one as "dcc_", an optional parent name, the given name
 * and a per-factory counter. The constructor fixes the thread group and the name prefix once, so
 * newThread only appends the next counter value and resets the thread's settings.
 */
package com.ibm.rational.datacollection.etl.utils;

import com.ibm.rational.datacollection.etl.nls.ETLMessages;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Use this class to create thread with specified name rules
 * 
 */
public class DCSThreadFactory implements ThreadFactory {

    final AtomicInteger threadId = new AtomicInteger(0);

    final ThreadGroup tgroup;

    final String tprefix;

    public DCSThreadFactory(String name, String parentName) {

        if (name == null) {
            throw new IllegalArgumentException(
                    ETLMessages.getServerString("METHODS_ILLEGAL_PARAMETERS",
                            new Object[] { "name", "DCSThreadFactory" }));
        }
        SecurityManager securityManager = System.getSecurityManager();
        tgroup = (securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread()
                .getThreadGroup();

        StringBuilder tprefixBuilder = new StringBuilder();
        tprefixBuilder.append("dcc").append("_");

        // Empty or null parts are skipped. Example: parentName "etl" and name "worker" give the
        // prefix "dcc_etl_worker_" and the threads "dcc_etl_worker_0", "dcc_etl_worker_1", and so
        // on; an empty name with a null parent gives "dcc_".
        if (parentName != null && parentName.length() > 0) {
            tprefixBuilder.append(parentName).append("_");
        }
        if (name.length() > 0) {
            tprefixBuilder.append(name).append("_");
        }
        tprefix = tprefixBuilder.toString();
    }

    @Override
    public Thread newThread(Runnable runnable) {
        String name = tprefix + threadId.getAndIncrement();
        Thread thread = new Thread(tgroup, runnable, name);
        // A new Thread takes its daemon status and priority from the thread that creates it, so
        // both are reset here to keep every pool thread non-daemon at normal priority.
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        return thread;
    }
}
