package com.ibm.rational.datacollection.service;

import com.ibm.team.repository.service.setup.ISetupCompletionParticipant;

/**
 * <li> A {@linkplain ISetupCompletionParticipant} service used to access
 *      Warehouse database on server setup.
 * 
 */
public interface ISetupCompletionParticpantService extends ISetupCompletionParticipant {
	
	/**
	 * <li> Service ID.
	 */
	public static final String ID = "com.ibm.rational.datacollection.service.setupCompletionParticpantService"; //$NON-NLS-1$
}
