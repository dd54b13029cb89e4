package com.ibm.rational.datacollection.model.storage;

import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.utils.ModelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static registry of the parsed mapping: map groups by id and the shared base resource groups
 * (resource groups are reached through them), plus the run-wide surrogate key index and lock maps.
 */
public class MapGroupStorage {

	/** Prefix put before every warehouse schema name; null for none. */
	public static String DB_SCHEMA_PREFIX = null;

	/**
	 * Each map is swapped whole for an unmodifiable copy, so a reader that reads the field once
	 * per call sees either the old mapping or the new one, never a mix, without locking.
	 */
	private static volatile Map<String, MapGroup> mapGroups = Collections.emptyMap();
	private static volatile Map<String, BaseResourceGroup> baseResourceGroups = Collections.emptyMap();
	private static volatile boolean initialized = false;

	private final static ConcurrentMap<String, AtomicInteger> indexMap = new ConcurrentHashMap<String, AtomicInteger>();
	private final static ConcurrentMap<String, Lock> lockMap = new ConcurrentHashMap<String, Lock>();

	private MapGroupStorage() {
	}

	/**
	 * Replaces the whole content with a newly parsed mapping and marks the storage initialized.
	 */
	public static synchronized void setMapGroups(Map<String, MapGroup> mgs, Map<String, BaseResourceGroup> brgs) {
		// The maps are copied, so later changes to the caller's maps do not show here.
		// LinkedHashMap keeps the caller's iteration order.
		mapGroups = Collections.unmodifiableMap(new LinkedHashMap<String, MapGroup>(mgs));
		baseResourceGroups = Collections.unmodifiableMap(new LinkedHashMap<String, BaseResourceGroup>(brgs));
		// This is set after both maps, so a thread that reads it as true also sees both new maps
		// through the volatile write.
		initialized = true;
	}

	/**
	 * @return true once a mapping has been parsed into the storage
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * @return the map group of that id, or null
	 */
	public static MapGroup getMapGroup(String id) {
		return id == null ? null : mapGroups.get(id);
	}

	/**
	 * @return the ids of all map groups
	 */
	public static Set<String> getMapGroupURIs() {
		// This is a read-only view of the current map. A later setMapGroups does not change a set
		// already returned.
		return mapGroups.keySet();
	}

	/**
	 * @return the ids of the map groups that can run: SQL map groups, and map groups having an
	 *         available resource group in one of their base resource groups
	 */
	public static List<String> getAvailableMGs() {
		List<String> result = new ArrayList<String>();
		for (MapGroup mg : mapGroups.values()) {
			// SQL map groups count as available even with no resource group. Otherwise one
			// available resource group in any of the map group's base resource groups is enough.
			boolean available = mg instanceof SQLMapGroup;
			for (BaseResourceGroup brg : mg.getBaseResourceGroups()) {
				for (ResourceGroup rg : brg.getResourceGroups()) {
					available |= rg.isAvailable();
				}
			}
			// The name is added, in the mapping's order.
			if (available)
				result.add(mg.getName());
		}
		return result;
	}

	/**
	 * @return the shared base resource group of that name, or null
	 */
	public static BaseResourceGroup getBaseResourceGroupFromStorage(String brgName) {
		return brgName == null ? null : baseResourceGroups.get(brgName);
	}

	/**
	 * @return the resource group of that name in any base resource group, or null
	 */
	public static ResourceGroup getResourceGroupFromStorage(String rgName) {
		// When a name appears in several base resource groups, the first base resource group in
		// mapping order wins.
		for (BaseResourceGroup brg : baseResourceGroups.values()) {
			ResourceGroup rg = ModelUtil.getResourceGroupByName(brg.getResourceGroups(), rgName);
			if (rg != null)
				return rg;
		}
		return null;
	}

	/**
	 * Same lookup as {@link #getResourceGroupFromStorage(String)}.
	 */
	public static ResourceGroup getResourceGroup(String rgName) {
		return getResourceGroupFromStorage(rgName);
	}

	/**
	 * @return the resource group of that name in the named base resource group, or null
	 */
	public static ResourceGroup getResourceGroupFromBRG(String rgName, String brgName) {
		BaseResourceGroup brg = getBaseResourceGroupFromStorage(brgName);
		return brg == null ? null : ModelUtil.getResourceGroupByName(brg.getResourceGroups(), rgName);
	}

	/**
	 * @return the first resource group with that URL in the named base resource group, or null
	 */
	public static ResourceGroup getResourceGroupFromBRGByURL(String url, String brgName) {
		BaseResourceGroup brg = getBaseResourceGroupFromStorage(brgName);
		return brg == null ? null : ModelUtil.getResourceGroupByURL(brg.getResourceGroups(), url);
	}

	/**
	 * @return the run-wide map of qualified table name to its last surrogate key
	 */
	public static ConcurrentMap<String, AtomicInteger> getIndexMap() {
		// This is the live shared map, and callers change it in place.
		return indexMap;
	}

	/**
	 * @return the run-wide lock of that key (a table or lookup key), created on first use
	 */
	public static Lock getLock(String key) {
		// The plain get saves creating a lock when the key is known. putIfAbsent makes racing
		// threads end up with the same lock, and the losing thread's new lock is dropped. A null
		// key throws NullPointerException.
		Lock lock = lockMap.get(key);
		if (lock == null) {
			Lock newLock = new ReentrantLock();
			lock = lockMap.putIfAbsent(key, newLock);
			if (lock == null)
				lock = newLock;
		}
		return lock;
	}

	/**
	 * Empties the run-wide index and lock maps once no run is left.
	 */
	public static void clearLockAndIndexMap() {
		// Call this only when no run holds or waits on a lock. Afterwards getLock hands out a new
		// lock for the same key.
		indexMap.clear();
		lockMap.clear();
	}
}
