package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Status node in a tree: a map group may hold child statuses and derives its status and counters
 * from them, while a resource group keeps its own values.
 */
public class TaskStatusImpl extends NamedElementImpl implements TaskStatus {

	private boolean isMapGroup = true;
	private TaskStatusType statusType = TaskStatusType.Idle; // Default is Idle
	private AtomicLong startTime = null;
	private AtomicLong endTime = null;
	private AtomicLong retrievedResources = null;
	private AtomicLong processedResources = null;
	private AtomicLong failedResources = null;
	private AtomicLong insertedRows = null;
	private AtomicLong updatedRows = null;
	private List<TaskStatus> children = null; 
	/**
	 * Volatile so a cancel() from one thread is seen by getStatusType() readers on others without
	 * locking.
	 */
	private volatile boolean isCancelled = false;

	public TaskStatusImpl(String name, boolean isMapGroup) {
		super(name);
		this.isMapGroup = isMapGroup;
		this.startTime = new AtomicLong(0);
		this.endTime = new AtomicLong(0);
		this.retrievedResources = new AtomicLong(0);
		this.processedResources = new AtomicLong(0);
		this.failedResources = new AtomicLong(0);
		this.insertedRows = new AtomicLong(0);
		this.updatedRows = new AtomicLong(0);
	}

	@Override
	public boolean isMapGroup() {
		return isMapGroup;
	}

	@Override
	public TaskStatusType getStatusType() {
		// Cancellation outranks every stored or derived status, including Failed.
		if(isCancelled) { // if it was canceled, then return this cancel as its status
			return TaskStatusType.Cancelled;
		}
		
		if(isMapGroup) { //only mapping group is allowed to have children
			if(null == children) {
				return statusType; //if no children, return status directly
			} else {
				// A failed child writes Failed into this node's own field, so the group stays
				// Failed even after the child is removed or reset; other child states never change
				// it.
				for (TaskStatus child : children) { //any child is failed means Mapping Group is also failed
					if(TaskStatusType.Failed == child.getStatusType()) {
						statusType = TaskStatusType.Failed;
						break;
					}
				}
				return statusType;
			}			
		}
		else {
			return statusType; 
		}
	}

	@Override
	public void setStatusType(TaskStatusType statusType) {
		this.statusType = statusType;
	}	

	@Override
	public AtomicLong getStartTime() {
		return startTime;
	}

	@Override
	public void setStartTime(Long startTime) {
		this.startTime.set(startTime);
	}	

	/**
	 * Duration of a running task, with end time still 0, is measured up to now, e.g. start 1000
	 * with clock 4500 gives 3500.
	 */
	@Override
	public long getDurationTime() {
		long end = this.endTime.get();
		if(0 == end) {
			end = System.currentTimeMillis();
		}
		return end - this.startTime.get();
	}
	
	@Override
	public AtomicLong getEndTime() {
		return endTime;
	}

	@Override
	public void setEndTime(Long endTime) {
		this.endTime.set(endTime);
	}
	
	/**
	 * For a group with children the total is rebuilt from scratch on each call, one call at a
	 * time; a reader holding the counter may briefly see 0 or a partial sum while it is reset and
	 * re-added.
	 */
	@Override
	public synchronized AtomicLong getRetreivedResources() {
		if(isMapGroup) { //only mapping group is allowed to have children
			if(null != children) {
				this.retrievedResources.set(0);
				for (TaskStatus child : children) { //count from all children
					this.retrievedResources.addAndGet(child.getRetreivedResources().get());
				}
			}
		} 	
		
		// The live counter is returned, so callers can add to it directly; for a group with
		// children any such addition is overwritten on the next call.
		return this.retrievedResources; 
	}

	@Override
	public synchronized AtomicLong getProcessedResources() {
		if(isMapGroup) { //only mapping group is allowed to have children
			if(null != children) {
				this.processedResources.set(0);
				for (TaskStatus child : children) { //count from all children
					this.processedResources.addAndGet(child.getProcessedResources().get());
				}
			}
		}
		
		return this.processedResources;
	}

	@Override
	public synchronized AtomicLong getFailedResources() {
		if(isMapGroup) { //only mapping group is allowed to have children
			if(null != children) {
				this.failedResources.set(0);
				for (TaskStatus child : children) { //count from all children
					this.failedResources.addAndGet(child.getFailedResources().get());
				}
			}
		}
		
		return this.failedResources;
	}

	@Override
	public synchronized AtomicLong getInsertedRows() {
		if(isMapGroup) { //only mapping group is allowed to have children
			if(null != children) {
				this.insertedRows.set(0);
				for (TaskStatus child : children) { //count from all children
					this.insertedRows.addAndGet(child.getInsertedRows().get());
				}
			}
		}
		
		return this.insertedRows; 
	}

	@Override
	public synchronized AtomicLong getUpdatedRows() {
		if(isMapGroup) { //only mapping group is allowed to have children
			if(null != children) {
				this.updatedRows.set(0);
				for (TaskStatus child : children) { //count from all children
					this.updatedRows.addAndGet(child.getUpdatedRows().get());
				}
			}
		}
		
		return this.updatedRows;
	}	
	
	/**
	 * The list is created lazily and handed out as-is, so children are added by mutating the
	 * returned list; calling this also makes the child-summing getters start overwriting this
	 * node's counters.
	 */
	@Override
	public List<TaskStatus> getChildrenStatus() {
		if(null == this.children) {
			this.children = new ArrayList<TaskStatus>();
		}
		return this.children;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		if(isMapGroup) {
			sb.append("[MapGroup]");
			
		} else {
			sb.append("\t\t[ResourceGroup]");
		}
		
		sb.append("Name:").append(this.name == null ? "" : this.name);
		sb.append(" | Status: ").append(getStatusType());
		// An unset start time of 0 prints as the epoch date.
		sb.append(" | Start Time: ").append(new Date(this.startTime.get()));
		if(0 != this.endTime.get()) {
			sb.append(" | End Time: ").append(new Date(this.endTime.get()));
		}
		sb.append(" | Duration Time (milliseconds):").append(getDurationTime());
		sb.append(" | Retreived Resources: "); 
		if(isMapGroup) {
			sb.append(getRetreivedResources());
		} else  {
			// Resource groups read their fields directly, as no child sum applies.
			sb.append(this.retrievedResources);
		}
		sb.append(" | Processed Resources:");
		if(isMapGroup) {
			sb.append(getProcessedResources());
		} else {
			sb.append(this.processedResources);
		}
		sb.append(" | Failed Resources:"); 
		if(isMapGroup) {
			sb.append(getFailedResources());
		} else {
			sb.append(this.failedResources);
			
		} 
		sb.append(" | Inserted Rows:");
		if(isMapGroup) {
			sb.append(getInsertedRows());
		} else {
			sb.append(this.insertedRows);
		}	
		sb.append(" | Updated Rows:");
		if(isMapGroup) {
			sb.append(getUpdatedRows());
			
		} else {
			sb.append(this.updatedRows);
		}
		if(null != children) {
			for (TaskStatus child : children) {
				// Children print through their own toString, so nested groups expand recursively.
				sb.append("\n").append(child);
			}
		}
		
		if(isMapGroup) {
			sb.append("\n");
		}
		

		return sb.toString();
	}

	@Override
	public boolean isCancelled() {
		return isCancelled;
	}

	@Override
	public void cancel() {
		isCancelled = true;		
		if(null != children) {
			for (TaskStatus status : children) {
				if(status != null) {
					status.cancel();
				}
			}
		}
		
	}

}
