/*
 * Writes configuration rows from the database to one XML file per configured table under a
 * timestamped export folder, for all nodes, the nodes of chosen domains, a list of node ids, or
 * one node with explicit id ranges. Each public entry point first computes an expected file count
 * from the Config table maps, then writes the files through getFileSum, which calls the per-node
 * export methods, and finally saves an export_record row. Rows are read through configDao and
 * turned into XML by jaxb2Marshaller, both set through the setters, so both must be injected
 * before any export runs. Results go back to the caller as a JSON object with "res" and "msg".
 */
package com.pelbevia.config.service.impl;

import com.google.gson.Gson;
import com.pelbevia.config.dao.ConfigDao;
import com.pelbevia.config.model.ExpDomain;
import com.pelbevia.config.model.ExpLogicNode;
import com.pelbevia.config.model.ExportRecord;
import com.pelbevia.config.service.ExportService;
import com.pelbevia.config.util.BeanConfig;
import com.pelbevia.config.util.BeanWrap;
import com.pelbevia.config.util.Config;
import com.pelbevia.config.util.ExportUtil;
import com.pelbevia.context.PathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamResult;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

/**
 * Public methods catch every exception and report it in the returned JSON instead of throwing, so
 * callers must check "res".
 */
public class ExportServiceImpl implements ExportService {
	
	/**
	 * Shared static logger; messages for a single export run interleave with other runs if exports
	 * overlap.
	 */
	private static Logger logger = LoggerFactory.getLogger(ExportServiceImpl.class);
	/**
	 * Data access for node, domain and table queries and for saving the export record; null until
	 * setConfigDao is called.
	 */
	private ConfigDao configDao;

	/**
	 * Turns each BeanWrap of query rows into XML; null until setJaxb2Marshaller is called.
	 */
	private Jaxb2Marshaller jaxb2Marshaller;

	
	/**
	 * 全部节点数据导出，根据节点id导出相应数据
	 * @param configType 导出类型： 
	 * 			1. all：全部导出
	 * 			2. basis: 基础配置导出
	 * 			3. exchange: 数据交换导出
	 * 			4. resource:  资源管理配置导出
	 */
	@Override
	public JSONObject allExport(String configType) {
		JSONObject json = new JSONObject(); 
		try {
			logger.info("all export configType="+configType);
			// Every logic node takes part in a full export; an empty list yields an expected count
			// of 0 and no files.
			List<ExpLogicNode> logicNodeList = configDao.getAllLogicNodeIdAndNames();
			for(ExpLogicNode node:logicNodeList){
				logger.info("node name is "+node.getName());
				System.out.println("name................"+node.getName());
			}
			Date now = new Date();
			// The same Date is used for the folder prefix and for the record's export time, so
			// both agree.
			String prefix = ExportUtil.getAllPath(now);
			System.out.println(configType+"         ...............    "+prefix);
			// This overload only multiplies the node count by the size of the matching Config map;
			// no file is written until getFileSum runs next.
			Integer fileNum = export(logicNodeList,configType, prefix);
			logger.debug("应该导出文件数量:"+fileNum);
			
			// Writes the files and returns how many were marshalled, which can be lower than
			// fileNum when a path check or file open fails.
			int intSum = getFileSum(logicNodeList,configType, prefix);
			logger.debug("实际导出文件数量:"+intSum);
			
			// 构建导出记录
			buildExportRecord(now, prefix, logicNodeList.size(),logicNodeList,"all",configType,null);
			// "res" is true even when the two counts differ; the message carries both numbers so
			// the caller can compare them.
			json.put("res", true);
			json.put("msg", "应该导出文件数量:"+fileNum+",实际导出文件数量:"+intSum);
			return json;
		} catch (Exception e) {
			logger.error("全部导出error："+e.getMessage());
			json.put("res", false);
			json.put("msg", e.getMessage());
		}
		return json;
	}
	
