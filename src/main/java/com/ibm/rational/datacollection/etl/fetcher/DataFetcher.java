/*
 * Builds one query URL for a resource, downloads the resulting XML page by page over HTTP, and
 * parses each page with a SAX handler that writes rows to the shared storage. The URL is made from
 * the group URL plus the resource's relative URL. When the group supports queries, a fields
 * parameter with any data filters is added, and a modifiedsince parameter is added in every case.
 * call() then runs a loop over pages, with an inner retry loop around each request. The handler's
 * next URL drives the paging, and the httpClient field lets cancel() abort a request in progress.
 */
package com.ibm.rational.datacollection.etl.fetcher;

import com.ibm.rational.datacollection.etl.authentication.DCCHttpClient;
import com.ibm.rational.datacollection.etl.internal.XPathTree;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.xml.ReportableVersionOneSAXHandler;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.QueryXPath;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.utils.DateUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.StringUtil;
import com.ibm.rational.datacollection.model.utils.XMLUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DataFetcher extends BaseFetcher {

	/**
	 *  Constructor
	 */
	public DataFetcher(ResourceGroup rg, List<TableMapping> containedTMs, DCSResource resource, String modifiedSince, DataStorage<ResourceRow> storage, 
			AtomicLong retrievedResources, boolean isDeltaLoad, int retryTimes, int timeout, Logger logger) {
		super(rg, resource, storage, retrievedResources, logger);
		this.modifiedSince = modifiedSince;
		// A delta load is used only when the caller asks for one and the resource is not marked
		// for full load.
		this.isDeltaLoad = isDeltaLoad && !resource.isFullLoad();
		this.containedTMs = containedTMs;
		// A value of zero or less leaves retryTimes at 0, which still allows one attempt.
		if(retryTimes > 0)
			this.retryTimes = retryTimes;
		this.timeout = timeout;
	}
	
	private boolean isDeltaLoad = true; 
	
	private int retryTimes = 0;
	private int timeout = -1;
	private String modifiedSince = null;
	
	private XMLReader reader = null;
	private ReportableVersionOneSAXHandler handler = null;
	private DCCHttpClient httpClient = null;	
	private List<TableMapping> containedTMs = null;
	
	/**
	 * Subtracted from the stored modifiedSince to widen the delta window, so 10:30:00.000 becomes
	 * 09:30:00.000.
	 */
	private static final long DELTATIME_PUSHBACK_INTERVAL = 3600000; //1 hour
	/**
	 * Each fetcher has its own factory, since a factory is not safe for use from several threads;
	 * call() configures it before creating a parser.
	 */
	private SAXParserFactory theParserFactory = SAXParserFactory.newInstance();	
	
	@Override
	public Void call() 
		throws Exception {
		
		long sumReadTime = 0;
		long sumParsingTime = 0;
		long stime = 0, rtime = 0, ptime = 0;
		
		if( rg != null && resource != null && storage != null ){
			logger.info(ETLMessages.getServerString("FETCHER_INFO_BEGIN", resource));
			// Every query XPath is added to the tree, including filter-only ones, but only
			// non-filter XPaths go to the handler's list, each one once.
			List<QueryXPath> queryXPathList = ModelUtil.getQueryXPathsByResource(resource, containedTMs);
			List<String> queryXPaths = new ArrayList<String>();
			
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(rg.getURL()).append(resource.getRelativeURL());
			String queryURL = urlBuilder.toString();
			
			if(rg.isSupportQuery()){
				XPathTree xPathTree = new XPathTree("/");
				StringBuilder filterBuilder = new StringBuilder();
				boolean isFirstFilter = true;
				for(QueryXPath queryXPath: queryXPathList){
					if(isCancelled)
						break;
					String xPath = queryXPath.getXPath();
					xPathTree.addChildren(xPath);
					if(!queryXPath.isOnlyFilter() && !queryXPaths.contains(xPath)){
						queryXPaths.add(xPath);
					}
					List<String> filterValues = queryXPath.getDataFilter();
					// Values within one XPath are joined by " and ", and so are the groups, so
					// values [a, b] and [c] give "a and b and c".
					if(filterValues != null && filterValues.size() > 0){
						if(isFirstFilter){
							isFirstFilter = false;
						}else{
							filterBuilder.append(" and ");
						}
						for(int i=0;i<filterValues.size() && !isCancelled;i++){
							String filterValue = filterValues.get(i);
							if(filterValue != null)
								filterBuilder.append(filterValue);
							if(i<filterValues.size()-1){
								filterBuilder.append(" and ");
							}
						}
					}
				}
				String fieldsParam = xPathTree.getFields(resource.getBaseXPath());
				String filterPart = filterBuilder.toString().trim();
				if( filterPart.length()>0){
					StringBuilder sb = new StringBuilder(fieldsParam);
					int idx = 0;
					// With several queried XPaths the filter goes in front of the first "/(",
					// otherwise in front of the last "/". For example, fields "x/y" become
					// "x[f]/y".
					if(queryXPaths.size()>1){
						idx = sb.indexOf("/(");
					}else
						idx = sb.lastIndexOf("/");
					filterPart = StringUtil.formatFilterPart(filterPart);
					sb.insert(idx, new StringBuilder("[").append(filterPart).append("]").toString());
					fieldsParam = sb.toString();
				}
					
				logger.debug(new StringBuilder("The fields part of the query URL for the resource \"")
						.append(resource).append("\" is ").append(fieldsParam).toString());
				// Adds "&" only when the URL already has a query string that does not end in "?",
				// and otherwise starts one with "?".
				int index = queryURL.indexOf("?");
				if (index > 0) {
					if(!queryURL.endsWith("?"))
						queryURL += "&"; 
				} else {
					queryURL += "?";
				}
				queryURL += "fields=" + URLEncoder.encode(fieldsParam,"UTF-8");
			}else{
				for(QueryXPath queryXPath: queryXPathList){
					if(isCancelled)
						break;
					String xPath = queryXPath.getXPath();
					if(!queryXPath.isOnlyFilter() && !queryXPaths.contains(xPath)){
						queryXPaths.add(xPath);
					}
				}
			}

			String ms = null;
			// Without a delta timestamp a fixed early date is sent instead, so the server returns
			// all resources.
			if(isDeltaLoad &&  modifiedSince != null){
				modifiedSince = modifiedSincePushBack(modifiedSince,"yyyy-MM-dd HH:mm:ss.SSS");
				ms = DateUtil.formatDateValueforCST(modifiedSince, "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", false);
			}else
				ms = DateUtil.formatDateValueforCST("1899-12-31", "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", false);			
			// The separator is chosen the same way as for fields: nothing after a trailing "?",
			// "&" after an existing query, and "?" when there is none.
			if(ms != null){
				int questionIndex = queryURL.indexOf("?");
				ms = URLEncoder.encode(ms, "UTF-8");
				if(questionIndex > -1){
					if(questionIndex == queryURL.length() -1){
						queryURL += "modifiedsince="+ms;
					}else{
						queryURL += "&modifiedsince="+ms;
					}					
				}else{
					queryURL += "?modifiedsince="+ms;
				}
			}
			logger.debug(new StringBuilder("The fetcher of the resource \"")
				.append(resource).append("\" generates the query URL =>").append(queryURL).toString());
		
			// The factory must be configured before newSAXParser(). External general and parameter
			// entities are turned off, and namespace prefixes are reported to the handler.
			theParserFactory.setValidating(false);
			theParserFactory.setNamespaceAware(true);
			theParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			theParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			theParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			reader = theParserFactory.newSAXParser().getXMLReader();	
			// The handler stores rows under the namespace-stripped base XPath, counts them in
			// retrievedResources, and keeps the next-page URL that the loop reads.
			handler = new ReportableVersionOneSAXHandler(storage, resource, 
					XMLUtil.stripNS(resource.getBaseXPath()), queryXPaths, retrievedResources, logger);
			reader.setContentHandler(handler);
			reader.setErrorHandler(handler);	

			// Reset so the count stays zero if the fetch is cancelled before paging finishes.
			fetchResources = 0;
			
			if(isCancelled)
				return null;
		
			// Create Client
			String authenticationUri  = XMLUtil.getWholeURL(rg.getURL(), rg.getBaseResourceGroup().getName());
			
			httpClient = new DCCHttpClient(rg.getUser(), rg.getPassword(), authenticationUri, rg.getAuthType(), timeout, logger);		
			// Each pass of the outer loop fetches one page. It ends when the handler reports no
			// next URL or when the fetcher is cancelled.
			while(true)
			{			
				InputStream in = null;
				HttpResponse response = null;
				int i = 0;
				// This allows retryTimes + 1 attempts. With retryTimes 2, the attempts are i = 0,
				// 1 and 2, with sleeps of 20 ms and 40 ms before the retries.
				while(i <= retryTimes && !isCancelled)
				{
					HttpUriRequest request = null;
					try {
						if( i > 0 ) {
							logger.debug(new StringBuilder().append("The ").append(i)
									.append(" retries to retrieve the resources through the URL==>").append(queryURL).toString());
							Thread.sleep( i*20 );
						}
						stime = System.currentTimeMillis();
						request = new HttpGet(queryURL);
						response = httpClient.execute(request);
						HttpEntity httpEntity = response.getEntity();
						in = httpEntity.getContent();
						rtime = System.currentTimeMillis();
						
							
						if( in == null ) {
							throw new FetcherException("FETCHER_ERROR_INPUTSTREAM_NOT_NULL");
						}
							
						// Parse stream												
						reader.parse(new InputSource(in));
						ptime = System.currentTimeMillis();					
						
						sumReadTime += (rtime-stime);
						sumParsingTime += (ptime-rtime);
						
						// Moving to the next page URL before the break makes the outer loop
						// request the following page. A null ends paging.
						queryURL = handler.getNextURL();
						if(handler.getResourceSize() > 0){
							logger.debug(new StringBuilder("All the data fetchers for the resource group \"")
									.append(rg.getName()).append("\" has retrieved ")
									.append(handler.getTotalResourceSize()).append(" resources.").toString());
							logger.debug(new StringBuilder("The data fetcher of the resource \"")
									.append(resource).append("\" has retrieved ")
									.append(handler.getResourceSize()).append(" resources containing ")
									.append(handler.getRealRowSize()).append(" rows.").toString());
						}
						// Read Complete
						break;						
					} catch (Exception e) {						
						// The failed response is released with the true flag and then set to null,
						// so the finally block does not release it again.
						if( response != null )
						{
							httpClient.cleanupConnections(response, true);
							response = null;
						}							
						// An interrupt stops the retries and is passed on.
						if (e instanceof InterruptedException) {
							Thread.currentThread().interrupt();
							throw e;
						}
						logger.debug(new StringBuilder("An exception occurred when connecting to the server: ")
							.append(e).toString());
						// Retry
						if( i >= retryTimes ) {							
							// On the last allowed attempt the error is wrapped in a
							// FetcherException, which ends call(). Earlier failures get a fresh
							// client for the next attempt.
							logger.error(new StringBuilder("Can not retrieve the resources after ").append(i).append(" retries.").toString(), e);
							throw new FetcherException(e);										
						} else {
							httpClient = new DCCHttpClient(rg.getUser(), rg.getPassword(), authenticationUri, rg.getAuthType(), timeout, logger);
						}
					} finally {
						// Must close stream
						if( response != null )
						{
							// On success, the finally block releases the response's connection
							// with the false flag.
							httpClient.cleanupConnections(response, false);
						}
							
						
					}
					i++;
				}			
				
				// A cancel during the retries also leaves the inner loop, so it must be checked
				// here or the same URL would be fetched again.
				if(queryURL == null || isCancelled)
	        		break;
			}
			
			// Taken from the handler after the last page, so it covers all the pages of this
			// fetch.
			fetchResources = handler.getResourceSize();
			
			logger.info(ETLMessages.getServerString("FETCHER_INFO_END", resource, fetchResources, sumReadTime, sumParsingTime));

		}
		return null;
	}
	
	/**
	 * Tries the given pattern first and falls back to DateUtil.parseDate if that parse fails. One
	 * hour is subtracted, and the result is formatted back in the given pattern.
	 */
	private String modifiedSincePushBack(String modifiedSince, String pattern){
		SimpleDateFormat dateformat = new SimpleDateFormat(pattern);
		Date date = null;
		try {
			date = dateformat.parse(modifiedSince);
		} catch (ParseException e) {
			date = DateUtil.parseDate(new StringBuilder(modifiedSince));
		}
		date.setTime(date.getTime()-DELTATIME_PUSHBACK_INTERVAL);
		modifiedSince = dateformat.format(date);
		return modifiedSince;
	}
	
	@Override
	public int getFetchResources() {
		// Holds zero after call() resets it and holds the handler's count once paging ends.
		return fetchResources;
	}
	
	/**
	 * Shutting the client down aborts any blocking request in call() before the base class cancels
	 * the future.
	 */
	@Override
	public<T> void cancel(Future<T> future){
		if(httpClient != null)
			httpClient.shutdown();
		super.cancel(future);
	}
}
