package com.ibm.rational.datacollection.etl.fetcher;

import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.utils.LoggerUtil;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * All fetcher should base on this class; see DBFetcher.java for an example
 * of how to use it.
 * 
 */
public abstract class BaseFetcher implements Callable<Void> {
	
	protected AtomicLong retrievedResources = null;
	
	protected ResourceGroup rg = null;
	
	protected DCSResource resource = null;
	
	protected DataStorage<ResourceRow> storage = null;
	
	protected Logger logger = null;
	
	protected int fetchResources = 0;
	
	/**
	 * Volatile, so a cancel from another thread is seen by the fetch loop on its next check.
	 */
	protected volatile boolean isCancelled = false;
	
	/**
	 * When logger is null, a logger named after BaseFetcher is used instead.
	 */
	public BaseFetcher (ResourceGroup rg, DCSResource resource, 
	        DataStorage<ResourceRow> storage, AtomicLong retrievedResources, Logger logger){
		this.rg = rg;
		this.resource = resource;
		this.storage = storage;
		this.retrievedResources = retrievedResources;
		
		// if provide the external logger, then use it instead of its internal logger.
        if( logger == null ){
            this.logger = LoggerUtil.getETLLogger(BaseFetcher.class.getName());
        }else{
            this.logger = logger;
        }
		
	}
	
	/**
     * @return the fetchResources
     */
    public int getFetchResources(){
        return fetchResources;
    }
	
	/** Return the isCancelled. */
	public final boolean isCancelled(){
	    return isCancelled;
	}
	
	/**
	 * Notify the future to be cancelled.
	 * @param future
	 * A instance of Future.class. 
	 */
	public <T> void cancel(final Future<T> future){
	    // set this isCancelled flag.
        isCancelled = true;
	    if( future != null){
	        future.cancel(true);
	    }	    
	}

}
