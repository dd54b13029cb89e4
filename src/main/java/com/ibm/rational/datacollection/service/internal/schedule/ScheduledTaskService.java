/*
 * Keeps an in-memory copy of the scheduled tasks stored as RDF resources in a JFS storage area,
 * and writes each change back to storage. initialize loads all tasks once, through a SPARQL query
 * and one fetch per result. getScheduledTask, modifyScheduledTask, createScheduledTask and
 * getScheduledTasks call initialize first, then work on the shared cache map and index list under
 * one read-write lock. Each task save or delete also rewrites a sync-point resource and records
 * the time, and each SPARQL query here asks for index results no older than that time. New task
 * ids come from a counter resource kept in the same storage area.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfSerializer;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.sparql.TemplateRegistry;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.rational.datacollection.service.internal.util.URIConverter;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.query.DefaultSparqlCollector;
import com.ibm.team.jfs.sdk.query.ISparqlBinding;
import com.ibm.team.jfs.sdk.query.ISparqlQuery;
import com.ibm.team.jfs.sdk.query.ISparqlQueryService;
import com.ibm.team.jfs.sdk.query.ISparqlSelectResult;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;

/**
 * ScheduledTaskService is the main interface to JFS-stored scheduled task. It
 * keep a copy of the stored tasks in cache.
 */
public final class ScheduledTaskService {

	/**
	 * Single shared instance; the private constructor keeps it the only one, so cache, index and
	 * lock are process-wide.
	 */
	public static final ScheduledTaskService INSTANCE = new ScheduledTaskService();

	/**
	 * Ids of internal bookkeeping resources kept in the same storage area as the tasks;
	 * deleteScheduledTask refuses them.
	 */
	private static final String SYNC_POINT = "SCHEDULES_SYNC_POINT"; //$NON-NLS-1$
	private static final String COUNTER = "COUNTER"; //$NON-NLS-1$
	/**
	 * Marks a sync point that could not be fetched; callers compare against it by identity, not by
	 * its time value.
	 */
	private static final Timestamp INVALID_STAMP = new Timestamp(0);
	/**
	 * Static and volatile so every thread sees the latest value; getQuerySyncPoint loads it
	 * lazily, and each save or delete replaces it.
	 */
	private static volatile Timestamp querySyncTimestamp = null;

	/**
	 * Tasks keyed by the id part of their URI; null until initialize succeeds.
	 */
	private Map<String, ScheduledTask> cache = null;
	/**
	 * Tasks that have a next run time, kept in the order of ScheduledTask's own comparison by
	 * binary-search insertion in updateNextTime.
	 */
	private List<ScheduledTask> index = null;
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private ScheduledTaskService() {
	}

