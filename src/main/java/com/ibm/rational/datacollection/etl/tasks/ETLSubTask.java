/*
 * Runs the extract-and-load of one resource as a producer-consumer pipeline: one fetcher fills a
 * DataStorage with rows while consumerSize DataConsumer threads drain it into the database.
 * Executors, storage and connections may be passed in by the caller and shared across resources,
 * or are created here when null. In batch mode this task shuts down its executors and commits and
 * closes its connections itself. The caller waits on the future of call(), then reads
 * getFetcherResources(), which is set only once the fetcher has finished without cancellation or
 * error.
 */
package com.ibm.rational.datacollection.etl.tasks;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.consumer.DataConsumer;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.fetcher.BaseFetcher;
import com.ibm.rational.datacollection.etl.fetcher.DBFetcher;
import com.ibm.rational.datacollection.etl.fetcher.DataFetcher;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.utils.DCSThreadUtil;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.TaskStatus;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class ETLSubTask extends ETLBaseTask {
	
	/**
	 * Selects the pipeline variant: batch uses DBFetcher and opens its own auto-commit-off
	 * connections; otherwise DataFetcher runs with the connections in conList.
	 */
	private boolean isBatch = false;
	private boolean isDeltaLoad = true;
	/**
	 * Stays 1 unless the constructor receives a larger value; for example, 0 or 1 both leave a
	 * single consumer.
	 */
	private int consumerSize = 1;
	private int storageSize = ETLConstants.DEFAULT_ETL_STORAGE_SIZE;
	/**
	 * Copied from the fetcher only when the fetcher completes without cancellation or error, so it
	 * stays 0 if the task is cancelled or the fetcher fails.
	 */
	private int fetcherResources = 0;
	private String modifiedSince = null;

	private DCSResource resource = null;
	private ThreadPoolExecutor fetcherExecutor = null;
	private ThreadPoolExecutor consumerExecutor = null;
	private DataStorage<ResourceRow> storage = null;
	/**
	 * In non-batch mode it must hold at least consumerSize connections, because consumer i takes
	 * element i.
	 */
	private List<Connection> conList = null;

	public ETLSubTask(MapGroup mg,
					  BaseResourceGroup brg, 
					  ResourceGroup rg,
					  DBType type, 
					  String jdbcStr,
					  boolean enableSecurity,
					  ConcurrentMap<String,AtomicInteger> indexMap,
					  TaskStatus status, 
					  DCSResource resource,
					  String modifiedSince, 
					  Logger logger,
					  Logger logger_data,
					  ThreadPoolExecutor fetcherExecutor,
					  ThreadPoolExecutor consumerExecutor,
					  DataStorage<ResourceRow> storage,
					  List<Connection> conList,
					  int consumerSize,
					  int storageSize,
					  boolean isBatch,
					  boolean isDeltaLoad,
					  String startTime) {
		
		super(mg,brg,rg,type,jdbcStr,enableSecurity,indexMap,status);
		this.startTime = startTime;
		this.logger = logger;
		this.logger_data = logger_data;
		
		// Values of 1 or less keep the single default consumer, and a storage size of 0 or less
		// keeps the default capacity.
		if(consumerSize > 1){
			this.consumerSize = consumerSize;
		}
		
		if(storageSize > 0){
			this.storageSize = storageSize;
			
		}

		this.conList = conList;
		this.isBatch = isBatch;
		this.isDeltaLoad = isDeltaLoad;
		this.modifiedSince = modifiedSince;
		this.resource = resource;
		this.fetcherExecutor = fetcherExecutor;
		this.consumerExecutor = consumerExecutor;
		this.storage = storage;
	}
	
	@Override
	public Void call() throws Exception {

		BaseFetcher fetcher = null;
		List<Future<Void>> consumerFutures = null;
		List<DataConsumer> consumers = null;

		try {

			String threadName = Thread.currentThread().getName();

			// Missing executors or storage are created here so the task also runs standalone; the
			// fetcher pool always has exactly one thread.
			if (fetcherExecutor == null) {
				fetcherExecutor = DCSThreadUtil.createThreadPoolExecutor("fetcher", 1,threadName);
			}

			if (consumerExecutor == null) {
				consumerExecutor = DCSThreadUtil.createThreadPoolExecutor("consumer", consumerSize, threadName);
			}

			if (storage == null) {
				storage = new DataStorage<ResourceRow>(storageSize);
			}

			
			// DataFetcher also gets the table mappings, modifiedSince, the delta-load flag and
			// retry and timeout constants, while DBFetcher gets only group, resource and storage;
			// both receive the status counter for retrieved resources.
			if(isBatch){
				fetcher = new DBFetcher(rg, 
										resource, 
										storage, 
										status.getRetreivedResources(), 
										logger);
			}
			else{
				fetcher = new DataFetcher(rg, 
						 				  mg.getContainedTableMappings(), 
						 				  resource, 
						 				  modifiedSince, 
						 				  storage,  
						 				  status.getRetreivedResources(), 
						 				  isDeltaLoad, 
						 				  ETLConstants.DEFAULT_CONNECTION_RETRYTIMES,
						 				  ETLConstants.DEFAULT_CONNECTION_TIMEOUT,
						 				  logger);
			}

			// The fetcher is submitted before any consumer, so a cancellation during the consumer
			// loop below can leave fewer than consumerSize consumers running.
			Future<Void> fetcherFuture = fetcherExecutor.submit(fetcher);

			logger.debug(new StringBuilder("The resource \"")
											.append(resource).append("\"'s fetcher thread is submitted.")
											.toString());

			consumerFutures = new ArrayList<Future<Void>>();
			consumers = new ArrayList<DataConsumer>();
			DataConsumer consumer = null;

			for (int i = 0; i < consumerSize; i++) {
				
				if(isCancelled()){
					break;
				}

				Connection con = null;
				
				if(isBatch){
					// Each batch connection has auto-commit off and is recorded in conList so the
					// finally block can commit and close it.
					con = ConnectionPool.createConnection(type,
														  jdbcStr,
														  enableSecurity,
														  logger);
					
					con.setAutoCommit(false);
					
					if(conList == null){
						conList = new ArrayList<Connection>();
					}
					
					conList.add(con);
				}
				else{
					// With a null conList the consumer receives a null connection.
					if (conList != null) {
						con = conList.get(i);
					}
				}
				
				consumer = new DataConsumer(storage, 
						  					rg, 
						  					mg.getContainedTableMappings(), 
						  					resource, 
						  					con, 
						  					type,
						  					indexMap, 
						  					status, 
						  					logger,
						  					isBatch,
						  					startTime);

				consumers.add(consumer);
				consumerFutures.add(consumerExecutor.submit(consumer));

				logger.debug(new StringBuilder("The resource \"")
												.append(resource).append("\"'s consumer thread ")
												.append(i + 1).append(" is submitted.")
												.toString());

			}

			boolean isThreadException = false;
			boolean isDone = false;

			// wait for the fetcher, checking the consumers for failures meanwhile
			while (true) {
				
				// Polls every 250 ms while the fetcher runs; consumers that have already finished
				// are checked with get(), so a consumer failure surfaces here instead of after the
				// fetcher ends.
				if(isCancelled()){
					break;
				}

				if (fetcherFuture.isDone()){

					try{
						// get() rethrows a fetcher failure as an exception, which is logged here
						// and becomes an ETLException after cleanup.
						fetcherFuture.get();
						break;
					}
					catch(Exception e){
						isThreadException = true;
						logger.error(ETLMessages.getServerString("ETL_ERROR_FETCHER_FAILED", resource),e);
						break;
					}
				} 
				else {
					
					try {
						
						for(Future<Void> future : consumerFutures){
							
							if(future.isDone()){
								future.get();
							}
						}
						
						Thread.sleep(250L);
					} 
					catch (Exception ex) {
						
						isThreadException = true;
						
						// Restores the interrupt flag cleared by sleep or get, so the thread
						// running this task can still see the interruption.
						if(ex instanceof InterruptedException){
							Thread.currentThread().interrupt();
						}
				
						logger.error(ETLMessages.getServerString("ETL_ERROR_CONSUMER_FAILED",this.resource),ex);
						break;
					}
				}
			}
			
			// Abort path: the fetcher is cancelled and storage is marked ended before the
			// consumers are cancelled, the same end signal used on normal completion.
			if (isCancelled() || isThreadException) {
				fetcher.cancel(fetcherFuture);
				storage.markEnd();
				cancelConsumers(consumers, consumerFutures, logger);
				
				if (isThreadException) {
					throw new ETLException("ETL_ERROR_FETCHER_FAILED",this.resource);
				}
				
				return null;
			}
			
			// Marked only after the fetcher has finished, so the end is signalled after its last
			// row has been put into storage.
			storage.markEnd();
			fetcherResources = fetcher.getFetchResources();
			
			logger.debug(new StringBuilder("The resource \"")
							.append(resource)
							.append("\"'s fetcher thread finishes and mark the ETL storage cache to the end status.")
							.toString());
			
			
			// drain finished consumers; a failed consumer stays in the list
			while (true) {
				
				// Each pass walks the futures in order and removes finished ones, stopping at the
				// first unfinished one and starting over. A consumer failure breaks the walk with
				// isDone still true and leaves that future in the list. Example: three consumers,
				// the first done, the second failed: the first is removed and the loop ends with
				// two futures left, so the check below throws.
				isDone = true;
				
				if(consumerFutures.size() ==0){
					break;
				}
				
				Iterator<Future<Void>> it = consumerFutures.iterator();

				while (it.hasNext() && !isCancelled()) {
					
					Future<Void> future = it.next();
					
					if (future.isDone()) {
						
						try {
							future.get();
							Thread.sleep(250L);
						} 
						catch (Exception e) {
							if (e instanceof InterruptedException) {
								Thread.currentThread().interrupt();
							}
							logger.error(ETLMessages.getServerString("ETL_ERROR_CONSUMER_FAILED",this.resource),e);
							break;
						}
						
						it.remove();
					} 
					else {
						isDone = false;
						break;
					}
				}

				if (isDone || isCancelled()) {
					break;
				}
			}
			
			// Leftover futures mean a consumer failed or cancellation cut the drain short;
			// cancellation returns quietly, a failure throws.
			if (consumerFutures.size() > 0) {
				cancelConsumers(consumers, consumerFutures, logger);

				if (isCancelled()) {
					return null;
				} 
				else {
					logger.debug(new StringBuilder("The resource \"")
							.append(resource)
							.append("\"'s consumer and fetcher threads have been canceled for some exceptions in consumer thread.")
							.toString());

					throw new ETLException("ETL_ERROR_CONSUMER_FAILED",this.resource);
				}
			}
				
			int fetchSize = fetcher.getFetchResources();
			
			if (fetchSize > 0) {
				
				logger.debug(new StringBuilder("The number of the retrieved resource \"")
												.append(resource).append("\" is ")
												.append(fetchSize)
												.toString());				
			} 
			else {
				
				logger.debug(new StringBuilder("The number of the retrieved resource \"")
							.append(resource)
							.append("\" is 0 and will not update the related row in the DCS_ETL_INFO table.")
							.toString());
			}
		} 
		finally{
			
			// Only batch mode shuts down the executors here; otherwise they belong to the caller
			// and are reused for the next resource.
			if(isBatch){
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
			}
			
			// Runs on every exit path, so shared storage is reset before the caller moves on to
			// the next resource.
			storage.reset();
			
			if(isBatch){
				if(conList != null){
					for(Connection tempCon : conList){
						if(tempCon != null){
							if(!tempCon.isClosed()){
								// Each open batch connection is committed before closing, even
								// after a failure or cancellation, so rows written through it
								// before the abort are committed.
								tempCon.commit();
								ConnectionPool.closeConection(tempCon);				 
							}
						}
					}
				}
			}
		}

		return null;
	}

	public int getFetcherResources(){
		return fetcherResources;
	}
	

	/**
	 * Stops all consumers as far as possible: each DataConsumer gets cancel(null), with exceptions
	 * only logged, then every future gets cancel(true). A final single pass removes futures
	 * already done, sleeping 200 ms per element, so a future still running then stays in the list.
	 * A null list does nothing.
	 */
	protected void cancelConsumers(List<DataConsumer> consumers, List<Future<Void>> futures,
			Logger logger) {

		if (consumers == null || futures == null) {
			return;
		}

		for (DataConsumer consumer : consumers) {
			try {
				consumer.cancel(null);
			} catch (Exception e) {
				if (logger != null) {
					logger.error(null, e);
				}
			}
		}

		for (Future<Void> future : futures) {
			future.cancel(true);
		}

		Iterator<Future<Void>> it = futures.iterator();

		while (it.hasNext()) {

			Future<Void> future = it.next();

			if (future.isDone()) {
				it.remove();
			}

			try {
				Thread.sleep(200L);
			} catch (Exception e) {
				
			}
		}
	}

}
