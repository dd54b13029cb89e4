/*
 * Runs one resource's SQL statement against a resource group of type DB and streams each result
 * row into a shared bounded storage as a ResourceRow. call opens a connection from ConnectionPool,
 * substitutes thread-local parameters into the statement, reads the selected column names,
 * executes the query and turns each row into a column-name-to-value InRow. It then offers each row
 * to the storage, waiting while the storage is full. cancel may run on another thread: it closes
 * the connection and sets the flag that the row loop checks.
 */
package com.ibm.rational.datacollection.etl.fetcher;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.utils.ETLExecutionUtil;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.InRow;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.utils.ModelUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Retrieve the data from DB. This implementation only can be used when the
 * RGType of the resource group is 'DB'. If not, an ETLException will be
 * thrown.
 * 
 * 
 */
public class DBFetcher extends BaseFetcher {
    
    /**
     * Volatile so that cancel, on another thread, sees the connection opened by call.
     */
    private volatile Connection dbConn = null;

    public DBFetcher(ResourceGroup rg, DCSResource resource,
            DataStorage<ResourceRow> storage, AtomicLong retrievedResources, Logger logger) {
        super(rg, resource, storage, retrievedResources, logger);
    }

    @Override
    public Void call() throws Exception {

        // Missing inputs make call return quietly, with no log and no error.
        if (rg == null || resource == null || storage == null)
            return null;

        logger.info(ETLMessages.getServerString("FETCHER_INFO_BEGIN", resource)); //$NON-NLS-1$

        if (RGType.DB != rg.getType()){
            throw new ETLException("DBFETCHER_ERROR_ONLY_SUPPORT_DBRG"); 
        }
        
        dbConn = ConnectionPool.createConnection(rg.getDBType(), rg.getURL(), rg.getUser(), rg.getPassword(), false, true, logger);
        
        // Without a connection nothing is fetched and no error is raised.
        if(dbConn == null)
            return null;

        // Both sums are in milliseconds. Read time spans preparation and execution; parsing time
        // spans the row loop.
        long sumReadTime = 0, sumParsingTime = 0;
        PreparedStatement preStmt = null;
        ResultSet rs = null;
        try {
            long stime = System.currentTimeMillis();
            
            // prepare the statement.
            String statement = ETLExecutionUtil.setParamsValuesForStatement(
                    rg.getDCSThreadLocalParameters(), resource.getStatement());
            // DB2 gets a read-only cursor.
            if (DBType.DB2 == rg.getDBType())
                statement += " FOR FETCH ONLY";
            logger.debug("The resource \"" + resource + "\"'s and the statement is " + statement + ".");
            
            fetchResources = 0;            
            preStmt = dbConn.prepareStatement(statement);
            if(preStmt == null)
                throw new NullPointerException(ETLMessages.getServerString("DBFETCHER_ERROR_RESOURCE_STATEMENT_ISNULL"));
            
            // tune for performance reason...
            preStmt.setFetchSize(ETLConstants.DEFAULT_ETL_STORAGE_SIZE*2);
            // setQueryTimeout takes seconds, so the default 3600 allows one hour per query.
            preStmt.setQueryTimeout(ETLConstants.JDBC_QUERY_WAIT_TIMEOUT);
            
            // Column names come from the prepared statement before execution, and their order
            // matches the 1-based getString index used in the row loop.
            List<String> columns = JDBCUtil
                    .getSelectedColumnsFromPreparedStatement(preStmt);
            if (columns == null || columns.size() == 0){
                throw new ETLException("DBFETCHER_ERROR_RESOURCE_STATEMENT_ISNULL", statement);
            }
            
            try{
                rs = preStmt.executeQuery();
            }catch(SQLException se){                
                throw new FetcherException("DBFETCHER_ERROR_RESOURCE_EXECUTE_STATEMENT", statement);
            }
            
            long rtime = System.currentTimeMillis();
        
            // tune for performance reason...
            rs.setFetchSize(ETLConstants.DEFAULT_ETL_STORAGE_SIZE*2);
            
            while (rs.next() && !isCancelled) {
                // Each result row becomes its own ResourceRow wrapping a one-element InRow list.
                List<InRow> inRowList = new ArrayList<InRow>();
                InRow inRow = ModelUtil.createInRow();
               
                // With columns [ID, NAME], values are read by getString(1) and getString(2) and
                // stored under "ID" and "NAME".
                int i = 1;
                for (String column : columns) {
                    String value = null;
                    try{
                    	value = rs.getString(i);
                    }catch(SQLException se){
                        throw new FetcherException("DBFETCHER_ERROR_RESOURCE_GETSTRING", se, statement);
                    }
                    InColumn inColumn = ModelUtil.createInColumn();
                    inColumn.setValue(value);
                    inRow.getInColumns().put(column, inColumn);
                    i++;
                }
                inRowList.add(inRow);
                ResourceRow resourceRow = ModelUtil
                        .createResourceRow(inRowList);
                // offer the data to the storage.
                // if the storage is full, then the fetcher will wait here.
                boolean offerSuccess = false;
                // A second cancellation check after the row is built keeps a cancelled fetcher
                // from offering it.
                if(isCancelled)
                    break;
                
                try{
                    // Blocks up to QUEUE_WAIT_TIMEOUT minutes (60 by default) while the storage is
                    // full; false means that wait ran out.
                    offerSuccess = storage.offer(resourceRow, ETLConstants.QUEUE_WAIT_TIMEOUT, TimeUnit.MINUTES);
                    if(!offerSuccess){
                        logger.trace("The fetcher mostly waits for " + ETLConstants.QUEUE_WAIT_TIMEOUT 
                                + " minutes to put the retrieved resources to the ETL storage when it is full.");
                    }                
                }catch(InterruptedException ie){
                    logger.error(null, ie);
                    // A cancellation is passed on as such, not as a storage timeout.
                    Thread.currentThread().interrupt();
                    throw ie;
                }                
                // leave these operations here to be closed instantly.
                if(!offerSuccess) {
                    // close the resource and db connection. 
                    if(rs != null) { 
                        // Resources are closed and nulled before throwing, so the finally block
                        // finds nothing left to close.
                        rs.close();
                        rs = null; 
                    }
                    if(preStmt != null) {
                        preStmt.close();
                        preStmt = null;
                    }
                    if(dbConn != null) {
                        ConnectionPool.closeConection(dbConn);                    
                        dbConn = null;
                    }                    
                    throw new FetcherException("SAXHANDLER_ERROR_OFFER_TIMEOUT", ETLConstants.QUEUE_WAIT_TIMEOUT );  
                }
                // The shared counter totals rows across all fetchers given the same AtomicLong;
                // fetchResources counts only this fetcher.
                retrievedResources.incrementAndGet();
                fetchResources++;
                
                // info the number of retrieved resources.
                if ((fetchResources % 5000) == 0) {
                    // Logs progress every 5000 rows.
                    logger.info(ETLMessages.getServerString("FETCHER_INFO_RETRIEVED_RESOURCES_NUMBER", fetchResources, resource));
                }
            }
            long ptime = System.currentTimeMillis();
            sumReadTime += rtime - stime;
            sumParsingTime += ptime - rtime;

            // Logs the final count unless the loop just logged it. With 10000 rows the loop
            // already logged, while 10001 is logged here. Zero rows gives 0 % 5000 == 0, so
            // nothing is logged.
            if ((fetchResources % 5000) != 0) {
                logger.info(ETLMessages.getServerString("FETCHER_INFO_RETRIEVED_RESOURCES_NUMBER", fetchResources, resource));
            }
        } finally {
            if (rs != null)
                rs.close();
            if (preStmt != null)
                preStmt.close();
            if(dbConn != null) 
                ConnectionPool.closeConection(dbConn);
        }
        // Reached only when the loop ends without an exception.
        logger.info(ETLMessages.getServerString("FETCHER_INFO_END", resource, fetchResources,sumReadTime, sumParsingTime));
        return null;
    } // end call().
    
    
    @Override
    public int getFetchResources(){
        return fetchResources;
    }
    
    /**
     * Closing the connection first makes a blocking JDBC call in call fail. The parent then sets
     * the flag and cancels the future with interruption. Errors while closing are ignored, so the
     * parent's cancel still runs.
     */
    @Override
    public <T> void cancel(final Future<T> future){
        /*
        * Closing the connection here interrupts a running DB access.
        */
       if( dbConn != null){
           try{
               ConnectionPool.closeConection(dbConn);
           }catch(Exception e){
               ;
           }               
       }

        // invoke the cancel from the BaseFetcher.
        // set isCancelled to true and cancel the future.
        super.cancel(future);
    }
}
