package com.pelbevia.config.service;

import java.util.Map;

import net.sf.json.JSONObject;

/**
 * Every export variant takes a type string and returns its result as a json-lib JSONObject.
 */
public interface ExportService {
	

	/**
	 * @Description 导出全部的方法
	 */
	JSONObject allExport(String type);
	/**
	 * @Description 导出节点配置信息的方法
	 * @param nodeId 节点id
	 * @return JSONObject
	 */
	JSONObject nodeExport(String nodeId,String type);
	/**
	 * @Description 导出发布区域配置信息的方法
	 * @param areaId 发布区主键id
	 * @return JSONObject
	 */
	JSONObject areaExport(String areaId,String type);
	JSONObject nodeExport(String nodeId,String type,Map<String,String> map);
}
