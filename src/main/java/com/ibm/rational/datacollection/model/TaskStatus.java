/*
 * Tracks one named task. It keeps a TaskStatusType, start and end times, and counters for
 * retrieved, processed and failed resources and for inserted and updated rows, each held in an
 * AtomicLong so concurrent updates need no extra locking. Child statuses form a tree through
 * getChildrenStatus, and cancel pairs with isCancelled.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract interface TaskStatus extends NamedElement
{

    public abstract boolean isMapGroup();

    public abstract TaskStatusType getStatusType();

    public abstract void setStatusType(TaskStatusType statusType);

    public abstract AtomicLong getStartTime();

    /**
     * The start and end setters take a boxed Long, while the getters return the AtomicLong holder.
     * getDurationTime returns a plain long and has no setter.
     */
    public abstract void setStartTime(Long startTime);

    public abstract long getDurationTime();

    public abstract AtomicLong getEndTime();

    public abstract void setEndTime(Long endTime);

    public abstract AtomicLong getRetreivedResources();

    public abstract AtomicLong getProcessedResources();

    public abstract AtomicLong getFailedResources();

    public abstract AtomicLong getInsertedRows();

    public abstract AtomicLong getUpdatedRows();

    public abstract List<TaskStatus> getChildrenStatus();

    public abstract boolean isCancelled();

    public abstract void cancel();
}
