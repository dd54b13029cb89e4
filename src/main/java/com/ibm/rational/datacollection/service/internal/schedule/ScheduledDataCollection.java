/*
 * Runs a data collection for a list of map-group ids through JfsClient when the task fires. It
 * copies the ids and asks a new client to run them. On a job-already-running error it drops the
 * ids whose status in the job-status map, read once before the loop, is not idle. It then waits
 * ten seconds and retries with the rest, stopping once the list is empty. Any other failure,
 * including an interrupt, ends the run and is logged.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.model.JobStatus;
import com.ibm.rational.datacollection.common.serialization.PersistentType;
import com.ibm.rational.datacollection.common.serialization.json.JsonPersistent;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfPersistent;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.DataCollectionService;
import com.ibm.rational.datacollection.service.internal.util.Config;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@PersistentType("http://jazz.net/ns/dcs#ScheduledDataCollection")
public class ScheduledDataCollection extends ScheduledTask{

	/**
	 * Logs under the TaskScheduler class's name, not this class's.
	 */
	private static final Log logger = LogFactory.getLog(TaskScheduler.class);
	
	@RdfPersistent("http://jazz.net/ns/dcs#mapGrpoups")
	@JsonPersistent("mapGroups")
	public List<String> mapGroups;
	
	@Override
	public void run(){
		try {
			// Does nothing when there are no map groups or the client isn't initialized.
			if(mapGroups != null && JfsClient.isInitialized()) {
				Config config = Config.getInstance();
				Map<String, Config.MapGroup> jobStatus = config.getJobStatus();
				List<String> toExecuteMapGroups = new ArrayList<String>();
				// Works on a copy, so dropping running groups never changes the persisted
				// mapGroups.
				toExecuteMapGroups.addAll(mapGroups);
				while(!toExecuteMapGroups.isEmpty()){
					try {
						JfsClient jfsClient = new JfsClient(DataCollectionService.INSTANCE, false);
						jfsClient.executeETLTask(toExecuteMapGroups, true, true);
						break;
					} catch(ServiceException e){
						if("JFSCLIENT_ERROR_JOB_ALREADY_RUNNING".equals(e.getMessageKey())){
							List<String> runningMapGroups = new ArrayList<String>();
							for(String mapgroupId : toExecuteMapGroups){
								Config.MapGroup mapgroup = jobStatus.get(mapgroupId);
								if(mapgroup != null && mapgroup.getStatus() != JobStatus.idle){
									runningMapGroups.add(mapgroupId);
								}
							}
							//Remove the map groups already running
							toExecuteMapGroups.removeAll(runningMapGroups);
							Thread.sleep(10000);
						} else {
							throw e;
						}
					}
				}
			}
		} catch (Exception e) {
			// Restores the interrupt flag that the thrown InterruptedException cleared, before
			// logging.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			logger.error("Failed to execute scheduled Data Collection:"+this.name, e);
		}
	}
	
	@Override
	public ScheduledDataCollection clone(){
		// super.clone shares the list, so it is copied to give the clone its own list; a null list
		// stays null.
		ScheduledDataCollection task = (ScheduledDataCollection)super.clone();
		if(this.mapGroups != null){
			task.mapGroups = new ArrayList<String>(this.mapGroups.size());
			task.mapGroups.addAll(this.mapGroups);
		}
		return task;
	}
}
