/*
 * Named data-collection resource. It holds a relative URL, a base XPath, a statement, a lazily
 * created list of table mappings, an execution order that defaults to 0, and a full-load flag.
 * equals and toString look only at the identifying strings (URL, XPath, name and, for equals,
 * statement), not at the tables, order or load flag.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.TableMapping;

import java.util.ArrayList;
import java.util.List;

public class DCSResourceImpl extends NamedElementImpl implements DCSResource
{
	private String relativeURL = null;
	private String baseXPath = null;
	private String statement = null;
	private List<TableMapping> tables = null;
	
    private static final int DEFAULT_EXECUTION_ORDER = 0;
	/**
	 * Resources that never have an order set all share 0.
	 */
	private int executionOrder = DEFAULT_EXECUTION_ORDER;
	private boolean fullLoad = false;
	
	public String getRelativeURL(){
		return relativeURL;
	}
	
	public void setRelativeURL(String relativeURL){
		this.relativeURL = relativeURL;
	}
	
	public String getBaseXPath(){
		return baseXPath;
	}
	
	public void setBaseXPath(String baseXPath){
		this.baseXPath = baseXPath;
	}
	
	public String getStatement()
	{
		return statement;
	}
	
	public void setStatement(String statement)
	{
		this.statement = statement;
	}
	
	public List<TableMapping> getTableMappings()
	{
		// Creates the list on first access and hands back the live list, which callers fill
		// directly.
		if(tables == null)
			tables = new ArrayList<TableMapping>();
		
		return tables;
	}
	
	/**
	 * The instanceof test also rejects null. Two resources match when relative URL, base XPath,
	 * name and statement are all equal or both null. Table mappings, execution order and full load
	 * are not compared.
	 */
	public boolean equals(Object obj)
	{
		boolean result = false;
		if(obj instanceof DCSResource)
		{
			DCSResource objDCSR = (DCSResource)obj;
			if(((objDCSR.getRelativeURL() == null && relativeURL == null) || (relativeURL != null &&
               relativeURL.equals(objDCSR.getRelativeURL()))) &&
               ((objDCSR.getBaseXPath() == null && baseXPath == null) || (baseXPath != null && 
               baseXPath.equals(objDCSR.getBaseXPath()))) &&
               ((objDCSR.getName() == null && name == null) || (name != null && 
               name.equals(objDCSR.getName()))) &&
               ((objDCSR.getStatement() == null && statement == null) || (statement != null &&
               statement.equals(objDCSR.getStatement()))))
				result = true;
		}
		return result;
	}
	
	/**
	 * The name is printed only when non-empty. The URL/XPath pair is added when either is set,
	 * with a missing one shown as "NULL". For example, name "R", URL null and XPath "/a" gives "R
	 * : NULL : /a". No name and no URL or XPath gives an empty string.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if(name != null && name.length() > 0){
			sb.append(name);
		}
		if(relativeURL != null || baseXPath != null)
		{
			if(name != null && name.length() > 0){
				sb.append(" : ");
			}
			sb.append(relativeURL == null ? "NULL" : relativeURL);
			sb.append(" : ").append(baseXPath == null ? "NULL" : baseXPath);
		}
		return sb.toString();
	}
	
    /**
	 *<p>Get the resource execution load Order </p>
	 *
	 */   
	public int getExecutionOrder(){
		return executionOrder;
	}
	
	/**
	 * <p> Set execution load order for the resource. </p>
	 *
	 * @param executionOrder execution order value
	 */   
	public void setExecutionOrder(int executionOrder){
		this.executionOrder = executionOrder;
	}
	
	
	public boolean isFullLoad()
	{
		return fullLoad;
	}
	
	public void setFullLoad(boolean fullLoad){
		this.fullLoad = fullLoad;
	}
}
