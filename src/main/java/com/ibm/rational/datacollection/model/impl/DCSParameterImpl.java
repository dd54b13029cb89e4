/*
 * Named parameter that holds an arbitrary value and an optional transformation. equals compares
 * all three fields null-safely; toString prints them, including the transformation only when one
 * is set.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.DCSParameter;
import com.ibm.rational.datacollection.model.Transformation;

public class DCSParameterImpl extends NamedElementImpl implements DCSParameter
{
	private Object value = null;
	private Transformation transform = null;
	
    public DCSParameterImpl(String name){
    	super(name);
    }
    
	public Object getValue(){
		return value;
	}
	
	public void setValue(Object value){
		this.value = value;
	}
	
	public Transformation getTransformation(){
		return transform;
	}
	
	public void setTransformation(Transformation transform){
		this.transform = transform;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// A null name prints as empty, but a null value goes through append(Object) and prints as
		// "null".
		sb.append("Name: ").append(name == null ? "" : name).append(" | Value: ").append(value);
		if(transform != null){
			sb.append(" | Transformation : ").append(transform);
		}
		return sb.toString();
	}
	
	/**
	 * Two parameters are equal when value, name and transformation each match, with null equal to
	 * null. The value's own equals decides, so an Integer 1 and a Long 1 differ.
	 */
	public boolean equals(Object obj){
		boolean result = false;
		if(obj != null && obj instanceof DCSParameter){
			DCSParameter otherPara = (DCSParameter)obj;
			if( ( (otherPara.getValue() == null && value == null) || (value != null && value.equals(otherPara.getValue())))         &&
                ( (otherPara.getName() == null && name == null) || (name != null && name.equals(otherPara.getName())))            &&
                ( (otherPara.getTransformation() == null && transform == null) || (transform != null && transform.equals(otherPara.getTransformation()))))
                result = true;
		}
		return result;
	}
}
