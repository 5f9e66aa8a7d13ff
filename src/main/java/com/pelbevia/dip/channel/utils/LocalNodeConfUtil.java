/*
 * Reads the local node's configuration in two shapes. getLocalConf takes one entry from
 * SystemJdbcTemplate.getLocalNodeConf and splits its comma-separated value into a list.
 * getAllLocalConf loads every row of the local_node_conf table into a name-to-value map.
 */
package com.pelbevia.dip.channel.utils;

import com.pelbevia.dip.database.SystemJdbcTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalNodeConfUtil {

	private static Logger logger = LoggerFactory.getLogger(LocalNodeConfUtil.class);
	/**直属下级*/
	public static final String SUBLEVEL_RESOURCE_VISUAL = "sublevel_resource_visual";
	/**上级*/
	public static final String HIGHLEVE_STATISTICS_VISUAL="highleve_statistics_visual";
	/**监测上级*/
	public static final String MONI_BY_PARENT="moniByParent";
	/**上级节点*/
	public static final String LOCAL_HIGHLEVEL="local_highlevel";
	/**本交换所节点的 local_code*/
	public static final String LOCAL_CODE="localCode";

	public static final String MNG_CODE = "mngCode";
	
	/**
	 * Returns a new list on each call. A missing key gives an empty list, and empty pieces are
	 * dropped, so "a,,b," yields [a, b]. The entry must be a String, or the cast throws.
	 */
	public static List<String> getLocalConf(String type){
		Map<String,Object> map = new HashMap<String,Object>();
		List<String> list = new ArrayList<String>();
		map = SystemJdbcTemplate.getLocalNodeConf();
		String str_list = (String) map.get(type);
		if(str_list == null){
			return list;
		}
		String values[] = str_list.split(",");
		for(String value : values){
			if(value!=null&&!value.isEmpty()){
				list.add(value);
			}
		}
		return list;
	}
	
	/**
	 * 获取所有本节点配置
	 */
	public static Map<String,String> getAllLocalConf() {
		String sql="select * from local_node_conf";
		try {
			List<Map<String, Object>> queryResult = SystemJdbcTemplate.findList(sql, null);
			Iterator<Map<String, Object>> iterator = queryResult.iterator();
			Map<String, String> values = new HashMap<>();
			String key, val;
			// Each row maps conf_name to conf_value. A null value is stored as "", and when a
			// conf_name repeats, the last row read wins.
			while(iterator.hasNext()) {
				Map<String, Object> jsonMap = iterator.next();
				key = (String) jsonMap.get("conf_name");
				val = jsonMap.get("conf_value") == null? "": (String)jsonMap.get("conf_value");
				values.put(key, val);
			}
			return values;
		}catch(Exception e) {
			logger.error("find all local_node_conf error:",e);
			return null;
		}
	}
	
	
}
