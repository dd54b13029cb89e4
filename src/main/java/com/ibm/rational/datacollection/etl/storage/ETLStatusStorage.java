/*
 * Keeps a process-wide registry of TaskStatus objects and their listeners in static maps, keyed by
 * map-group name. Each name gets its own fair read/write lock for its status and another for its
 * listener list, created lazily, while the global wholeLock write lock serializes registering,
 * finishing, failing and removing. taskFinish and taskFailed stamp missing end times over the
 * whole status tree and then notify every listener registered for that name. Where several locks
 * are taken, the order is always wholeLock, then the task lock, then the listener lock.
 */
package com.ibm.rational.datacollection.etl.storage;

import com.ibm.rational.datacollection.model.ITaskStatusListener;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ETLStatusStorage {
	
	/**
	 * Keys are the map-group names, which addTaskStatus takes from TaskStatus.getName().
	 */
	private final static ConcurrentMap<String, TaskStatus> taskStatusMaps = new ConcurrentHashMap<String, TaskStatus>();
	private final static ConcurrentMap<String, ReadWriteLock> taskRWLockMap = new ConcurrentHashMap<String, ReadWriteLock>();
	private final static ConcurrentMap<String, ReadWriteLock> listenersRWLockMap = new ConcurrentHashMap<String, ReadWriteLock>();
	private final static ConcurrentMap<String, List<ITaskStatusListener>> listenersMap = new ConcurrentHashMap<String, List<ITaskStatusListener>>();
	/**
	 * Fair, so waiting writers get the lock in arrival order; getTaskStatus and addListener do not
	 * take it at all.
	 */
	private final static ReadWriteLock wholeLock = new ReentrantReadWriteLock(true);
	
	public static void addListener(String mapGroup, final ITaskStatusListener listener) {
		// A null listener or a null or empty group name is silently ignored.
		if (listener != null && mapGroup != null && mapGroup.length() != 0) {
			ReadWriteLock listenersRWLock = getListenersLock(mapGroup);
			listenersRWLock.writeLock().lock();
			try {
				List<ITaskStatusListener> listeners = listenersMap.get(mapGroup);
				if (listeners == null) {
					listeners = new ArrayList<ITaskStatusListener>();
					// putIfAbsent keeps whatever list is already in the map, so a group's
					// listeners never end up split across two lists.
					List<ITaskStatusListener> tempListeners = listenersMap.putIfAbsent(mapGroup, listeners);
					if (tempListeners != null) {
						listeners = tempListeners;
					}
				}
				// A listener equal to one already registered is not added twice, so it is notified
				// once per event.
				if (!listeners.contains(listener)) {
					listeners.add(listener);
				}
			} finally {
				listenersRWLock.writeLock().unlock();
			}
		}
	}
	
	private static void setTaskEndTimeIfNotSet(final TaskStatus status) {
		if (status != null) {
		    // The instanceof test also rejects a null end time; only an AtomicLong still at 0
		    // counts as unset, so an end time already recorded is kept.
		    if(status.getEndTime() instanceof AtomicLong && status.getEndTime().longValue() == 0L) {
                status.setEndTime(System.currentTimeMillis());
            }
		    // Recursing over children stamps the whole status tree, not only the root.
		    for (TaskStatus child : status.getChildrenStatus()) {
		        setTaskEndTimeIfNotSet(child);
			}
		}
	}
	
	public static void taskFinish(String mapGroup) {
		if (mapGroup != null && mapGroup.length() != 0) {
			ReadWriteLock taskRWLock = getTaskLock(mapGroup);
			ReadWriteLock listenersRWLock = getListenersLock(mapGroup);
			// Same lock order as addTaskStatus and taskFailed, which keeps these calls from
			// deadlocking against each other.
			wholeLock.writeLock().lock();
			taskRWLock.readLock().lock();
			listenersRWLock.readLock().lock();
			try {
				TaskStatus status = taskStatusMaps.get(mapGroup);
				// The status is null for a name that was never registered; the helper tolerates
				// that, and listeners then receive null.
				setTaskEndTimeIfNotSet(status);
				List<ITaskStatusListener> listeners = listenersMap.get(mapGroup);
				if (listeners != null) {
					for (ITaskStatusListener listener : listeners) {
					    listener.taskFinish(status);
					}
				}
				
				// taskFinish does not remove its own entry, so the shared lock and index maps are
				// cleared only once removeStatusAndListener has emptied the registry.
				if (taskStatusMaps.size() == 0) {
				    MapGroupStorage.clearLockAndIndexMap();
				}
			} finally {
				listenersRWLock.readLock().unlock();
				taskRWLock.readLock().unlock();
				wholeLock.writeLock().unlock(); 
			}
		}
	}
	
	public static void taskFailed() {
        // Fails every registered task at once; the write lock on each task is needed because its
        // status type may be changed.
        wholeLock.writeLock().lock();
        try {
            Set<String> keys = taskStatusMaps.keySet();
            for (String key : keys) {
                ReadWriteLock taskRWLock = taskRWLockMap.get(key);
                ReadWriteLock listenersRWLock = getListenersLock(key);
                taskRWLock.writeLock().lock();
                listenersRWLock.readLock().lock();
                try {
                    TaskStatus status = taskStatusMaps.get(key);
                    // Only Running tasks become Failed; finished tasks keep their type, but every
                    // task still gets an end time and a listener notification.
                    if (status != null && TaskStatusType.Running == status.getStatusType()) {
                        status.setStatusType(TaskStatusType.Failed);
                    }
                    setTaskEndTimeIfNotSet(status);
                    List<ITaskStatusListener> listeners = listenersMap.get(key);
                    if (listeners != null) {
                        for (ITaskStatusListener listener : listeners) {
                            listener.taskFinish(status);
                        }
                    }
                } finally {
                    listenersRWLock.readLock().unlock();
                    taskRWLock.writeLock().unlock();
                }
            }
        } finally {
            wholeLock.writeLock().unlock();         
        }
	}
	
	/**
	 * Returns the status already stored under the same name if there is one, so the first
	 * registration wins; a null argument, or a status with a null or empty name, returns null.
	 */
	public static TaskStatus addTaskStatus(TaskStatus taskStatus) {
		TaskStatus result = null;
		if (taskStatus == null || taskStatus.getName() == null || taskStatus.getName().length() == 0) {
			return result;
		}
		String name = taskStatus.getName();
		wholeLock.writeLock().lock();
		// wholeLock is taken before the per-name lock, matching the order used everywhere else.
		ReadWriteLock taskRWLock = getTaskLock(name);
		taskRWLock.writeLock().lock();
		try {
			// For example, registering two statuses named A returns the first both times, and the
			// second is never stored.
			result = taskStatusMaps.putIfAbsent(name, taskStatus);
			if (result == null) {
				result = taskStatus;
			}
		} finally {
			taskRWLock.writeLock().unlock();
			wholeLock.writeLock().unlock();
		}
		return result;
	}
	
	/**
	 * Takes only the per-name read lock, so lookups do not wait on wholeLock; a null or empty name
	 * returns null.
	 */
	public static TaskStatus getTaskStatus(String mapGroup) {
		TaskStatus result = null;
		if (mapGroup == null || mapGroup.length() == 0) {
			return result;
		}
		ReadWriteLock taskRWLock = getTaskLock(mapGroup);
		taskRWLock.readLock().lock();
		try {
			result = taskStatusMaps.get(mapGroup);
		} finally {
			taskRWLock.readLock().unlock();
		}
		return result; 
	}
	
	/**
	 * Lazily creates a fair lock per name; putIfAbsent makes racing threads all end up with the
	 * same stored lock. Returns null for a null or empty name, so callers check the name first.
	 */
	private static ReadWriteLock getTaskLock(String mapGroup) {
		ReadWriteLock taskLock = null;
		if (mapGroup == null || mapGroup.length() == 0) {
			return taskLock;
		}
		taskLock = taskRWLockMap.get(mapGroup);
		if (taskLock == null) {
			taskLock = new ReentrantReadWriteLock(true);
			ReadWriteLock storedLock = taskRWLockMap.putIfAbsent(mapGroup, taskLock);
			if (storedLock != null) {
				taskLock = storedLock;
			}
		}
		return taskLock;
	}
	
	/**
	 * Same lazy, race-tolerant creation as getTaskLock, but for the listener lists.
	 */
	private static ReadWriteLock getListenersLock(String mapGroup) {
		ReadWriteLock listenersLock = null;
		if (mapGroup == null || mapGroup.length() == 0) {
			return listenersLock;
		}
		listenersLock = listenersRWLockMap.get(mapGroup);
		if (listenersLock == null) {
			listenersLock = new ReentrantReadWriteLock(true);
			ReadWriteLock storedLock = listenersRWLockMap.putIfAbsent(mapGroup, listenersLock);
			if (storedLock != null) {
				listenersLock = storedLock;
			}
		}
		return listenersLock;
	}
	
	/**
	 * With needLock false no lock of this class is taken, and the four map entries are removed
	 * without any synchronization here.
	 */
	public static void removeStatusAndListener(String mapGroup, boolean needLock) {
		if (mapGroup == null || mapGroup.length() == 0) {
			return;
		}
		if (needLock) {
			wholeLock.writeLock().lock();
		}
		try {
			ReadWriteLock taskRWLock = null;
			if (needLock) {
				taskRWLock = getTaskLock(mapGroup);
				taskRWLock.writeLock().lock();
			}
			try {
				taskStatusMaps.remove(mapGroup);
			} finally {
				if (taskRWLock != null && needLock) {
					taskRWLock.writeLock().unlock();
				}
			}
			// The lock entry is dropped only after its write lock is released; the next
			// getTaskLock for this name creates a fresh lock.
			taskRWLockMap.remove(mapGroup);
			
			ReadWriteLock listenersRWLock = null;
			if (needLock) {
				listenersRWLock = getListenersLock(mapGroup);
				listenersRWLock.writeLock().lock();
			}
			try {
				listenersMap.remove(mapGroup);
			} finally {
				if (listenersRWLock != null && needLock) {
					listenersRWLock.writeLock().unlock();
				}
			}
			// Removing both lock entries lets a later run under the same name start with new
			// locks.
			listenersRWLockMap.remove(mapGroup);
		} finally {
			if (needLock) {
				wholeLock.writeLock().unlock();
			}
		}
	}
}
