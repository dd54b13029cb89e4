/*
 * Named key used in a lookup. It carries a predicate, a not-match action that defaults to INSERT,
 * a lock flag, an optional transformation and a lazily created list of data filters. toString
 * joins these with " : " and appends the transformation and filters only when they are present.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.Transformation;

import java.util.ArrayList;
import java.util.List;

public class LookupKeyImpl extends NamedElementImpl implements LookupKey
{
	private boolean needLock = false;
	private Predicate predicate = null;
	/**
	 * A key whose action is never set behaves as INSERT.
	 */
	private NotMatchType notMatchType = NotMatchType.INSERT;
	private Transformation transform = null;
	private List<DataFilter> filters = null;
	
	public LookupKeyImpl(String name){
    	super(name);
    }
	
	public boolean needLock(){
		return needLock;
	}
	
	public void setNeedLock(boolean needLock){
		this.needLock = needLock;
	}
	
	public Predicate getPredicate(){
		return predicate;
	}
	
	public void setPredicate(Predicate predicate){
		this.predicate = predicate;
	}
	
	public NotMatchType getNotMatchType(){
		return notMatchType;
	}
	
	public void  setNotMatchType(NotMatchType notMatchType){
		this.notMatchType = notMatchType;
	}
		
	public Transformation getTransformation(){
		return transform;
	}
	
	public void setTransformation(Transformation transform){
		this.transform = transform;
	}
	
	@Override
	public List<DataFilter> getDataFilters(){
		if(this.filters == null){
			this.filters = new ArrayList<DataFilter>();
		}
		return this.filters;
	}
	
	/**
	 * Fields are joined with " : ", and a null name or predicate prints as "null". Filters are
	 * appended back to back, with no separator. Once getDataFilters has been called, an empty list
	 * still prints ": Filters []".
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(name).append(" : ").append(predicate).append(" : ")
		.append(notMatchType).append(" : ").append(needLock);
		if(transform != null){
			sb.append(" : Transformation [").append(transform).append("]");
		}
		if(filters != null){
			sb.append(": Filters [");
			for(DataFilter filter : filters){
				sb.append(filter);
			}
			sb.append("]");
		}
		return sb.toString();
	}
}
