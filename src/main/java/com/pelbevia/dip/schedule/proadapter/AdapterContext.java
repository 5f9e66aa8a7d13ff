/*
 * Keeps one process-wide registry of ProAdapter instances keyed by their getdapterType value;
 * setAdapters fills it and callers look adapters up by that type string.
 */
package com.pelbevia.dip.schedule.proadapter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
  * 类说明: 数据处理适配器上下文
  *
  */
public class AdapterContext
{
	private static AdapterContext intstance;
	private static Map<String, ProAdapter> adapters = new ConcurrentHashMap<>(); // 读取配置器集合

	public static AdapterContext getInstance() 
	{
		if (intstance == null) 
		{
			intstance = new AdapterContext();
		}
		return intstance;
	}

	/**
	 * 设置数据处理适配器集合
	 */
	public void setAdapters(List<ProAdapter> adpters) 
	{
		if (null != adpters && adpters.size() != 0) 
		{
			Iterator<ProAdapter> it = adpters.iterator();
			while (it.hasNext()) 
			{
				ProAdapter ad = it.next();
				// A later adapter with the same type replaces an earlier one, and the caller's
				// list is emptied as each entry is taken.
				adapters.put(ad.getdapterType(), ad);
				it.remove();
			}
		}
		adpters = null;
	}

	/**
	 * 获取读取配置器
	 */
	public ProAdapter getReadConfigAdapter(String type) 
	{
		return adapters.get(type);
	}
	
	public Map<String, ProAdapter> getAdapterMap() 
	{
		// The live map is returned, so changes made through it affect every later lookup.
		return adapters;
	}
}
