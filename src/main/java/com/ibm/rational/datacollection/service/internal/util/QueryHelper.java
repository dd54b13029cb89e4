/*
 * Runs SPARQL queries through a JfsClient and turns each result feed into lists or a map of
 * resource data. Each public method fills a query template by replacing a placeholder with a URL
 * from the client. It sends the query as a POST, passing the incoming request's If-Modified-Since
 * header when there is one, and rejects any status but 200. It parses the body with
 * QueryResultModel, then walks each entry's named bindings. Whenever a response was obtained, it
 * is passed to client.finalizeResponse in a finally block. The methods differ in how they wrap
 * failures and how they filter or shape results.
 */
package com.ibm.rational.datacollection.service.internal.util;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.model.BaseResourceGroupBuilder;
import com.ibm.rational.datacollection.common.model.IQueryResult.IBinding;
import com.ibm.rational.datacollection.common.model.IQueryResult.IFeed;
import com.ibm.rational.datacollection.common.model.IQueryResult.IResultEntry;
import com.ibm.rational.datacollection.common.model.QueryResultModel;
import com.ibm.rational.datacollection.common.model.ResourceGroupBuilder;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Holds only constant templates and static methods, so no state is shared between calls.
 */
public class QueryHelper {
	/**
	 * Placeholder swapped by String.replace, which replaces every literal occurrence (not a
	 * regex), for a storage-area front-side URL.
	 */
	private static final String STORAGE_AREA_VAR = "${storage-area}";

	
	/**
	 * Placeholder for the front-side base URL, joined with no separator to each storage-area name,
	 * so "baseResourceGroup" is appended directly to the base value.
	 */
	private static final String FRONT_SIDE_BASE_VAR = "${front-side-base}";



	/**
	 * Both triple patterns are required, so a resource with no dc:title in the storage area is not
	 * returned.
	 */
	private static final String SPARQL_GET_BASE_RESOURCE_GROUP_COLLECTION =
		"PREFIX dc: <http://purl.org/dc/terms/>\n" +
		"SELECT ?resource ?title\n" +
		"WHERE {\n" +
		" ?resource dc:title ?title.\n" +
		" ?resource dc:isPartOf <" + STORAGE_AREA_VAR + ">\n" +
		"}";
	
	/**
	 * title, base, enabled, baseURL and etag are required; loadType and modifiedSince are
	 * optional, so those bindings can be missing from an entry. Rows are sorted by base so groups
	 * sharing a base resource group come out adjacent.
	 */
	private static final String SPARQL_GET_RESOURCE_GROUP_COLLECTION =
		"PREFIX dc: <http://purl.org/dc/terms/>\n" +
		"PREFIX dcs: <http://jazz.net/ns/dcs#>\n" +
		"PREFIX jazz: <http://jazz.net/xmlns/foundation/1.0/>\n" +
		"SELECT ?resource ?title ?base ?enabled ?etag ?baseURL ?loadType ?modifiedSince\n" +
		"WHERE {\n" +
		" ?resource dc:title ?title.\n" +
		" ?resource dcs:baseResourceGroup ?base.\n" +
		" ?resource dcs:enabled ?enabled.\n" +
		" ?resource dcs:baseURL ?baseURL.\n" +
		" ?resource jazz:etag ?etag.\n" +
		" optional {?resource dcs:loadType ?loadType.}\n" +
		" optional {?resource dcs:modifiedSince ?modifiedSince.}\n" +
		" ?resource dc:isPartOf <" + STORAGE_AREA_VAR + ">\n" +
		"} ORDER BY ASC(?base)";
	
