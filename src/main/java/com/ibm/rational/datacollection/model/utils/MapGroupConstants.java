package com.ibm.rational.datacollection.model.utils;

/**
 * Ids of the predefined map groups that the predefined scheduled data collections run. The
 * predefined mapping (conf/mapping) holds base resource groups only, so these lists are empty.
 */
public class MapGroupConstants {

	/**
	 * These are empty, so loops over them run no map group.
	 */
	public static final String[] ODS_MAPGROUPS = {};
	public static final String[] DATAMART_MAPGROUPS = {};
	public static final String[] LICENSES_MAPGROUPS = {};

	private MapGroupConstants() {
	}
}