	/**
	 * 根据域id导出域里面节点的数据
	 * @param ids
	 * @param configType 导出类型： 
	 * 			1. all：全部导出
	 * 			2. basis: 基础配置导出
	 * 			3. exchange: 数据交换导出
	 * 			4. resource:  资源管理配置导出
	 */
	@Override
	public JSONObject areaExport(String ids,String configType) {
		JSONObject json = new JSONObject(); 
		try {
			logger.info("area export,ids="+ids+" ,configType="+configType);
			String[] idArray = ids.split(",");
			Date now = new Date();
			// Each domain gets its own subfolder, prefix plus separator plus domain id, so nodes
			// of different domains never share a path.
			String prefix = ExportUtil.getAreaPath(now);
			Integer fileNum = 0;
			int intSum = 0;
			List<ExpLogicNode> allNodes = new ArrayList<ExpLogicNode>();
			if(idArray!=null && idArray.length>0){
				for(String domainId : idArray){
					ExpDomain domain = null;
					List<ExpLogicNode> logicNodes = null;
					// Id "0" is treated as a public domain holding every logic node, built in
					// memory rather than read from the database.
					if(domainId.equals("0")){
						domain = new ExpDomain();
						domain.setId("0");
						domain.setName("公共域");
						logicNodes = configDao.getAllLogicNodeIdAndNames();
					}else{
						// If no domain with this id exists, domain is null and domain.getId()
						// below throws once nodes are found, which the outer catch turns into a
						// failed result.
						domain = configDao.selectDomainById(domainId);
						logicNodes = configDao.getNodeByDomainId(domainId);
					}
					if(logicNodes!=null && logicNodes.size()>0){
						// Expected and actual counts add up across domains; a domain with no nodes
						// adds nothing and creates no folder.
						fileNum += export(logicNodes,configType, prefix+ File.separator + domain.getId());
						allNodes.addAll(logicNodes);
						intSum += getFileSum(logicNodes,configType, prefix+ File.separator + domain.getId());
						for(ExpLogicNode node:logicNodes){
							logger.info("node is "+node.getName());
						}
					}
				}
			}
			logger.debug("应该导出文件数量:"+fileNum);
			logger.debug("实际导出文件数量:"+intSum);
			
			// 构建导出记录
			buildExportRecord(now, prefix, allNodes.size(),allNodes,"area",configType,null);
			json.put("res", true);
			json.put("msg", "应该导出文件数量:"+fileNum+",实际导出文件数量:"+intSum);
		} catch (Exception e) {
			logger.error("按域导出error:"+e.getMessage());
			json.put("res", false);
			json.put("msg", e.getMessage());
		}
		 return json;
	}
	/**
	 * 根据节点id导出相应数据
	 * @param nodeIds
	 * @param configType 导出类型： 
	 * 			1. all：全部导出
	 * 			2. basis: 基础配置导出
	 * 			3. exchange: 数据交换导出
	 * 			4. resource:  资源管理配置导出
	 */
	@Override
	public JSONObject nodeExport(String nodeIds,String configType) {
		JSONObject json = new JSONObject(); 
		try {
			logger.info("node export,nodeIds="+nodeIds+",configType="+configType);
			// A comma-separated id string, for example "n1,n2", becomes two nodes.
			String[] idArray = nodeIds.split(",");
			List<ExpLogicNode> logicNodes = new ArrayList<ExpLogicNode>();
			if(idArray!=null && idArray.length>0){
				for(String nodeId : idArray){
					// Only the id is set; names are not loaded, since the file path and the SQL
					// parameter use just the id.
					ExpLogicNode logicNode = new ExpLogicNode();
					logicNode.setId(nodeId);
					logicNodes.add(logicNode);
				}
			}
			
			Date now = new Date();
			String prefix = ExportUtil.getNodePath(now);
			// For a configType outside the four known values export returns null, and getFileSum
			// then writes nothing and returns 0.
			Integer fileNum = export(logicNodes,configType, prefix);
			logger.debug("应该导出文件数量:"+fileNum);
			
			int intSum = getFileSum(logicNodes,configType, prefix);
			logger.debug("实际导出文件数量:"+intSum);
			
			// 构建导出记录
			buildExportRecord(now, prefix, logicNodes.size(),logicNodes,"node",configType,null);
			json.put("res", true);
			json.put("msg", "应该导出文件数量:"+fileNum+",实际导出文件数量:"+intSum);
		} catch (Exception e) {
			logger.error("按节点导出error:"+e.getMessage());
			json.put("res", false);
			json.put("msg", e.getMessage());
		}
		 return json;
	}
	
