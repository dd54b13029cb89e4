package com.ibm.rational.datacollection.service.internal;

import com.ibm.rational.datacollection.service.ISetupCompletionParticpantService;
import com.ibm.team.repository.service.AbstractService;

/**
 * <li> A {@linkplain ISetupCompletionParticpantService} service implementation used
 *      to access Warehouse database on server setup.
 * 
 */
public class SetupCompletionParticpantService extends AbstractService implements
		ISetupCompletionParticpantService {
	
	/**
	 * <li> Activate service.
	 */
	protected void activate() {
		super.activate();
    }
	
	/**
	 * <li> Invoked when server setup is completed successfully.
	 * 
	 * @see com.ibm.team.repository.service.setup.ISetupCompletionParticipant#run()
	 */
	public void run() {
		// Passes true so the thread waits for the warehouse setup instead of giving up.
		ServiceInitializer.initializeService(true);
	}

	/**
	 * <li> Should run.
	 * 
	 * @see com.ibm.team.repository.service.setup.ISetupCompletionParticipant#shouldRun()
	 */
	public boolean shouldRun() {
		// Always runs, so every completed setup starts a new initialization thread.
		return true;
	}
}
