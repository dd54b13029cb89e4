/*
 * Copies string lists and sets into a target collection, clearing and reusing a supplied target or
 * creating a new ArrayList or HashSet when it is null.
 */
package com.ibm.rational.datacollection.etl.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskUtil {
	/**
	 * copy list to list
	 */
	public static List<String> copyStringList(List<String>source, List<String> target){
		
		List<String> result=null;
		// A non-null target is cleared even when source is null or empty, so the result is then
		// empty.
		if(target==null){
			result=new ArrayList<String>();
		}else{
			result=target;
			result.clear();
		}
		
		if((source==null)||(source.size()==0)){
			return result;
		}
		
		for(String sourceEle: source ){
			result.add(sourceEle);
		}
		return result;
		
	}
	
	/**
	 * copy set to set
	 */
	public static Set<String> copyStringSet(Set<String> source,Set<String> target){
		Set<String> result=null;
		if(target==null){
			result=new HashSet<String>();
		}else{
			result=target;
			result.clear();
			
		}
			
		
		if((source==null)||(source.size()==0)){
			return result;
		}
		
		for(String sourceEle: source ){
			result.add(sourceEle);
		}
		
		return result;
	}
}