	/**
	 * 节点数据迁移导出，按map中给出的id范围导出单个节点的数据
	 * @param nodeIds
	 * @param configType 导出类型
	 * @param map 各类数据的id范围
	 */
	@Override
	public JSONObject nodeExport(String nodeIds,String configType, Map<String,String> map) {
		JSONObject json = new JSONObject(); 
		try {
			logger.info("node transfer export,nodeIds="+nodeIds+",configType="+configType);
			List<ExpLogicNode> logicNodes = new ArrayList<ExpLogicNode>();
			ExpLogicNode logicNode = new ExpLogicNode();
			// The whole nodeIds string is used as one node id here; it is not split on commas.
			logicNode.setId(nodeIds);
			logicNodes.add(logicNode);
			Date now = new Date();
			String prefix = ExportUtil.getNodePath(now);
			// The expected count is the number of transfer tables regardless of configType,
			// because exchaneExport below always uses Config.TRANSFER.
			Integer fileNum = Config.TRANSFER.size();
			logger.debug("应该导出文件数量:"+fileNum);
			
			// The three-argument overload runs the transfer path, where each table's SQL is
			// rebuilt from the id ranges in map.
			int intSum = exchaneExport(logicNode, prefix, map);
			logger.debug("实际导出文件数量:"+intSum);
			
			// 构建导出记录
			buildExportRecord(now, prefix, logicNodes.size(),logicNodes,"node",configType,map);
			json.put("res", true);
			json.put("msg", "应该导出文件数量:"+fileNum+",实际导出文件数量:"+intSum);
		} catch (Exception e) {
			logger.error("节点数据迁移导出error:"+e.getMessage());
			json.put("res", false);
			json.put("msg", e.getMessage());
		}
		 return json;
	}
	
	/**
	 * Dispatches on configType ignoring case; a null or unknown type writes nothing and returns 0.
	 * The returned sum counts files actually written across all nodes.
	 */
	private int getFileSum(List<ExpLogicNode> nodes, String configType,String prefix){
		int sum = 0;
		if(configType!=null){
			if("all".equalsIgnoreCase(configType)){
				for(ExpLogicNode logicNode : nodes){
					sum += allExport(logicNode,prefix);
				}
			}else if("basis".equalsIgnoreCase(configType)){
				for(ExpLogicNode logicNode : nodes){
					sum += baseExport(logicNode,prefix);
				}
			}else if("exchange".equalsIgnoreCase(configType)){
				for(ExpLogicNode logicNode : nodes){
					sum += exchaneExport(logicNode,prefix);
				}
			}else if("resource".equalsIgnoreCase(configType)){
				for(ExpLogicNode logicNode : nodes){
					sum += rdsExport(logicNode,prefix);
				}
			}
		}
		return sum;
	}
	/**
	 * 应该导出文件数量 
	 * 根据导出类型和节点数量得到应导出文件数量
	 * @param nodes
	 * @param configType
	 * @param prefix
	 * @return
	 */
	private Integer export(List<ExpLogicNode> nodes, String configType,String prefix){
		// Must match getFileSum case for case so the expected count uses the same table map as the
		// files that are written.
		if(configType!=null){
			if("all".equalsIgnoreCase(configType)){
				return nodes.size() * Config.ALL.size();
			}else if("basis".equalsIgnoreCase(configType)){
				return nodes.size() * Config.BASIS.size();
			}else if("exchange".equalsIgnoreCase(configType)){
				return nodes.size() * Config.EXCHANGE.size();
			}else if("resource".equalsIgnoreCase(configType)){
				return nodes.size() * Config.RESOURCE.size();
			}
		}
		// Callers receive null here; in areaExport, adding null to fileNum throws and the export
		// fails.
		return null;
		
	}
	/**
	 * Exports every table in Config.ALL for one node; the return is the number of files written
	 * for that node.
	 */
	private int allExport(ExpLogicNode node,String prefix){
		Map<String, BeanConfig> all = Config.ALL;
		int intBase = export(node,all,prefix);
		return intBase;
	}
	