	// This query is used to get all the resources of the mapping storage areas listed in the filter
	private static final String SPARQL_GET_ALL_MAPPING_RESOURCE_COLLECTION =
		"PREFIX dc: <http://purl.org/dc/terms/>\n" +
		"SELECT ?resource ?storagearea\n" +
		"WHERE {\n" +
		" ?resource dc:isPartOf ?storagearea.\n" +
		" FILTER ( ?storagearea=<" + FRONT_SIDE_BASE_VAR + "baseResourceGroup> || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "DBInfo> || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "mapGroup> || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "ODSTableMap> || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "resourceGroup> || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "tableInfo> || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "resourceInfo> || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "dimensionTableMap> || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "pureSQL> || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "factTableMap> || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "historyTableMap>)\n" +
		"}";
	
	/**
	 * enabled is optional so map groups without the flag still appear; queryMapGroupEnabledMap
	 * then defaults them to "false".
	 */
	private static final String SPARQL_GET_MAP_GROUP_ENABLED_MAP =
		"PREFIX dc: <http://purl.org/dc/terms/>\n" +
		"PREFIX dcs: <http://jazz.net/ns/dcs#>\n" +
		"SELECT ?resource ?enabled\n" +
		"WHERE {\n" +
		" ?resource dc:isPartOf <" + STORAGE_AREA_VAR + ">.\n" +
		" OPTIONAL { ?resource dcs:enabled ?enabled }\n" +
		"}";
	
	/**
	 * Sorted newest first by dc:created, and the created value is used again for time filtering in
	 * queryTaskCollection.
	 */
	private static final String SPARQL_GET_TASK_COLLECTION =
		"PREFIX dc: <http://purl.org/dc/terms/>\n" +
		"SELECT ?resource ?created\n" +
		"WHERE {\n" +
		" ?resource dc:isPartOf <" + STORAGE_AREA_VAR + ">.\n" +
		" ?resource dc:created ?created\n" +
		"} ORDER BY DESC(?created)";
		
