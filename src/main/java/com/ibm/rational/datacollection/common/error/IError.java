package com.ibm.rational.datacollection.common.error;

/**
 * An error reported by an external system, handed to an exception as its cause.
 */
public interface IError {

	/**
	 * @return the external system's description of the error
	 */
	String getMessage();
}