	/**
	 * Loads every stored task once. Later calls return at once because both collections already
	 * exist; a call made while another thread loads waits for that load.
	 */
	public synchronized void initialize(JfsClient jfsClient) throws GeneralException {
		if (cache != null && index != null)
			return;
		cache = new HashMap<String, ScheduledTask>();
		index = new ArrayList<ScheduledTask>();

		ISparqlQueryService sparqlService = jfsClient
				.getService(ISparqlQueryService.class);
		IStorageService storageService = jfsClient
				.getService(IStorageService.class);

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("storageAreaUri", jfsClient.getScheduleFrontSideURL()); //$NON-NLS-1$

		// The write lock is held across the whole load, so other lock users never see a
		// half-filled cache.
		lock.writeLock().lock();
		try {
		String queryStr = TemplateRegistry.getInstance().getQuery(
				"DCS_SERVICE_QUERIES", "GET_ALL_SCHEDULED_TASKS", parameters);
			ISparqlQuery query = sparqlService.newQuery(queryStr);
			// The index time is the last recorded write, so tasks saved just before are included
			// in the results.
			query.setIndexTime(getQuerySyncPoint(jfsClient));
			query.setRetryFrequency(500, 3000);
			UriCollector uriCollector = new UriCollector();
			sparqlService.execute(query, uriCollector);

			long now = System.currentTimeMillis();
			// Each result URI is turned into its storage id, fetched, parsed as RDF and rebuilt
			// into a ScheduledTask; all tasks share one value of now when their next time is
			// computed.
			for (String uri : uriCollector.uris) {
				String id = URIConverter.getIdFromUri(uri);
				IResource resource = storageService.fetch(
						"com.ibm.rational.datacollection.schedule", id); //$NON-NLS-1$
				Model model = ModelFactory.createDefaultModel();
				model.read(resource.getContent(), null);
				ScheduledTask task = (ScheduledTask) RdfSerializer.load(model,
						uri, ScheduledTask.class);
				cache.put(id, task);
				// Runs with the write lock already held; the lock is reentrant, so updateNextTime
				// can take it again.
				updateNextTime(jfsClient, id, now);
			}
		} catch (Exception e) {
			// A failed load leaves no collections, so the next call loads again. Any other
			// exception is passed on wrapped in a GeneralException.
			cache = null;
			index = null;
			if (e instanceof GeneralException) {
				throw (GeneralException) e;
			}
			throw new ServiceException(e);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns clone() of the cached task rather than the cached object itself; an id not in cache
	 * throws ResourceNotFoundException.
	 */
	public ScheduledTask getScheduledTask(JfsClient jfsClient, String id)
			throws JfsException, GeneralException {
		initialize(jfsClient);
		lock.readLock().lock();
		try {
			ScheduledTask scheduledTask = cache.get(id);
			if (scheduledTask == null)
				throw new ResourceNotFoundException();
			return scheduledTask.clone();
		} finally {
			lock.readLock().unlock();
		}
	}

	public List<String> getScheduledTaskUriFromName(JfsClient jfsClient,
			String name) throws CommonException {
		// When the sync point could not be read (INVALID_STAMP), no query is made and an empty
		// list is returned.
		if (getQuerySyncPoint(jfsClient) == INVALID_STAMP)
			return Collections.emptyList();
		ISparqlQueryService sparqlService = jfsClient
				.getService(ISparqlQueryService.class);

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("name", name); //$NON-NLS-1$
		parameters.put("storageAreaUri", jfsClient.getScheduleFrontSideURL()); //$NON-NLS-1$

		try {
		String queryStr = TemplateRegistry.getInstance().getQuery(
				"DCS_SERVICE_QUERIES", "GET_RESOURCE_FOR_NAME", parameters);
			ISparqlQuery query = sparqlService.newQuery(queryStr);
			query.setIndexTime(getQuerySyncPoint(jfsClient));
			query.setRetryFrequency(500, 30000);
			UriCollector uriCollector = new UriCollector();
			sparqlService.execute(query, uriCollector);
			return uriCollector.uris;
		} catch (JfsException e) {
			// A JfsException from the query yields null rather than an empty list, so callers must
			// handle both.
			return null;
		}
	}

	/**
	 * The task must already be cached. Its old entry is dropped from both collections, and a clone
	 * is cached and placed in index with a fresh next time. Cache and index are updated before
	 * save writes to storage.
	 */
	public void modifyScheduledTask(JfsClient jfsClient,
			ScheduledTask scheduledTask) throws JfsException, IOException,
			GeneralException {
		initialize(jfsClient);
		lock.writeLock().lock();
		try {
			String id = URIConverter.getIdFromUri(scheduledTask.id);
			ScheduledTask previous = cache.remove(id);
			if (previous == null)
				throw new ResourceNotFoundException();
			index.remove(previous);

			scheduledTask = scheduledTask.clone();
			cache.put(id, scheduledTask);
			updateNextTime(jfsClient, id, System.currentTimeMillis());

			save(jfsClient, scheduledTask);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Recomputes a cached task's nextTime from schedule.getNextTime(time) and reinserts it in
	 * index. A task with no schedule, or with a next time of -1 or less, stays in cache but leaves
	 * index. The id must be in cache. TaskScheduler calls this after submitting a task.
	 */
	void updateNextTime(JfsClient jfsClient, String id, long time) {
		lock.writeLock().lock();
		try {

			ScheduledTask scheduledTask = cache.get(id);
			// Removing first keeps a task from appearing twice when it is reinserted.
			index.remove(scheduledTask);

			if (scheduledTask.schedule != null) {
				scheduledTask.nextTime = scheduledTask.schedule
						.getNextTime(time);
				if (scheduledTask.nextTime > -1) {
					// Insertion
					int idx = Collections.binarySearch(index, scheduledTask);
					// binarySearch returns -(insertion point)-1 when no equal element exists; for
					// example, -3 means insert at 2, which keeps index sorted.
					if (idx < 0)
						index.add(-idx - 1, scheduledTask);
					else
						index.add(idx, scheduledTask);
				}
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void createScheduledTask(JfsClient jfsClient,
			ScheduledTask scheduledTask) throws JfsException,
			NumberFormatException, IOException, GeneralException {
		initialize(jfsClient);

		// If the task already has an id, any cached and stored task with that id is deleted first;
		// deleteScheduledTask does nothing when the id is not cached.
		if (scheduledTask.id != null) {
			String id = URIConverter.getIdFromUri(scheduledTask.id);
			deleteScheduledTask(jfsClient, id);
		}
		lock.writeLock().lock();
		try {
			// A new id is the storage-area URL plus the next counter value. It is written onto the
			// caller's object before the clone is cached, so the caller sees it.
			if (scheduledTask.id == null)
				scheduledTask.id = jfsClient.getScheduleFrontSideURL() + "/" //$NON-NLS-1$
						+ generateId(jfsClient);
			String id = URIConverter.getIdFromUri(scheduledTask.id);

			scheduledTask = scheduledTask.clone();
			cache.put(id, scheduledTask);
			updateNextTime(jfsClient, id, System.currentTimeMillis());

			save(jfsClient, scheduledTask);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Serializes the task to RDF/XML bytes, saves them under the resource named by the task's id,
	 * then moves the sync point so later queries see this write.
	 */
	private void save(JfsClient jfsClient, ScheduledTask scheduledTask)
			throws JfsException, NumberFormatException, IOException,
			ServiceException {
		IStorageService storageService = jfsClient
				.getService(IStorageService.class);

		if (scheduledTask.id == null)
			scheduledTask.id = jfsClient.getScheduleFrontSideURL() + "/" //$NON-NLS-1$
					+ generateId(jfsClient);
		IResource resource = storageService.newResource(
				"com.ibm.rational.datacollection.schedule", //$NON-NLS-1$
				URIConverter.getIdFromUri(scheduledTask.id));
		Model rdfModel = RdfSerializer.serialize(scheduledTask);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		rdfModel.write(baos, "RDF/XML"); //$NON-NLS-1$
		byte[] content = baos.toByteArray();

		resource.setContent(new ByteArrayInputStream(content));
		// The length is taken from the serialized bytes, so it matches the stream content.
		resource.setContentLength(content.length);
		resource.setContentType("application/rdf+xml"); //$NON-NLS-1$
		resource.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		resource.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
		resource.setRevisionId("\"\"\"\"lastest\"\"\""); //$NON-NLS-1$

		storageService.save(resource);
		setQuerySyncPoint(jfsClient);
	}

	public void deleteScheduledTask(JfsClient jfsClient, String id)
			throws JfsException, GeneralException {
		// An id absent from cache changes nothing. Otherwise the task is removed from cache and
		// index, its stored resource is fetched and deleted, and the sync point is moved.
		if (SYNC_POINT.equals(id) || COUNTER.equals(id))
			throw new ServiceException(
					"ScheduledTask_ERROR_CannotDeleteInternalResource"); //$NON-NLS-1$

		lock.writeLock().lock();
		try {
			ScheduledTask scheduledTask = cache.remove(id);
			if (scheduledTask != null) {
				index.remove(scheduledTask);
				IStorageService storageService = jfsClient
						.getService(IStorageService.class);
				IResource resource = storageService.fetch(
						"com.ibm.rational.datacollection.schedule", id); //$NON-NLS-1$
				storageService.delete(resource);
				setQuerySyncPoint(jfsClient);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns clones of the leading run of index entries whose nextTime is above 0 and below time;
	 * the scan stops at the first entry outside that range. For example, nextTimes 200, 900, 1500,
	 * 300 with time 1000 return the first two.
	 */
	List<ScheduledTask> getScheduledTasks(JfsClient jfsClient, long time)
			throws GeneralException {
		initialize(jfsClient);
		lock.readLock().lock();
		try {
			List<ScheduledTask> tasks = new ArrayList<ScheduledTask>();
			int idx = 0;
			while (idx < index.size() && index.get(idx).nextTime > 0
					&& index.get(idx).nextTime < time)
				tasks.add(index.get(idx++).clone());
			return tasks;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Rewrites the empty sync-point resource and records the current local time in
	 * querySyncTimestamp, which each later query passes as its index time.
	 */
	private void setQuerySyncPoint(JfsClient jfsClient) throws JfsException {
		IStorageService storageService = jfsClient
				.getService(IStorageService.class);
		IResource resource = storageService.newResource(
				"com.ibm.rational.datacollection.schedule", SYNC_POINT); //$NON-NLS-1$
		resource.setContent(new ByteArrayInputStream(new byte[] {}));
		resource.setContentLength(0);
		resource.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
		resource.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		resource.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
		resource.setRevisionId("\"\"\"\"lastest\"\"\""); //$NON-NLS-1$
		storageService.save(resource);
		querySyncTimestamp = new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Reads the sync point only while none is held, taking the stored resource's modified time. If
	 * the fetch fails, INVALID_STAMP is kept and reused until setQuerySyncPoint replaces it.
	 */
	private Timestamp getQuerySyncPoint(JfsClient jfsClient) {
		if (querySyncTimestamp == null) {
			IStorageService storageService = jfsClient
					.getService(IStorageService.class);
			try {
				IResource resource = storageService.fetch(
						"com.ibm.rational.datacollection.schedule", SYNC_POINT); //$NON-NLS-1$
				querySyncTimestamp = (Timestamp) resource.getModified();
			} catch (JfsException e) {
				querySyncTimestamp = INVALID_STAMP;
			}
		}
		return querySyncTimestamp;
	}

	/**
	 * Collects the URI bound to the resource variable of each result row, in the order the rows
	 * arrive.
	 */
	private class UriCollector extends DefaultSparqlCollector {
		List<String> uris = new ArrayList<String>();

		@Override
		public boolean acceptResult(ISparqlSelectResult result) {
			ISparqlBinding binding = result.getBinding("resource"); //$NON-NLS-1$
			uris.add(binding.getURI());
			return true;
		}
	}

	/**
	 * Turns each row into a JSON object holding the id taken from the resource URI and the literal
	 * name.
	 */
	private class AllScheduledTasksCollector extends DefaultSparqlCollector {
		JSONArray json = new JSONArray();

		@Override
		public boolean acceptResult(ISparqlSelectResult result) {
			JSONObject taskJson = new JSONObject();
			ISparqlBinding binding = result.getBinding("resource"); //$NON-NLS-1$
			taskJson.put("id", URIConverter.getIdFromUri(binding.getURI()));
			binding = result.getBinding("name");
			taskJson.put("name", binding.getLiteralLexicalForm());
			json.add(taskJson);
			return true;
		}
	}

	// JFS resource ID generation:

	private long generateId(JfsClient jfsClient) throws JfsException,
			NumberFormatException, IOException {
		// Reads the counter resource as decimal text, adds one, saves it and returns the new
		// value; for example, a stored 41 gives 42. If the counter cannot be fetched, a new
		// resource is made starting from 0, so the first id is 1. Content that is not a number
		// throws NumberFormatException.
		IStorageService storageService = jfsClient
				.getService(IStorageService.class);
		IResource resource;
		long counter;
		try {
			resource = storageService.fetch("com.ibm.rational.datacollection.schedule", //$NON-NLS-1$
					COUNTER);
			counter = Long.parseLong(IOUtils.toString(resource.getContent()));
		} catch (JfsException e) {
			resource = storageService.newResource(
					"com.ibm.rational.datacollection.schedule", COUNTER); //$NON-NLS-1$
			resource.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
			resource.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
			resource.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
			counter = 0l;
		}
		counter++;
		byte[] content = String.valueOf(counter).getBytes("UTF-8"); //$NON-NLS-1$
		resource.setContentLength(content.length);
		resource.setContent(new ByteArrayInputStream(content));
		resource.setRevisionId("\"\"\"\"lastest\"\"\""); //$NON-NLS-1$
		storageService.save(resource);
		return counter;
	}

	/**
	 * Runs a type-filtered SPARQL query directly against the index, not the cache, and returns id
	 * and name pairs. Exceptions other than GeneralException are wrapped in
	 * TeamRepositoryException.
	 */
	public JSONArray getAllScheduledTasks(JfsClient jfsClient, String type) throws TeamRepositoryException, GeneralException{
		try {
		ISparqlQueryService sparqlService = jfsClient
				.getService(ISparqlQueryService.class);

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("storageAreaUri", jfsClient.getScheduleFrontSideURL()); //$NON-NLS-1$
		parameters.put("type", type); //$NON-NLS-1$

			String queryStr = TemplateRegistry.getInstance().getQuery(
					"DCS_SERVICE_QUERIES", "GET_ALL_SCHEDULED_TASKS_OF_TYPE", parameters);
		ISparqlQuery query = sparqlService.newQuery(queryStr);
		query.setIndexTime(getQuerySyncPoint(jfsClient));
		query.setRetryFrequency(500, 3000);
		AllScheduledTasksCollector collector = new AllScheduledTasksCollector();
		sparqlService.execute(query, collector);
		return collector.json;
		} catch (Exception e) {
			if (e instanceof GeneralException) {
				throw (GeneralException) e;
			}
			throw new TeamRepositoryException(e); 
		}
	}
}
