/*
 * Runs a whole ETL task for one resource group: it opens a fixed set of connections and fetcher
 * and consumer pools, then processes the group's resources one at a time in execution order, each
 * through an ETLSubTask that reuses those shared pools, connections and storage. For each
 * successful resource that fetched rows it stores a new modified-since value; a failed resource is
 * counted and the loop goes on. At the end it sets the task status, shuts down executors, closes
 * connections and writes the ETL info record. Any exception marks the task Failed, releases what
 * was opened and is rethrown.
 */
package com.ibm.rational.datacollection.etl.tasks;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.utils.DCSThreadUtil;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.etl.utils.LoggerUtil;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.utils.DateUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ETLTask extends ETLBaseTask {
	
	public ETLTask(MapGroup mg, 
				   BaseResourceGroup brg, 
				   ResourceGroup rg, 
				   DBType type,
				   String jdbcStr, 
				   boolean enableSecurity, 
				   ConcurrentMap<String,AtomicInteger> indexMap, 
				   TaskStatus status) {
		
		super(mg, brg, rg, type, jdbcStr, enableSecurity, indexMap, status);
	}

	@Override
	public Void call() throws Exception {

		List<Connection> conList = null;
		ThreadPoolExecutor fetcherExecutor = null;
		ThreadPoolExecutor consumerExecutor = null;
		
		try {
			
			initialize();
			
			// The consumer pool size equals the consumerSize passed to each sub-task, and one
			// connection is opened per consumer, so consumer i of a sub-task uses conList element
			// i.
			fetcherExecutor = DCSThreadUtil.createThreadPoolExecutor("fetcher", 1, threadName);
			
			consumerExecutor = DCSThreadUtil.createThreadPoolExecutor("consumer", ETLConstants.DEFAULT_ETL_CONSUMER_THREADS_SIZE,
																		threadName);
			conList = new ArrayList<Connection>();
			
			// This first connection is also used here to read and update each resource's
			// modified-since row, alongside its use by consumer 0.
			Connection con = ConnectionPool.createConnection(type,
												  jdbcStr,
												  enableSecurity,
												  logger);
			conList.add(con);
			
			// one connection per consumer thread
			for (int i=1; i < ETLConstants.DEFAULT_ETL_CONSUMER_THREADS_SIZE; i++){
				
				conList.add(ConnectionPool.createConnection(type, jdbcStr, enableSecurity, logger));
			}
			
			// Taken once before any resource runs, so every resource updated in this run records
			// the same value, taken before its data was fetched.
			final String newModifiedSince = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
			// A single storage shared by all sub-tasks; each sub-task resets it when it finishes.
			DataStorage<ResourceRow> storage = new DataStorage<ResourceRow>(ETLConstants.DEFAULT_ETL_STORAGE_SIZE);
			boolean failedResource = false;
			// Stays true only if every resource that reaches the load-type check is set to full
			// load; any delta resource makes it false.
			boolean fullLoad = true;
			
			// Sorts by ascending executionOrder; ties compare as 0 and Collections.sort is stable,
			// so equal orders keep their list order.
			Collections.sort(this.resources, new Comparator<DCSResource>(){

				@Override
				public int compare(DCSResource res1, DCSResource res2) {
					int result = 0;
					
					if(res1.getExecutionOrder() < res2.getExecutionOrder()){
						result= -1;
					}
					
					if(res1.getExecutionOrder() > res2.getExecutionOrder()){
						result = 1;
					}
					
					return result;
				}
				
			});

			
			for(DCSResource resource : this.resources){
				
				if(isCancelled()){
					break;
				}
				
				// Only resources also present in containedResources are run.
				if(!this.containedResources.contains(resource)){
					continue;
				}
				
				String[] modifiedArray = JDBCUtil.getResourceModifiedSince(con, 
																		   this.rg.getURL(), 
																		   resource);
				
				String modifiedsince = null;
				boolean isDeltaLoad = true;
				
				// A two-element result is read as modifiedSince and load type; any other shape
				// leaves a null modifiedSince and delta load. Only "F" selects a full load; "D" or
				// null keep delta.
				if(modifiedArray != null && modifiedArray.length == 2){
					
					modifiedsince = modifiedArray[0];
					String loadType = modifiedArray[1];
					
					if(loadType != null && "F".equals(loadType)){
						isDeltaLoad = false;
					}
				}
				
				if(isDeltaLoad){
					fullLoad = false;
				}
				
				logger.debug(new StringBuilder("The resource \"")
												.append(resource).append("\"'s modifiedsince is ")
												.append(modifiedsince).append(" and deltaload is ")
												.append(isDeltaLoad).append(".")
												.toString());
				
				if(isCancelled()){
					break;
				}
				
				@SuppressWarnings("resource" )
				ETLSubTask resourceTask = new ETLSubTask(mg,
														 brg,
														 rg,
														 type,
														 jdbcStr,
														 enableSecurity,
														 indexMap,
														 status,
														 resource,
														 modifiedsince,
														 logger,
														 logger_data,
														 fetcherExecutor,
														 consumerExecutor,
														 storage,
														 conList,
														 ETLConstants.DEFAULT_ETL_CONSUMER_THREADS_SIZE,
														 ETLConstants.DEFAULT_ETL_STORAGE_SIZE,
														 isBatch,
														 isDeltaLoad,
														 this.startTime);
				
				// This loop blocks until the sub-task's future is done before the next resource
				// starts, so the shared storage and connections are used by one sub-task at a
				// time.
				Future<Void> resourceFuture = resourceExecutor.submit(resourceTask);
				boolean resourceSuccess = true;
				
				while (true) {
					
					if(!resourceFuture.isDone()){
						
						// Cancellation of this task is passed once to the running sub-task, which
						// stops its own fetcher and consumers.
						if (isCancelled() && !resourceTask.isCancelled()) {
							resourceTask.cancel(resourceFuture);
						}
						
						try {
							// An exception from checkAlive marks the resource failed; control then
							// falls through to a second check and leaves the loop.
							DCSThreadUtil.checkAlive(resourceFuture);
							Thread.sleep(250L);
							continue;
						} 
						catch (Exception e) {
							resourceSuccess = false;
							logger.error(ETLMessages.getServerString("ETL_SUBTASK_ERROR_FAILED_RESOURCE",e,resource));
						}
					}
					
					// Reached once the future is done, so a failure thrown by the sub-task
					// surfaces here.
					try {
						DCSThreadUtil.checkAlive(resourceFuture);
					}
					catch (Exception e) {
						resourceSuccess = false;
						logger.error(ETLMessages.getServerString("ETL_SUBTASK_ERROR_FAILED_RESOURCE",e,resource));
					}
					break;
				} 
				
				
				// A failed resource skips the modified-since update, so its stored value is left
				// as it was.
				if ((!resourceSuccess)) {
		        	failedResource = true;
		        	logger.debug(new StringBuilder("The resource \"")
											   .append(resource).append("\"'s threads have been canceled for some exceptions.")
											   .toString()
						);
		        	continue;
		        }
		        
		        if (isCancelled())
		        {
		          break;
		        }
		        
		        
		        // resourceTask is never null here, so this reads the count the sub-task stored
		        // when it completed.
		        int fetchSize = 0;
		        
		        if (resourceTask != null)
		        {
		          fetchSize = resourceTask.getFetcherResources();
		        }
		        
		        if (fetchSize > 0)
		        {
		          logger.debug(new StringBuilder("The number of the retrieved resource \"")
		                                       .append(resource).append("\" is ")
		                                       .append(fetchSize)
		                                       .toString()
		                              );
		          
		          // isDeltaLoad is set true just before the test, so "D" is the load type written
		          // whenever rows were fetched.
		          isDeltaLoad = true;
		          String loadType = null;
		          
		          
		          if(isDeltaLoad){
		        	  loadType = "D";
		          }
		          else{
		        	  loadType = "F";
		          }
		          
		          // Uses the first shared connection; a false result is only logged and does not
		          // fail the task.
		          boolean updated = JDBCUtil.updateResourceModifiedSince(con,
		                                                                 this.type,
		                                                                 this.rg.getURL(),
		                                                                 resource, 
		                                                                 newModifiedSince,
		                                                                 loadType,
		                                                                 false
		                                                                 );
		          
		          if (updated)
		          {
		            logger.info(ETLMessages.getServerString("ETL_INFO_UPDATE_MODIFIEDSINCE",resource,newModifiedSince));
		          }
		          else
		          {
		            logger.error(ETLMessages.getServerString("ETL_ERROR_FAILED_UPDATE_MODIFIEDSINCE",resource));
		          }
		        }
		        else
		        {
		          logger.debug(new StringBuilder("The number of the retrieved resource \"")
		          											   .append(resource)
		          											   .append("\" is 0 and will not update the related row in the DCS_ETL_INFO table.")
		          											   .toString()
		        );
		      }
		    }
		    
		    boolean isTaskFailed = false;
		    
		    if (!isCancelled() ){
		    	
		      // Status is set only when not cancelled: a non-zero failed count in status or a
		      // failed sub-task gives Failed, otherwise Success.
		      AtomicLong failedResources = this.status.getFailedResources(); 
		      long failed = 0L;
		      
		      if (failedResources != null)
		      {
		        failed = failedResources.get();
		      }
		      
		      if (failed > 0L)
		      {
		        isTaskFailed = true;
		        this.status.setStatusType(TaskStatusType.Failed);
		        
		        logger.error(ETLMessages.getServerString("ETL_ERROR_FAILED_RESOURCES",Long.valueOf(failed)));
		      }
		      else if (failedResource)
		      {
		        isTaskFailed = true;
		        this.status.setStatusType(TaskStatusType.Failed);
		      }
		      else
		      {
		        this.status.setStatusType(TaskStatusType.Success);
		      }
		    }
		    
		    // Executors are shut down, each with the termination timeouts, before the shared
		    // connections are closed.
		    DCSThreadUtil.shutdownExecutor(fetcherExecutor, 
		    							   ETLConstants.AWAIT_TERMINATION_TIMEOUT,
		    							   ETLConstants.TOTAL_TERMINATATION_WAIT, 
		    							   "fetcher",
		    							   logger);
		    
		    DCSThreadUtil.shutdownExecutor(consumerExecutor, 
		    							   ETLConstants.AWAIT_TERMINATION_TIMEOUT,
		    							   ETLConstants.TOTAL_TERMINATATION_WAIT,
		    							   "consumer", 
		    							   logger);
		    
		    DCSThreadUtil.shutdownExecutor(resourceExecutor,
		    							   ETLConstants.AWAIT_TERMINATION_TIMEOUT,
		    							   ETLConstants.TOTAL_TERMINATATION_WAIT,
		    							   "resource", 
		    							   logger);
		    
		    for(Connection tempcon : conList){
			      ConnectionPool.closeConection(tempcon);
			}
			   
			// Nulling the list stops the finally block from closing the same connections a second
			// time.
			conList = null;
		    
		    this.status.setEndTime(System.currentTimeMillis());
		    
		    // fullLoad is passed as computed in the loop, so it is still true when no resource
		    // reached the load-type check.
		    JDBCUtil.updateETLInfo(this.type,
		                           jdbcStr,
		                           this.mg,
		                           this.status,
		                           this.rg,
		                           fullLoad);
		    
		    if (isTaskFailed)
		    {
		      logger.error(ETLMessages.getServerString("ETL_ERROR_TASK_STATUS",this.rg.getName(),this.status));
		    }
		    else
		    {
		      logger.info(ETLMessages.getServerString("ETL_INFO_TASK_STATUS",this.rg.getName(),this.status));
		    }
		      
		    logger.info(ETLMessages.getServerString("ETL_INFO_TASK_END", this.rg.getName()));
		}
		catch (Exception e){
			
			// Failure path: closes connections, shuts down any executors that exist, marks the
			// task Failed with an end time and rethrows the original exception.
			if(conList != null){
				for(Connection tempcon : conList){
				      ConnectionPool.closeConection(tempcon);
				    }
				conList = null;
				}
			
			if (fetcherExecutor != null)
			{
			  DCSThreadUtil.shutdownExecutor(fetcherExecutor, 
			                                 ETLConstants.AWAIT_TERMINATION_TIMEOUT,
			                                 ETLConstants.TOTAL_TERMINATATION_WAIT, 
			                                 "fetcher",
			                                 logger);
			}
			
			if (consumerExecutor != null)
			  {
			    DCSThreadUtil.shutdownExecutor(consumerExecutor, 
			                                   ETLConstants.AWAIT_TERMINATION_TIMEOUT,
			                                   ETLConstants.TOTAL_TERMINATATION_WAIT,
			                                   "consumer", 
			                                   logger);
			  }
			  
			  if (resourceExecutor != null)
			  {
			    DCSThreadUtil.shutdownExecutor(resourceExecutor, 
			                                   ETLConstants.AWAIT_TERMINATION_TIMEOUT,
			                                   ETLConstants.TOTAL_TERMINATATION_WAIT,
			                                   "fetcher", 
			                                   logger);
			  }
			  
			  this.status.setEndTime(System.currentTimeMillis());
			  this.status.setStatusType(TaskStatusType.Failed);
			  logger.error(null, e);
			  
			  throw e;
		}
		finally{
			
			// Closes connections only if the earlier cleanup did not get as far as nulling
			// conList; logger flushing runs on every exit.
			if(conList != null){
				for(Connection tempcon : conList){
				      ConnectionPool.closeConection(tempcon);
				    }
				conList = null;
				}
			
			// The debug message below is written through the logger field after the ETL loggers
			// have been flushed and removed.
			LoggerUtil.flushAndRemoveETLLoggers();
			logger.debug(new StringBuilder("ETL task ")
					.append(this.rg.getName())
					.append(" flushes the logger buffer and remove its etl and etl data loggers.")
					.toString());
		}
		  
		return null;
	}

}