	/**
	 * 基础配置导出
	 * @param node
	 * @param prefix
	 * @return
	 */
	private int baseExport(ExpLogicNode node,String prefix){
		Map<String, BeanConfig> basis = Config.BASIS;
		// 基础配置导出
		int intBase = export(node,basis,prefix);
		return intBase;
	}
	
	/**
	 * 数据交换导出
	 * @param node
	 * @param prefix
	 * @return
	 */
	private int exchaneExport(ExpLogicNode node,String prefix){
		Map<String, BeanConfig> exchange = Config.EXCHANGE;
		// 数据交换导出
		int intExc = export(node,exchange,prefix);
		return intExc;
	}
	
	/**
	 * 资源管理配置导出
	 * @param node
	 * @param prefix
	 * @return
	 */
	private int rdsExport(ExpLogicNode node,String prefix){
		Map<String, BeanConfig> resource = Config.RESOURCE;
		// 资源管理配置导出
		int intRds = export(node,resource,prefix);
		return intRds;
	}
	
	/**
	 * For each table config, writes prefix/nodeId/tableName.xml holding the rows of that table's
	 * query and counts the files written. Only FileNotFoundException is caught; any other
	 * exception from the query or marshalling propagates after the stream is closed and stops the
	 * remaining tables.
	 */
	private int export(ExpLogicNode node,Map<String, BeanConfig> beanConfigs,String prefix) {
		logger.info("start deal data to xml file.");
		// 标识导出成功0次
		int fileNum = 0;
		for(String key : beanConfigs.keySet()){
			BeanConfig beanConfig = beanConfigs.get(key);
			// 准备存储路径
			String filePath = prefix + File.separator + node.getId() + File.separator + beanConfig.getTableName() + ".xml";
			// A node id or table name that resolves outside prefix, such as one containing "..",
			// is skipped and not counted.
			if(!isUnderDir(prefix, filePath)){
				logger.error("export path outside export directory, node id:" + node.getId());
				continue;
			}
			ExportUtil.createFileAndDir(filePath);
			logger.debug("file path:" + filePath);
			File file = new File(filePath);
			FileOutputStream out = null;
			try{
				// Opening the stream truncates any earlier file of the same name before the query
				// runs.
				out = new FileOutputStream(file);
				//获取数据
				List<Object> data = getData(node,beanConfig);
				BeanWrap<Object> beanWrap = new BeanWrap<Object>();
				beanWrap.setBeanList(data);
				jaxb2Marshaller.marshal(beanWrap, new StreamResult(out));
				// Counted only after marshalling returns, so a file that failed part way is not
				// included in the sum.
				fileNum++;
				// Dropping references to the rows lets a large table's list be collected before
				// the next table is loaded.
				data = null;
				beanWrap.setBeanList(null);
			} catch (FileNotFoundException e) {
				logger.error("data to xml occur error:" + e.getMessage());
			}finally{
				if(out != null){
					try {
						out.close();
					} catch (IOException e) {
						logger.error("FileOutputStream close occur error:" + e.getMessage());
					}
				}
			}
		}
		logger.info("data to xml end.");
		return fileNum;
	}
	
