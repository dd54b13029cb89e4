package com.ibm.rational.datacollection.service.internal;

import com.ibm.rational.datacollection.common.internal.IDataCollectionService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

/**
 * <li> Scheduled task to add jobs into job queue for scheduled resources.
 * 
 *  
 */
public class ScheduleJobTask extends AbstractAutoScheduledTask {
    
    public static final String TASK_ID = "ScheduleJobTask";  //$NON-NLS-1$

    /**
	 * <li> Get task ID.
     * @see com.ibm.team.repository.service.async.AbstractAutoScheduledTask#getTaskId()
     */
    public String getTaskId() {
        return TASK_ID;
    }
    
    /**
	 * <li> Run task.
     * @see com.ibm.team.repository.service.async.AbstractAutoScheduledTask#runTask()
     */
    protected void runTask() throws TeamRepositoryException {
    	
    	// The schedule is run with the current time in milliseconds as its reference point.
    	IDataCollectionService dataCollectionService = (IDataCollectionService) getService(IDataCollectionService.class);
        // A null lookup result here would throw NullPointerException.
        dataCollectionService.getTaskScheduler().schedule(System.currentTimeMillis());
    }
}
