package com.ibm.rational.datacollection.service.internal;

import com.ibm.rational.datacollection.common.internal.IDataCollectionService;
import com.ibm.rational.datacollection.common.internal.Scheduler;
import com.ibm.rational.datacollection.service.internal.schedule.TaskScheduler;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;

/**
 * <li> An abstract implementation of {@linkplain IDataCollectionService}.
 * 
 */
public abstract class AbstractDataCollectionService extends TeamRawService implements IDataCollectionService {
	
	/**
	 * <li> Data Collection Service instance.
	 */
	public static volatile AbstractDataCollectionService INSTANCE = null;
	
	private TaskScheduler taskScheduler;
	
	/**
	 * <li> Construct an abstract {@linkplain IDataCollectionService} instance.
	 */
	public AbstractDataCollectionService() {
		this.taskScheduler = new TaskScheduler();
	}
	
	/**
	 * <li> Get the repository public URL without a trailing slash.
	 */
	public String getTeamRepositoryURL() {
		
		String result = getPublicRepositoryURL();
		if (result.endsWith("/")) { //$NON-NLS-1$
			result = result.substring(0, result.length() - 1);
		}
		
		return result;
	}
	
	/**
	 * <li> Get a peer service instance.
	 * 
	 * @param   serviceInterface
	 *            Peer service interface.
	 * 
	 * @return
	 *			Peer service instance.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getPeerService(Class<T> serviceInterface) {
		// Unchecked cast: a mismatch between the interface and the registered service shows up at
		// the caller, not here.
		return (T) getService(serviceInterface);
	}
	
	/**
	 * <li> Get the configured schedule hour.
	 * 
	 * @return
	 * 			Configuration property value <code>ScheduleJobTask.hour</code>.
	 * 
	 * @see com.ibm.rational.datacollection.common.internal.IDataCollectionService#getScheduleHour()
	 */
	public Integer getScheduleHour() {
		return getIntegerConfigProperty("ScheduleJobTask.hour"); //$NON-NLS-1$
	}
	
	/**
	 * <li> Get the repository URL from the request.
	 * 
	 * @return The repository URL in the request, without a trailing slash.
	 */
	public String getRequestTeamRepositoryURL() {
		
		String result = getRequestRepositoryURL();
		if (result.endsWith("/")) { //$NON-NLS-1$
			result = result.substring(0, result.length() - 1);
		}
		
		return result;
	}

	/**
	 * <li> Get the value of the service configuration property
	 * <code>initialized</code>.
	 * 
	 * @return
	 *         Service configuration property
	 *         <code>initialized</code> value.
	 */
	public Boolean fetchInitialziedConfigurationPropertyValue() {
		return getBooleanConfigProperty("initialized"); //$NON-NLS-1$
	}
	
	/**
	 * @return
	 *             {@link TaskScheduler}.
	 */
	public Scheduler getTaskScheduler() {
		return this.taskScheduler;
	}
	
	/**
	 * <li> Get database vendor name.
	 * 
	 * @return
	 * 			Database provider name, or null if not available.
	 */
	public String getDbVendor() {

		// Stays null when the connection pool service or its provider is not available, so callers
		// must handle null.
		String type = null;

		IConnectionPoolService connectionPoolService;
		connectionPoolService = (IConnectionPoolService) getService(IConnectionPoolService.class);
		if (connectionPoolService != null) {
			IDbProvider dbProvider = connectionPoolService.getProvider();
			if (dbProvider != null) {
				type = dbProvider.getName();
			}
		}

		return type;
	}
	
	/**
	 * <li> Get database connection string.
	 * 
	 * @return
	 * 			Database connection string.
	 */
	public String getConnectionString() {
		
		// Stays null when the connection pool service is not available.
		String connectionString = null;

		IConnectionPoolService connectionPoolService;
		connectionPoolService = (IConnectionPoolService) getService(IConnectionPoolService.class);
		if (connectionPoolService != null) {
			connectionString = connectionPoolService.getLoggableDatabaseLocation();
		}

		return connectionString;
	}
	
	/**
	 * INSTANCE is published before the scheduler starts; the startup thread polls INSTANCE to know
	 * the service is up.
	 */
	protected void activate() {
        super.activate();
        INSTANCE = this;
        taskScheduler.start();
    }
	
    /**
     * The scheduler is stopped before deactivation and INSTANCE is cleared last, so pollers see
     * null afterwards.
     */
    protected void deactivate() {
    	taskScheduler.stop();
        super.deactivate();
        INSTANCE = null;
    }
}