	/**
	 * Returns one builder per result row with uri and title set. The catch block wraps everything
	 * thrown in the try, including the ServiceException for a bad status and any GeneralException
	 * from parsing, in a new ServiceException.
	 */
	public static List<BaseResourceGroupBuilder> queryBaseResourceGroupCollection(JfsClient client) throws GeneralException {
		HttpResponse response = null;
		try {
			String sparqlQuery = SPARQL_GET_BASE_RESOURCE_GROUP_COLLECTION.replace(STORAGE_AREA_VAR, client.getBaseResourceGroupFrontSideURL());

			// getRequest can be null when there is no incoming HTTP request; then no conditional
			// header is forwarded.
			String lastModified = (client.getRequest() != null)? client.getRequest().getHeader("If-Modified-Since"):null;
			response = client.runSparqlQuery(sparqlQuery, lastModified, HttpConstants.HttpMethod.POST);
			int responseStatusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200, 304 included, leads to an exception whose message is the
			// response body.
			if(responseStatusCode != HttpURLConnection.HTTP_OK) {
				throw new ServiceException(EntityUtils.toString(response.getEntity(),"UTF-8"));
			}

			HttpEntity entity = response.getEntity();
			String content = EntityUtils.toString(entity, "UTF-8");
			QueryResultModel result = new QueryResultModel();
			// initialize reports a parse failure by returning the exception instead of throwing
			// it; null means the content was read.
			Exception exception = result.initialize(content);
			if(null != exception) {
				if (exception instanceof GeneralException) {
					throw (GeneralException)exception;
				} else {
					// This TeamRepositoryException is caught at once by the catch below and
					// wrapped again in a ServiceException.
					throw new TeamRepositoryException(exception);   
				}
				
			}
			IFeed feed = result.getFeed();
			// A null feed or a feed with no entries yields Collections.emptyList(), which is
			// immutable, so callers must not add to the result.
			if (feed!=null) {
				List<IResultEntry> entries = feed.getEntries();
				if (entries.size() > 0) {
					ArrayList<BaseResourceGroupBuilder> ret = new ArrayList<BaseResourceGroupBuilder>();
					for (IResultEntry entry : entries) {
						BaseResourceGroupBuilder builder = new BaseResourceGroupBuilder();
						List<IBinding> bindings = entry.getBindings();
						// Bindings are matched by SPARQL variable name. Null or unknown names are
						// skipped, and the builder is added even if no resource binding set its
						// uri.
						for (IBinding binding : bindings) {
							String name = binding.getName();
							if(null != name) {
								if(name.equals("resource")) {
									builder.setUri(binding.getUri());
								}
								else if(name.equals("title")) {
									builder.setTitle(binding.getLexicalValue());
								}
							}
						}
						ret.add(builder);
					}
					return ret;
				}
			}
			return Collections.emptyList();

		} catch (Exception ex) {
			throw new ServiceException(ex);
		} finally {
			// Errors from finalizeResponse are swallowed so they neither replace the returned list
			// nor mask an exception already being thrown.
			if (response != null) {
				try {
					client.finalizeResponse(response);
				} catch(Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Returns one fully populated builder per row. A GeneralException raised anywhere in the try
	 * is rethrown unchanged; any other exception, including the TeamRepositoryException for a bad
	 * status, is wrapped in a new TeamRepositoryException.
	 */
	public static List<ResourceGroupBuilder> queryResourceGroupCollection(JfsClient client) throws TeamRepositoryException, GeneralException {
		HttpResponse response = null;
		try {
			String sparqlQuery = SPARQL_GET_RESOURCE_GROUP_COLLECTION.replace(STORAGE_AREA_VAR, client.getResourceGroupFrontSideURL());

			String lastModified = (client.getRequest() != null)? client.getRequest().getHeader("If-Modified-Since"):null;
			response = client.runSparqlQuery(sparqlQuery, lastModified, HttpConstants.HttpMethod.POST);
			int responseStatusCode = response.getStatusLine().getStatusCode();
			if(responseStatusCode != HttpURLConnection.HTTP_OK) {
				throw new TeamRepositoryException(EntityUtils.toString(response.getEntity(),"UTF-8"));
			}

			HttpEntity entity = response.getEntity();
			String content = EntityUtils.toString(entity, "UTF-8");
			QueryResultModel result = new QueryResultModel();
			Exception exception = result.initialize(content);
			if(null != exception) {
				if (exception instanceof GeneralException) {
					throw (GeneralException)exception;
				} else {
					throw new TeamRepositoryException(exception);
				}
			}
			IFeed feed = result.getFeed();
			if (feed!=null) {
				List<IResultEntry> entries = feed.getEntries();
				if (entries.size() > 0) {
					ArrayList<ResourceGroupBuilder> ret = new ArrayList<ResourceGroupBuilder>();
					for (IResultEntry entry : entries) {
						ResourceGroupBuilder builder = new ResourceGroupBuilder();
						List<IBinding> bindings = entry.getBindings();
						for (IBinding binding : bindings) {
							String name = binding.getName();
							if (name != null) {
								if (name.equals("resource")) {
									builder.setUri(binding.getUri());
								} else if (name.equals("title")) {
									builder.setTitle(binding.getLexicalValue());
								} else if (name.equals("base")) {
									// base holds the URI of the base resource group, so it is read
									// with getUri rather than as a literal.
									builder.setBaseResourceGroupUri(binding
											.getUri());
								} else if (name.equals("enabled")) {
									builder.setEnabled(binding.getLexicalValue());
								} else if (name.equals("etag")) {
									builder.setEtag(binding.getLexicalValue());
								} else if (name.equals("baseURL")) {
									builder.setBaseURL(binding.getLexicalValue());
								} else if (name.equals("loadType")) {
									// loadType and modifiedSince setters run only when the
									// optional patterns matched; otherwise the builder keeps
									// whatever default it has.
									builder.setLoadType(binding.getLexicalValue());
								} else if (name.equals("modifiedSince")) {
									builder.setModifiedSince(binding.getLexicalValue());
								}
							}
						}
						ret.add(builder);
					}
					return ret;
				}
			}
			return Collections.emptyList();

		} catch (Exception ex) {
			if (ex instanceof GeneralException) {
				throw (GeneralException)ex;
			} else {
				throw new TeamRepositoryException(ex);
			}
		} finally {
			if (response != null) {
				try {
					client.finalizeResponse(response);
				} catch(Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Convenience overload that reads If-Modified-Since from the client's current request, or uses
	 * null, before delegating.
	 */
	public static List<String> queryAllMappingResourceCollection(JfsClient client) throws GeneralException {
		String lastModified = (client.getRequest() != null)? client.getRequest().getHeader("If-Modified-Since"):null;
		return queryAllMappingResourceCollection(client, lastModified);
	}
	
	/**
	 * lastModified is forwarded unchanged and may be null. The result is the URI of every resource
	 * in the listed mapping storage areas.
	 */
	public static List<String> queryAllMappingResourceCollection(JfsClient client, String lastModified) throws GeneralException {
		HttpResponse response = null;
		try {
			// Uses the URI converter's front-side base, so every filtered storage area shares that
			// one prefix.
			String sparqlQuery = SPARQL_GET_ALL_MAPPING_RESOURCE_COLLECTION.replace(FRONT_SIDE_BASE_VAR, client.getURIConverter().getFrontSideBaseURL());

			response = client.runSparqlQuery(sparqlQuery, lastModified, HttpConstants.HttpMethod.POST);
			int responseStatusCode = response.getStatusLine().getStatusCode();
			if(responseStatusCode != HttpURLConnection.HTTP_OK) {
				// Unlike the other methods, the error carries a message key with the status code
				// and body as arguments. It is still rewrapped by the catch below.
				throw new ServiceException("QueryHelper_ERROR_SPARQL_RESPONSE_NOT_OK", String.valueOf(responseStatusCode), EntityUtils.toString(response.getEntity(),"UTF-8"));
			}

			HttpEntity entity = response.getEntity();
			String content = EntityUtils.toString(entity, "UTF-8");
			QueryResultModel result = new QueryResultModel();
			Exception exception = result.initialize(content);
			if(null != exception) {
				if (exception instanceof GeneralException) {
					throw (GeneralException)exception;
				} else {
					throw new ServiceException(exception);
				}
			}
			IFeed feed = result.getFeed();
			if (feed!=null) {
				List<IResultEntry> entries = feed.getEntries();
				if (entries.size() > 0) {
					ArrayList<String> ret = new ArrayList<String>();
					for (IResultEntry entry : entries) {
						List<IBinding> bindings = entry.getBindings();
						for (IBinding binding : bindings) {
							String name = binding.getName();
							if (name != null) {
								if (name.equals("resource")) {
									// Only the resource URI is kept; the storagearea binding is
									// ignored, so results are not grouped by area.
									ret.add(binding.getUri());
								}
							}
						}
					}
					return ret;
				}
			}
			return Collections.emptyList();

		} catch (Exception ex) {
			throw new ServiceException(ex);
		} finally {
			if (response != null) {
				try {
					client.finalizeResponse(response);
				} catch(Exception ex) {
					// Unlike the other methods, a finalize failure is thrown here. Because it is
					// thrown from finally, it replaces an already returned list or any exception
					// already propagating.
					throw new ServiceException(ex);
				}
			}
		}
	}
	
	/**
	 * Maps each map group's id, the last path segment of its URI, to its enabled lexical value.
	 */
	public static Map<String, String> queryMapGroupEnabledMap(JfsClient client) throws TeamRepositoryException, GeneralException {
		HttpResponse response = null;
		try {
			String sparqlQuery = SPARQL_GET_MAP_GROUP_ENABLED_MAP.replace(STORAGE_AREA_VAR, client.getMapGroupFrontSideURL());

			String lastModified = (client.getRequest() != null)? client.getRequest().getHeader("If-Modified-Since"):null;
			response = client.runSparqlQuery(sparqlQuery, lastModified, HttpConstants.HttpMethod.POST);
			int responseStatusCode = response.getStatusLine().getStatusCode();
			if(responseStatusCode != HttpURLConnection.HTTP_OK) {
				throw new TeamRepositoryException(EntityUtils.toString(response.getEntity(),"UTF-8"));
			}
			
			// Created before parsing, so an empty but mutable HashMap is returned when the feed is
			// null or empty, unlike the empty immutable lists of the other methods.
			Map<String, String> ret = new HashMap<String, String>();

			HttpEntity entity = response.getEntity();
			String content = EntityUtils.toString(entity, "UTF-8");
			QueryResultModel result = new QueryResultModel();
			Exception exception = result.initialize(content);
			if(null != exception) {
				if (exception instanceof GeneralException) {
					throw (GeneralException)exception;
				} else {
					throw new TeamRepositoryException(exception);
				}
			}
			IFeed feed = result.getFeed();
			if (feed!=null) {
				List<IResultEntry> entries = feed.getEntries();
				if (entries.size() > 0) {
					for (IResultEntry entry : entries) {
						List<IBinding> bindings = entry.getBindings();
						String uri = null;
						String enabled = null;
						for (IBinding binding : bindings) {
							String name = binding.getName();
							if (null != name) {
								if (name.equals("resource")) {
									uri = binding.getUri();
								} else if (name.equals("enabled")) {
									enabled = binding.getLexicalValue();
								}
							}
						}
						// Rows with no resource binding are dropped, since there is no id to key
						// them by.
						if (uri != null) {
							// only keep mapId here
							String mapId = uri.substring(uri.lastIndexOf("/")+1);
							// A missing optional enabled binding is stored as "false".
							enabled = (enabled != null? enabled : "false");
							ret.put(mapId, enabled);
						}
					}
				}
			}
			
			return ret;

		} catch (Exception ex) {
			if (ex instanceof GeneralException) {
				throw (GeneralException)ex;
			} else {
				throw new TeamRepositoryException(ex);
			}
		} finally {
			if (response != null) {
				try {
					client.finalizeResponse(response);
				} catch(Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Returns task URIs whose created time lies within the bounds, newest first. Bounds are
	 * inclusive because only strictly later or earlier times are rejected, and a null bound
	 * disables that side. For example, beforeTime 10:00 and created 10:00 is kept.
	 */
	public static List<String> queryTaskCollection(JfsClient client, Date beforeTime, Date afterTime) throws TeamRepositoryException, GeneralException {
		HttpResponse response = null;
		try {
			String sparqlQuery = SPARQL_GET_TASK_COLLECTION.replace(STORAGE_AREA_VAR, client.getTaskFrontSideURL());

			String lastModified = (client.getRequest() != null)? client.getRequest().getHeader("If-Modified-Since"):null;
			// do not do paging and run this query, -1 means no paging
			response = client.runSparqlQuery(sparqlQuery, -1, lastModified, HttpConstants.HttpMethod.POST, -1);
			int responseStatusCode = response.getStatusLine().getStatusCode();
			if(responseStatusCode != HttpURLConnection.HTTP_OK) {
				throw new TeamRepositoryException(EntityUtils.toString(response.getEntity(),"UTF-8"));
			}

			HttpEntity entity = response.getEntity();
			String content = EntityUtils.toString(entity, "UTF-8");
			QueryResultModel result = new QueryResultModel();
			Exception exception = result.initialize(content);
			if(null != exception) {
				if (exception instanceof GeneralException) {
					throw (GeneralException)exception;
				} else {
					throw new TeamRepositoryException(exception);
				}
			}
			IFeed feed = result.getFeed();
			if (feed!=null) {
				List<IResultEntry> entries = feed.getEntries();
				if (entries.size() > 0) {
					ArrayList<String> ret = new ArrayList<String>();
					for (IResultEntry entry : entries) {
						List<IBinding> bindings = entry.getBindings();
						String uri = null;
						boolean isAdded = true;
						for (IBinding binding : bindings) {
							String name = binding.getName();
							if(null != name) {
								if(name.equals("resource")) {
									uri = binding.getUri();
								}
								else if(name.equals("created")) {
									String created = binding.getLexicalValue();
									// The fully qualified name selects the DateUtil in the model
									// utils package, not the same-package DateUtil used in the
									// paged overload below.
									Date createdTime = com.ibm.rational.datacollection.model.utils.DateUtil.parseDate(new StringBuilder(created));
									// Either check can clear isAdded, and neither can set it back,
									// so a row must pass both bounds.
									if (beforeTime!=null && createdTime.after(beforeTime)) {
										isAdded = false;
									}
									if (afterTime!=null && createdTime.before(afterTime)) {
										isAdded = false;
									}
								}
							}
						}
						// A row is kept only if it passed the time checks and carried a resource
						// URI.
						if (isAdded && uri!=null) {
							ret.add(uri);
						}
					}
					return ret;
				}
			}
			
			return Collections.emptyList();

		} catch (Exception ex) {
			if (ex instanceof GeneralException) {
				throw (GeneralException)ex;
			} else {
				throw new TeamRepositoryException(ex);
			}
		} finally {
			if (response != null) {
				try {
					client.finalizeResponse(response);
				} catch(Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Paged variant: no time filtering, and pageSize is forwarded instead of the -1 used by the
	 * other overload.
	 */
	public static List<String> queryTaskCollection(JfsClient client, int pageSize) throws TeamRepositoryException, GeneralException {
		HttpResponse response = null;
		try {
			String sparqlQuery = SPARQL_GET_TASK_COLLECTION.replace(STORAGE_AREA_VAR, client.getTaskFrontSideURL());

			String lastModified = null; 
			if (client.getRequest() != null) {
				lastModified = client.getRequest().getHeader("If-Modified-Since");
			}
			
			//if the request does not provide If-Modified-Since, then we use current date time as if-Modified-Since
			if (lastModified == null) {
				// Formatted in RFC 822 form, the date format HTTP headers use, so this query is
				// always sent with a conditional header.
				lastModified = DateUtil.formatTimeRFC822(new Date());
			}
			
			response = client.runSparqlQuery(sparqlQuery, pageSize, lastModified, HttpConstants.HttpMethod.POST, -1);
			int responseStatusCode = response.getStatusLine().getStatusCode();
			if(responseStatusCode != HttpURLConnection.HTTP_OK) {
				throw new TeamRepositoryException(EntityUtils.toString(response.getEntity(),"UTF-8"));
			}

			HttpEntity entity = response.getEntity();
			String content = EntityUtils.toString(entity, "UTF-8");
			QueryResultModel result = new QueryResultModel();
			Exception exception = result.initialize(content);
			if(null != exception) {
				if (exception instanceof GeneralException) {
					throw (GeneralException)exception;
				} else {
					throw new TeamRepositoryException(exception);
				}
			}
			IFeed feed = result.getFeed();
			if (feed!=null) {
				List<IResultEntry> entries = feed.getEntries();
				if (entries.size() > 0) {
					ArrayList<String> ret = new ArrayList<String>();
					for (IResultEntry entry : entries) {
						List<IBinding> bindings = entry.getBindings();
						// Rows with no resource binding add nothing, so the list can be shorter
						// than the number of entries.
						for (IBinding binding : bindings) {
							String name = binding.getName();
							if(name != null) {
								if(name.equals("resource")) {
									ret.add(binding.getUri());
									// only the first resource binding of an entry is taken
									break;
								}
							}
						}
					}
					return ret;
				}
			}
			
			// Empty immutable list when the feed is null or has no entries.
			return Collections.emptyList();

		} catch (Exception ex) {
			if (ex instanceof GeneralException) {
				throw (GeneralException)ex;
			} else {
				throw new TeamRepositoryException(ex);
			}
		} finally {
			// Finalize errors are ignored here, as in every method except
			// queryAllMappingResourceCollection.
			if (response != null) {
				try {
					client.finalizeResponse(response);
				} catch(Exception ex) {
				}
			}
		}
	}
}
