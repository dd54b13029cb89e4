// Stand-in for the host's storage/query SDK API: only the members the service calls.
package com.ibm.team.jfs.sdk.common;

/**
 * The asked resource does not exist.
 */
public class ResourceNotFoundException extends JfsException {

	private static final long serialVersionUID = 1L;
}
