/*
 * A callback pair for task progress. taskStart takes no arguments, and taskFinish receives the
 * TaskStatus.
 */
package com.ibm.rational.datacollection.model;

public interface ITaskStatusListener
{
    public void taskStart();

    public void taskFinish(TaskStatus status);
}