	/**
	 * Compares canonical paths so that "." and ".." segments and symbolic links are resolved
	 * before the prefix test; an IOException while resolving counts as outside.
	 */
	private boolean isUnderDir(String dir, String filePath){
		try {
			// The trailing separator keeps a sibling such as "/exp2/a.xml" from matching base
			// "/exp".
			String base = new File(dir).getCanonicalPath() + File.separator;
			return new File(filePath).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Same shape as the two-argument exchaneExport but uses Config.TRANSFER and the id ranges in
	 * map instead of the node id.
	 */
	private int exchaneExport(ExpLogicNode node,String prefix,Map<String,String> map){
		Map<String, BeanConfig> transfer = Config.TRANSFER;
		// 数据迁移导出
		int intExc = exportTransfer(node,transfer,prefix,map);
		return intExc;
	}
	
	/**
	 * Mirrors export(node, beanConfigs, prefix) step for step, writing one XML file per transfer
	 * table, but builds each query from map through getData.
	 */
	private int exportTransfer(ExpLogicNode node,Map<String, BeanConfig> transfer,String prefix,Map<String,String> map) {
		logger.info("start transfer data to xml file.");
		// 标识导出成功0次
		int fileNum = 0;
		for(String key : transfer.keySet()){
			BeanConfig beanConfig = transfer.get(key);
			// 准备存储路径
			String filePath = prefix + File.separator + node.getId() + File.separator + beanConfig.getTableName() + ".xml";
			if(!isUnderDir(prefix, filePath)){
				logger.error("export path outside export directory, node id:" + node.getId());
				continue;
			}
			ExportUtil.createFileAndDir(filePath);
			logger.debug("file path:" + filePath);
			File file = new File(filePath);
			FileOutputStream out = null;
			try{
				out = new FileOutputStream(file);
				//获取数据
				List<Object> data = getData(node,beanConfig,map);
				BeanWrap beanWrap = new BeanWrap<>() ;
				beanWrap.setBeanList(data);
				jaxb2Marshaller.marshal(beanWrap, new StreamResult(out));
				fileNum++;
				data = null;
				beanWrap.setBeanList(null);
			} catch (FileNotFoundException e) {
				logger.error("transfer data to xml occur error:" + e.getMessage());
			}finally{
				if(out != null){
					try {
						out.close();
					} catch (IOException e) {
						logger.error("FileOutputStream close occur error:" + e.getMessage());
					}
				}
			}
		}
		logger.info("deal data to xml end.");
		return fileNum;
	}

	/**
	 * Runs the table's configured SQL. When isParam is true the node id is bound to every
	 * placeholder; otherwise the query runs with null parameters.
	 */
	private List<Object> getData(ExpLogicNode node,BeanConfig beanConfig){
		List<Object> list = null;
		if(beanConfig.isParam()){
			Object obj = node.getId();
			logger.debug("查询"+beanConfig.getTableName()+"参数值:"+obj);
			// Example: "select * from t where a=? or b=?" with node "n1" yields the parameter
			// array ["n1", "n1"].
			Object[] param = this.getParameter(beanConfig.getSelectSql(), obj).toArray();
			list = configDao.find(beanConfig.getSelectSql(),param,beanConfig.getClazz());
		}else{
			logger.debug("不带有参数的查询");
			list = configDao.find(beanConfig.getSelectSql(), null, beanConfig.getClazz());
		}
		return list;
	}
	
	/**
	 * Replaces the table's SQL with a select limited by the id list in map for that table's group,
	 * binding each id as a parameter. A table name not listed below keeps its configured SQL and
	 * runs with no parameters, because isParam is forced to false on the copy.
	 */
	private List<Object> getData(ExpLogicNode node,BeanConfig beanConfig,Map<String,String> map){
		List<Object> list = null;
		// a copy, so the shared Config entry keeps its SQL for later exports
		BeanConfig copy = new BeanConfig();
		copy.setTableName(beanConfig.getTableName());
		copy.setClazz(beanConfig.getClazz());
		copy.setSelectSql(beanConfig.getSelectSql());
		beanConfig = copy;
		// Parameters come from inClause, not from the node id, so the node-id binding of the
		// two-argument getData is turned off.
		beanConfig.setParam(false);
		// Filled by inClause as a side effect while each SQL string is built; its order matches
		// the order of the placeholders.
		List<Object> params = new ArrayList<Object>();
		// Several tables share one map key; for example datasource, node_datasource and
		// datasource_struct are all limited by the "datasource" ids.
		if("datasource".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from datasource where id in " + inClause(map.get("datasource"), params));
		}else if("node_datasource".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from node_datasource where datasource_id in " + inClause(map.get("datasource"), params));
		}else if("datasource_struct".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from datasource_struct where datasource_id in " + inClause(map.get("datasource"), params));
		}else if("res_task".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from res_task where taskId in " + inClause(map.get("res_task"), params));
		}else if("res_prop".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from res_prop where dbid in " + inClause(map.get("res_prop"), params));
		}else if("t_dip_prop_destnode".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from t_dip_prop_destnode where task_id in " + inClause(map.get("res_task"), params));
		}else if("t_dip_prop_table".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from t_dip_prop_table where PROP_ID in " + inClause(map.get("res_prop"), params));
		}else if("tab_condition".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from tab_condition where tab_id in (select dbid from t_dip_prop_table where PROP_ID in " + inClause(map.get("res_prop"), params) + ")");
		}else if("pub_resource".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from pub_resource where id in " + inClause(map.get("pub_resource"), params));
		}else if("pub_db_resource".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from pub_db_resource where pub_resource_id in " + inClause(map.get("pub_resource"), params));
		}else if("pub_db_res_table".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from pub_db_res_table where pub_resource_id in " + inClause(map.get("pub_resource"), params));
		}else if("sub_resource".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from sub_resource where id in " + inClause(map.get("sub_resource"), params));
		}else if("sub_db_resource".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from sub_db_resource where sub_resource_id in " + inClause(map.get("sub_resource"), params));
		}else if("sub_db_res_table".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from sub_db_res_table where sub_resource_id in " + inClause(map.get("sub_resource"), params));
		}else if("pub_sub_relation".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from pub_sub_relation where sub_id in " + inClause(map.get("sub_resource"), params));
		}else if("sub_db_res_relation".equals(beanConfig.getTableName())){
			// Child tables with no direct resource column are reached through a subquery on
			// sub_db_res_table, still limited by the "sub_resource" ids.
			beanConfig.setSelectSql("select * from sub_db_res_relation where sub_db_res_table_id in (select id from sub_db_res_table  where sub_resource_id in " + inClause(map.get("sub_resource"), params) + ")");
		}else if("pub_sub_table_mapp".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from pub_sub_table_mapp where sub_db_res_table_id in (select id from sub_db_res_table where sub_resource_id in " + inClause(map.get("sub_resource"), params) + ")");
		}else if("pub_sub_field_mapp".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from pub_sub_field_mapp where pub_sub_table_mapp_id in (select id from pub_sub_table_mapp where sub_db_res_table_id in (select id from sub_db_res_table where sub_resource_id in " + inClause(map.get("sub_resource"), params) + "))");
		}else if("pub_sub_dbsource_relation".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from pub_sub_dbsource_relation where sub_id in " + inClause(map.get("sub_resource"), params));
		}else if("pub_db_res_relation".equals(beanConfig.getTableName())){
			beanConfig.setSelectSql("select * from pub_db_res_relation where pub_db_resource_id in " + inClause(map.get("pub_resource"), params));
		}
		// An empty params list is passed as null; that happens for tables outside the list above
		// and when the map entry is null, in which case inClause returned "()".
		list = configDao.find(beanConfig.getSelectSql(), params.isEmpty() ? null : params.toArray(), beanConfig.getClazz());
		return list;
	}
	
	// 将形如('a','b')的id列表转为(?,?)占位符，id值加入params
	private String inClause(String ids, List<Object> params){
		// Example: "('a','b')" returns "(?,?)" and appends "a" and "b" to params; a null ids gives
		// "()" and adds nothing.
		StringBuilder sb = new StringBuilder("(");
		if(ids != null){
			String value = ids.trim();
			// Outer parentheses are optional, so "'a','b'" and "('a','b')" give the same result.
			if(value.startsWith("(") && value.endsWith(")")){
				value = value.substring(1, value.length() - 1);
			}
			for(String id : value.split(",")){
				String item = id.trim();
				// Quotes are stripped only when the item has both an opening and a closing quote;
				// unquoted ids such as 5 are bound as they are, as strings.
				if(item.length() >= 2 && item.startsWith("'") && item.endsWith("'")){
					item = item.substring(1, item.length() - 1);
				}
				// The builder holds only "(" before the first id, so a comma is added from the
				// second id on.
				if(sb.length() > 1){
					sb.append(",");
				}
				sb.append("?");
				params.add(item);
			}
		}
		sb.append(")");
		return sb.toString();
	}
	
	// 每个?占位符都用同一个参数值
	private List<Object> getParameter(String sql,Object param){
		List<Object> list = new ArrayList<Object>();
		Pattern p=Pattern.compile("\\?");
        Matcher match=p.matcher(sql);
        // Each match adds the same value, so the list length equals the number of "?" characters
        // in the SQL, including any inside string literals.
        while (match.find()) {
        	list.add(param);
        }
        return list;
	}
	
	/**
	 * Saves one export_record row describing the run. Callers pass the node count as fileNum, so
	 * exportCount holds the number of nodes. Any failure, including a missing map key, is logged
	 * with the record as JSON and not rethrown, so the caller still reports success.
	 */
	private void buildExportRecord(Date now,String prefix,Integer fileNum,
			List<ExpLogicNode> logicNodeList,String exportType,String configType,
			Map<String,String> map){
		logger.info("save exportRecord. now="+now+",prefix="+prefix+",fileNum="+fileNum+","
				+ "node size["+logicNodeList.size()+"],configType="+configType);
		ExportRecord exportRecord = new ExportRecord();
		try {
			exportRecord.setId(UUID.randomUUID().toString());
			exportRecord.setExportTime(now);
			// Callers pass logicNodeList.size() here, not the expected or actual file count.
			exportRecord.setExportCount(fileNum);
			exportRecord.setExportUrl(prefix);
			exportRecord.setType(exportType);
			exportRecord.setConfigType(configType);
			List<String> idList = new ArrayList<String>();
			for(ExpLogicNode logicNode : logicNodeList){
				logger.debug("node id is "+logicNode.getId());
				idList.add(logicNode.getId());
			}
			// Node ids joined by commas, for example "n1,n2"; for a full export this lists every
			// node.
			String ids = StringUtils.join(idList.toArray(), ",");
			exportRecord.setNodeId(ids);
			if(map!=null){
				// Strips quotes and parentheses so "('1','2')" is stored as "1,2". All five keys
				// must be present, or the NullPointerException skips the save through the catch
				// below.
				exportRecord.setDatasourceIds(map.get("datasource").replace("'","").replace("(","").replace(")",""));
				exportRecord.setTaskIds(map.get("res_task").replace("'","").replace("(","").replace(")",""));
				exportRecord.setPropIds(map.get("res_prop").replace("'","").replace("(","").replace(")",""));
				exportRecord.setPubIds(map.get("pub_resource").replace("'","").replace("(","").replace(")",""));
				exportRecord.setSubIds(map.get("sub_resource").replace("'","").replace("(","").replace(")",""));
			}
			configDao.save(exportRecord, "export_record");
			logger.debug("save exportRecord end.");
		} catch (Exception e) {
			// Logs the whole record so its data is not lost when the insert fails.
			Gson gson = new Gson();
			String json = gson.toJson(exportRecord);
			logger.error("save exportRecord error:"+json);
		}
	}

	public ConfigDao getConfigDao() {
		return configDao;
	}

	/**
	 * Injection point for the DAO; must run before any export, since every path queries through
	 * it.
	 */
	public void setConfigDao(ConfigDao configDao) {
		this.configDao = configDao;
	}

	public Jaxb2Marshaller getJaxb2Marshaller() {
		return jaxb2Marshaller;
	}

	/**
	 * Injection point for the marshaller, which must know the BeanWrap class and every row class
	 * the table configs return.
	 */
	public void setJaxb2Marshaller(Jaxb2Marshaller jaxb2Marshaller) {
		this.jaxb2Marshaller = jaxb2Marshaller;
	}

	


}
