/*
 * Copies a typed list element by element into a new List<Object>. Later changes to either list do
 * not affect the other.
 */
package com.pelbevia.config.util;

import java.util.ArrayList;
import java.util.List;

public class ObjectUtil<T> {
	
	private List<T> list;
	
	public ObjectUtil(List<T> list){
		this.list = list;
	}
	
	public List<Object> listToObjs(){
		List<Object> lt = new ArrayList<Object>();
		for(T e:list){
			lt.add(e);
		}
		
		return lt;
	}

	

}
