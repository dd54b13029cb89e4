package com.ibm.rational.datacollection.common.model;

/**
 * Run state of a map group's collection job; the names are sent to clients as they are.
 */
public enum JobStatus {
	/**
	 * The lowercase names are the values sent to clients and matched by Enum.valueOf. Renaming a
	 * constant changes that value.
	 */
	idle, running, stopping
}
