/*
 * Rewrites exported configuration rows so they can be imported under another logic node and
 * organisation. Each public method takes a map from table name to row objects, casts each row to
 * the model class for its table, and changes it in place. Ids are translated through cmpResult, a
 * map from table name to old/new id pairs, by getNewId. Node ids are swapped from the source node
 * to the target node, and owner, org and name fields are replaced or given the organisation name
 * from ChangeParam as a suffix. The change methods return the same map, or null when the map or
 * param is null, while changeStatue only resets enable, status and deployed flags.
 */
package com.pelbevia.config.util;

import com.pelbevia.config.model.ExpDataStruct;
import com.pelbevia.config.model.ExpDatasource;
import com.pelbevia.config.model.ExpDomainDatasource;
import com.pelbevia.config.model.ExpLogicNode;
import com.pelbevia.config.model.ExpPubDBResRelation;
import com.pelbevia.config.model.ExpPubDbResTable;
import com.pelbevia.config.model.ExpPubDbResource;
import com.pelbevia.config.model.ExpPubResource;
import com.pelbevia.config.model.ExpPubSubDbSourceRelation;
import com.pelbevia.config.model.ExpPubSubFieldMapp;
import com.pelbevia.config.model.ExpPubSubRelation;
import com.pelbevia.config.model.ExpPubSubTableMapp;
import com.pelbevia.config.model.ExpRdsDbSource;
import com.pelbevia.config.model.ExpRdsFile;
import com.pelbevia.config.model.ExpRdsFolder;
import com.pelbevia.config.model.ExpRdsPubService;
import com.pelbevia.config.model.ExpRdsServerSource;
import com.pelbevia.config.model.ExpRdsSourcePub;
import com.pelbevia.config.model.ExpRdsSourceSub;
import com.pelbevia.config.model.ExpRdsSubService;
import com.pelbevia.config.model.ExpRdsTableColumn;
import com.pelbevia.config.model.ExpRdsTableResource;
import com.pelbevia.config.model.ExpResProp;
import com.pelbevia.config.model.ExpResTask;
import com.pelbevia.config.model.ExpSubDBResRelation;
import com.pelbevia.config.model.ExpSubDbResTable;
import com.pelbevia.config.model.ExpSubDbResource;
import com.pelbevia.config.model.ExpSubResource;
import com.pelbevia.config.model.ExpTDipPropDestnode;
import com.pelbevia.config.model.ExpTDipPropTable;
import com.pelbevia.config.model.ExpTabCondition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeUtil {
	private static Logger logger = LoggerFactory.getLogger(ChangeUtil.class);
	/**
	 * 数据源change
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, List<Object>> baseChange(Map<String, List<Object>> result,ChangeParam param,
			Map<String,List<IdWrap>> cmpResult){
		// Rows are changed in place, so the returned map is the same instance the caller passed in
		// and the caller's objects already carry the new values.
		if(result == null || param == null)
			return null;
		logger.info("基础change().result ="+result.keySet().toString());
		// Cross references between tables are translated through cmpResult rather than through
		// rows already changed here, so the order in which map entries are visited does not change
		// the outcome.
		for(Map.Entry<String, List<Object>> entry : result.entrySet()){
			String tableName = entry.getKey();
			List<Object> rows = entry.getValue();
			// Null table names, null row lists and empty lists are skipped without error.
			if(tableName != null && rows != null && rows.size() != 0){
				for(int i = 0; i < rows.size(); i ++){
					// The table name decides which model class each row is cast to, so every row
					// under a known table name must be that class or the cast throws.
					if(tableName.equals("datasource_struct")){
						ExpDataStruct expDataStruct = (ExpDataStruct) rows.get(i);
						expDataStruct.setLogic_node_id(param.getTargetNode());
					    // The struct's datasource id goes through the same datasource pairs as the
					    // datasource row's own id below, so the two stay linked after import.
					    expDataStruct.setDatasource_id(getNewId("datasource", expDataStruct.getDatasource_id(), cmpResult));
					}else if (tableName.equals("datasource")) {
						ExpDatasource expDatasource = (ExpDatasource) rows.get(i);
						// The org name is added as a suffix, e.g. name "orders" with org "north"
						// becomes "orders_north".
						expDatasource.setName(expDatasource.getName()+"_"+param.getOrgName());
						expDatasource.setId(getNewId("datasource", expDatasource.getId(), cmpResult));
						
					}else if (tableName.equals("domain_datasource")) {
						ExpDomainDatasource expDomainDatasource = (ExpDomainDatasource) rows.get(i);
						expDomainDatasource.setId(getNewId("domain_datasource", expDomainDatasource.getId(), cmpResult));
						expDomainDatasource.setDatasource_id(getNewId("datasource", expDomainDatasource.getDatasource_id(), cmpResult));
						expDomainDatasource.setDomain_id(getNewId("domain", expDomainDatasource.getDomain_id(), cmpResult));
					}
				}
			}
		}

		return result;
	}
	/**
	 * 数据库资源目录change
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, List<Object>> resourceChange(Map<String, List<Object>> result,ChangeParam param,
			Map<String,List<IdWrap>> cmpResult){
		if(result == null || param == null)
			return null;
		logger.info("资源目录change().result ="+result.keySet().toString());
		for(Map.Entry<String, List<Object>> entry : result.entrySet()){
			String tableName = entry.getKey();
			List<Object> rows = entry.getValue();
			if(tableName != null && rows != null && rows.size() != 0){
				for(int i = 0; i < rows.size(); i ++){
				  if (tableName.equals("rds_db_source")) {
					  ExpRdsDbSource rdsDbSource = (ExpRdsDbSource)rows.get(i);
					  // The directory entry's database id is translated through the datasource
					  // pairs, tying it to the datasource rows handled in baseChange.
					  rdsDbSource.setDb_id(getNewId("datasource", rdsDbSource.getDb_id(), cmpResult));
					  rdsDbSource.setLogic_node_id(param.getTargetNode());
					  rdsDbSource.setCre_user(param.getUserId());
					  rdsDbSource.setOrg_id(param.getOrgId());
					  rdsDbSource.setLogic_node_name(param.getTargetNodeName());
					  rdsDbSource.setDb_name(rdsDbSource.getDb_name()+"_"+param.getOrgName());
					 
				 }
				  else if(tableName.equals("rds_table_resource")){
					  ExpRdsTableResource rdsTableResource = (ExpRdsTableResource)rows.get(i);
					  // Table resources point at the directory entries, so their db id is
					  // translated through the rds_db_source pairs.
					  rdsTableResource.setDb_id(getNewId("rds_db_source", rdsTableResource.getDb_id(), cmpResult));
					  rdsTableResource.setCre_user(param.getUserId());
					  rdsTableResource.setOrgan_name(param.getOrgName());
					  String pubId = rdsTableResource.getPub_id();
					  // Only a non-empty pub id is translated; null and "" are left unchanged.
					  if(pubId!=null&&!"".equals(pubId)){
						  rdsTableResource.setPub_id(getNewId("pub_resource", pubId, cmpResult));
					  }
					  rdsTableResource.setName(rdsTableResource.getName()+"_"+param.getOrgName());
					  
					
				  }else if(tableName.equals("rds_table_column")){
					  ExpRdsTableColumn rdsTableColumn = (ExpRdsTableColumn)rows.get(i);
					  rdsTableColumn.setTable_res_id(getNewId("rds_table_resource", rdsTableColumn.getTable_res_id(), cmpResult));

				  }else if(tableName.equals("rds_folder")){
					  ExpRdsFolder rdsFolder = (ExpRdsFolder)rows.get(i);
					  rdsFolder.setLogic_node_id(param.getTargetNode());
					  rdsFolder.setCre_user(param.getUserId());
					  rdsFolder.setOrg_id(param.getOrgId());
					  rdsFolder.setLogic_node_name(param.getTargetNodeName());
					  String pubId = rdsFolder.getPub_id();
					  if(pubId!=null&&!"".equals(pubId)){
						  // A folder's pub id is translated through the res_task pairs, a file's
						  // through rds_source_pub and a server's through pub_resource.
						  rdsFolder.setPub_id(getNewId("res_task", pubId, cmpResult));
					  }
					  rdsFolder.setFolder_name(rdsFolder.getFolder_name()+"_"+param.getOrgName());
					 
				  }else if(tableName.equals("rds_file")){
					  ExpRdsFile rdsFile = (ExpRdsFile)rows.get(i);
					  rdsFile.setLogic_node_id(param.getTargetNode());
					  rdsFile.setLogic_node_name(param.getTargetNodeName());
					  rdsFile.setCre_user(param.getUserId());
					  rdsFile.setOrg_id(param.getOrgId());
					  String pubId = rdsFile.getPub_id();
					  if(pubId!=null&&!"".equals(pubId)){
						  rdsFile.setPub_id(getNewId("rds_source_pub", pubId, cmpResult));
					  }
					 
					  rdsFile.setFile_name(rdsFile.getFile_name()+"_"+param.getOrgName());
				  }else if(tableName.equals("rds_server_source")){
					  ExpRdsServerSource rdsServerSource = (ExpRdsServerSource)rows.get(i);
					  rdsServerSource.setCharge_org_id(param.getOrgId());
					  rdsServerSource.setCre_user(param.getUserId());
					  String pubId = rdsServerSource.getPub_id();
					  if(pubId!=null&&!"".equals(pubId)){
						  rdsServerSource.setPub_id(getNewId("pub_resource", pubId, cmpResult));
					  }
					 
				  }else if(tableName.equals("rds_source_pub")){
					  ExpRdsSourcePub rdsSourcePub = (ExpRdsSourcePub)rows.get(i);
					  rdsSourcePub.setCre_user(param.getUserId());
					  rdsSourcePub.setOrg_id(param.getOrgId());
					  rdsSourcePub.setOrg_name(param.getOrgName());
					  String type = rdsSourcePub.getSource_type();
					  // The source type chooses which table's pairs translate source_id, e.g. type
					  // "2" maps the id through the rds_file pairs.
					  String sourceTable=getSourceTable(type);
					  
					  rdsSourcePub.setSource_id(getNewId(sourceTable, rdsSourcePub.getSource_id(), cmpResult));
					  
					  // String.replace swaps every occurrence of the source node id, so an accept
					  // list "n1,n2" with source n1 and target n9 becomes "n9,n2"; the field must
					  // be non-null.
					  rdsSourcePub.setAccept_org_id(rdsSourcePub.getAccept_org_id().replace(param.getSourceNode(), param.getTargetNode()));
					  String pubId = rdsSourcePub.getPub_id();
					  if(pubId!=null&&!"".equals(pubId)){
						  // The type is dereferenced here, so a row with a non-empty pub id needs
						  // a non-null source type. Type "2" takes the row's own id as its pub id,
						  // and types other than 1, 2 and 4 keep the pub id unchanged.
						  if(type.equals("1")){
							  rdsSourcePub.setPub_id(getNewId("pub_resource", pubId, cmpResult));
						  }else if(type.equals("2")){
							rdsSourcePub.setPub_id(rdsSourcePub.getId());
						  }else if(type.equals("4")){
							  rdsSourcePub.setPub_id(getNewId("res_task", pubId, cmpResult)); 
						}
					  }
					  // Looks up the source node's name among the logic_node rows of the same
					  // export, which must be present. An empty name means no match and leaves the
					  // accept names unchanged.
					  String nodeName = getNodeName("logic_node", param.getSourceNode(), result);
					  if(!"".equals(nodeName)){
						  rdsSourcePub.setAccept_org_name(rdsSourcePub.getAccept_org_name().replace(nodeName, param.getTargetNodeName()));
					  }
				  }else if(tableName.equals("rds_source_sub")){
					  ExpRdsSourceSub rdsSourceSub = (ExpRdsSourceSub)rows.get(i);
				 // When the subscribing node is the source node, the subscriber fields move to the
				 // param user and org, and the creator fields move as well only when creator and
				 // subscriber were the same user.
				 if(rdsSourceSub.getSub_node_id()!=null&&rdsSourceSub.getSub_node_id().equals(param.getSourceNode())){
					 if(rdsSourceSub.getCre_user().equals(rdsSourceSub.getSub_user())){
						  rdsSourceSub.setCre_user(param.getUserId());
						  rdsSourceSub.setOrg_id(param.getOrgId());
						  rdsSourceSub.setOrg_name(param.getOrgName());
				 }

					 rdsSourceSub.setSub_user(param.getUserId());
					  rdsSourceSub.setSub_org_id(param.getOrgId());
					  rdsSourceSub.setSub_org_name(param.getOrgName());
				}else{
					// Otherwise the creator fields are reassigned on both branches, and the
					// subscriber fields follow only for source types other than "4" whose creator
					// and subscriber were the same user. The creator user must be non-null on
					// every path.
					if((!rdsSourceSub.getSource_type().equals("4"))
							&&rdsSourceSub.getCre_user().equals(rdsSourceSub.getSub_user())){
					 rdsSourceSub.setSub_user(param.getUserId());
					  rdsSourceSub.setSub_org_id(param.getOrgId());
					  rdsSourceSub.setSub_org_name(param.getOrgName());
					  rdsSourceSub.setCre_user(param.getUserId());
					  rdsSourceSub.setOrg_id(param.getOrgId());
					  rdsSourceSub.setOrg_name(param.getOrgName());
					}else{

						  rdsSourceSub.setCre_user(param.getUserId());
						  rdsSourceSub.setOrg_id(param.getOrgId());
						  rdsSourceSub.setOrg_name(param.getOrgName());
					}
				}
					  
					  String type = rdsSourceSub.getSource_type();
					
					   String sourceTable=getSourceTable(type);
					  
					  // The source id is translated exactly as on the publishing side, using the
					  // table chosen by getSourceTable.
					  rdsSourceSub.setSource_id(getNewId(sourceTable, rdsSourceSub.getSource_id(), cmpResult));
					  String sub_node_id = rdsSourceSub.getSub_node_id();
					  if(sub_node_id!=null&&!"".equals(sub_node_id)){
						 // Only a subscription made by the source node is moved to the target
						 // node; subscriptions by other nodes keep their node id and name.
						 if(sub_node_id.equals(param.getSourceNode())){
						  rdsSourceSub.setSub_node_id(param.getTargetNode());
						  rdsSourceSub.setSub_node_name(param.getTargetNodeName());
						 }

					  }
					  
					  String subId = rdsSourceSub.getSub_id();
					  if(subId!=null&&!"".equals(subId)){
					  // Type "1" sub ids are translated through sub_resource pairs and type "4"
					  // through res_task pairs; other types keep their sub id.
					  if(type.equals("1")){
						  rdsSourceSub.setSub_id(getNewId("sub_resource", subId, cmpResult));
					  }
					   else if(type.equals("4")){
						   rdsSourceSub.setSub_id(getNewId("res_task", subId, cmpResult)); 
						}
					  }
					
				  }else if(tableName.equals("rds_pub_service")){
					   ExpRdsPubService rdsPubService = (ExpRdsPubService)rows.get(i);
					  
					   rdsPubService.setAccept_org_id(rdsPubService.getAccept_org_id().replace(param.getSourceNode(), param.getTargetNode()));
					   rdsPubService.setOrg_id(param.getOrgId());
					   rdsPubService.setUser_id(param.getUserId());
					   // The server id is translated through the rds_server_source pairs, the same
					   // pairs used for the subscription service's sub_ser_id below.
					   rdsPubService.setServer_id(getNewId("rds_server_source", rdsPubService.getServer_id(), cmpResult));
				  }else if(tableName.equals("rds_sub_service")){
					  ExpRdsSubService rdsSubService = (ExpRdsSubService)rows.get(i);
					  
					  rdsSubService.setOrg_id(param.getOrgId());
					  rdsSubService.setUser_id(param.getUserId());
					   String pubId = rdsSubService.getPub_id();
					   if(pubId!=null&&!"".equals(pubId)){
						   rdsSubService.setPub_id(getNewId("rds_pub_service", pubId, cmpResult));
					   }
					   rdsSubService.setSub_ser_id(getNewId("rds_server_source", rdsSubService.getSub_ser_id(), cmpResult));
				  }
				}
			}
		}

		return result;
	}
	/**
	 * Maps a source type code to the table whose pairs translate source ids: "1"
	 * rds_table_resource, "2" rds_file, "3" rds_server_source, "4" rds_folder. Null or any other
	 * code falls back to rds_table_resource.
	 */
	private static String getSourceTable(String type) {
		  String sourceTable="rds_table_resource";
		  if("1".equals(type)){
			  sourceTable="rds_table_resource";
		  }else if("2".equals(type)){
			  sourceTable="rds_file";
		  }else if("3".equals(type)){
			  sourceTable="rds_server_source";
		  }else if("4".equals(type)){
			  sourceTable="rds_folder";
		  }
		return sourceTable;
	}

	/**
	 * 实时交换change
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, List<Object>> switchChange(Map<String, List<Object>> result,ChangeParam param,
			Map<String,List<IdWrap>> cmpResult){
		if(result == null || param == null)
			return null;
		String targetID = param.getTargetNode();//新的节点id
		logger.info("交换change().result ="+result.keySet().toString());
		for(Map.Entry<String, List<Object>> entry : result.entrySet()){
			String tableName = entry.getKey();
			List<Object> rows = entry.getValue();
			if(tableName != null && rows != null && rows.size() != 0){
				for(int i = 0; i < rows.size(); i ++){
					if(tableName.equals("res_task")){
						ExpResTask obj = (ExpResTask) rows.get(i);
						//设为非启用
						obj.setEnable(0);
						//设为新节点ID
						obj.setResnodeid(param.getTargetNode());
						//获得应用节点下的数据源
						List<Object> list =  result.get("datasource");
						// The result map must hold a datasource list and cmpResult a datasource
						// entry, or these loops throw. For each datasource row on the target node,
						// the task's datasource is set to that row's id when some datasource pair
						// has it as its new id; a later match overwrites an earlier one.
						for(Object o:list){
							ExpDatasource dataSource = (ExpDatasource) o;
							if(dataSource.getNode_id().equals(targetID)){
								List<IdWrap> dataList =  cmpResult.get("datasource");
								for(IdWrap a:dataList){
									if(a.getNewId().equals(dataSource.getId())){
										obj.setResdatasource(a.getNewId());
									}
								}
							}
						}
						obj.setTaskname(obj.getTaskname()+"_"+param.getOrgName());
					}
					else if(tableName.equals("t_dip_prop_destnode")){
						ExpTDipPropDestnode obj = (ExpTDipPropDestnode) rows.get(i);
					
						// The task id is translated through the res_task pairs, and the
						// destination node is moved only when it equals the source node.
						obj.setTask_id(getNewId("res_task", obj.getTask_id(), cmpResult));
						//设为新节点ID
						if(obj.getDest_node_id().equals(param.getSourceNode())){
							obj.setDest_node_id(param.getTargetNode());
						}
						//获得应用节点下的数据源
						String newId = getNewId("datasource", obj.getDatasource_id(), cmpResult);
						// getNewId returns the old id when no pair matches, so this guard only
						// skips a null or empty original id, which is then left unchanged.
						if(newId!=null&&!newId.equals("")){
							obj.setDatasource_id(newId);
						}
					}
					else if (tableName.equals("res_prop")) {
						ExpResProp obj = (ExpResProp) rows.get(i);
						
						// The dbid is translated through the res_prop pairs, and status 0 leaves
						// the process inactive after import.
						obj.setDbid(getNewId("res_prop", obj.getDbid(), cmpResult));
						obj.setTaskid(getNewId("res_task", obj.getTaskid(), cmpResult));
						obj.setStatus(0);
						obj.setCurrentnodeid(param.getTargetNode());
						// Every occurrence of the source node id in the destination name is
						// replaced, so the name must be non-null.
						obj.setDestname(obj.getDestname().replace(param.getSourceNode(), param.getTargetNode()));
						obj.setProcessname(obj.getProcessname()+"_"+param.getOrgName());
					}
					else if (tableName.equals("t_dip_prop_table")) {
						ExpTDipPropTable obj = (ExpTDipPropTable) rows.get(i);
						
						obj.setProp_id(getNewId("res_prop", obj.getProp_id(), cmpResult));
					}
					else if (tableName.equals("pub_resource")) {
						ExpPubResource obj = (ExpPubResource) rows.get(i);
						// The id is translated first, so the R_ prefix test checks the new id;
						// only rows whose id starts with R_ get the param user as creator.
						obj.setId(getNewId("pub_resource", obj.getId(), cmpResult));
						if(obj.getId().startsWith("R_")) obj.setCreate_user(param.getUserId());
						obj.setLogic_node_id(param.getTargetNode());
						
						if(obj.getRemark() != null){
							// The remark is the one replaced field here that is checked for null
							// first; the other replace calls need non-null values.
							obj.setRemark(obj.getRemark().replace(param.getSourceNode(), param.getTargetNode()));
						}
						obj.setDeployed(0);
						obj.setName(obj.getName()+"_"+param.getOrgName());
					}
					else if (tableName.equals("pub_db_resource")) {
						ExpPubDbResource obj = (ExpPubDbResource) rows.get(i);
						
						obj.setPub_resource_id(getNewId("pub_resource", obj.getPub_resource_id(), cmpResult));
						obj.setDatasource_id(getNewId("datasource", obj.getDatasource_id(), cmpResult));
					}
					else if (tableName.equals("pub_db_res_table")) {
						ExpPubDbResTable obj = (ExpPubDbResTable) rows.get(i);
						
						obj.setPub_resource_id(getNewId("pub_resource", obj.getPub_resource_id(), cmpResult));
					}
					else if (tableName.equals("sub_resource")) {
						ExpSubResource obj = (ExpSubResource) rows.get(i);
		
						// Each of the three node fields is moved on its own, and only where it
						// equals the source node; the subscriber ip is filled from getHostIp for
						// the target node.
						if(param.getSourceNode().equals(obj.getLogic_node_id())){
							obj.setLogic_node_id(param.getTargetNode());
							if(obj.getId().startsWith("R_")) obj.setCreat_user(param.getUserId());
							obj.setSub_ip(getHostIp("logic_node", param.getTargetNode(), result));
						}
						
						if(param.getSourceNode().equals(obj.getMng_node_id())){
							obj.setMng_node_id(param.getTargetNode());
						}
						
						if(param.getSourceNode().equals(obj.getCreate_node_id())){
							obj.setCreate_node_id(param.getTargetNode());
						}
						
						obj.setPub_resource_id(getNewId("pub_resource", obj.getPub_resource_id(), cmpResult));
						
						obj.setDeployed(0);
						obj.setName(obj.getName()+"_"+param.getOrgName());
					}
					else if (tableName.equals("sub_db_resource")) {
						ExpSubDbResource obj = (ExpSubDbResource) rows.get(i);
						
						obj.setSub_resource_id(getNewId("sub_resource", obj.getSub_resource_id(), cmpResult));
						// As with the destination node rows, a null or empty datasource id is left
						// unchanged.
						String newId = getNewId("datasource", obj.getDatasource_id(), cmpResult);
						if(newId!=null&&!newId.equals("")){
							obj.setDatasource_id(newId);
						}
					}
					else if (tableName.equals("sub_db_res_table")) {
						ExpSubDbResTable obj = (ExpSubDbResTable) rows.get(i);
						
						obj.setSub_resource_id(getNewId("sub_resource", obj.getSub_resource_id(), cmpResult));
					}
					else if (tableName.equals("tab_condition")) {
						ExpTabCondition obj = (ExpTabCondition) rows.get(i);
						
						obj.setTab_id(getNewId("t_dip_prop_table", obj.getTab_id(), cmpResult));
					}
					else if (tableName.equals("pub_sub_relation")) {
						ExpPubSubRelation obj = (ExpPubSubRelation) rows.get(i);
						// Every occurrence of the source node id in the exchange path becomes the
						// target node id, so the path must be non-null.
						obj.setExchange_path(obj.getExchange_path().replace(param.getSourceNode(), param.getTargetNode()));
						
						obj.setPub_id(getNewId("pub_resource", obj.getPub_id(), cmpResult));
						obj.setSub_id(getNewId("sub_resource", obj.getSub_id(), cmpResult));
					}
					else if (tableName.equals("sub_db_res_relation")) {
						ExpSubDBResRelation obj = (ExpSubDBResRelation) rows.get(i);
					}
					else if (tableName.equals("pub_sub_table_mapp")) {
						ExpPubSubTableMapp obj = (ExpPubSubTableMapp) rows.get(i);
						
						// Table mappings are rewired through the pub_db_res_table and
						// sub_db_res_table pairs, and the field mappings below through the table
						// mapping pairs.
						obj.setPub_db_res_table_id(getNewId("pub_db_res_table", obj.getPub_db_res_table_id(), cmpResult));
						obj.setSub_db_res_table_id(getNewId("sub_db_res_table", obj.getSub_db_res_table_id(), cmpResult));
					}
					else if (tableName.equals("pub_sub_field_mapp")) {
						ExpPubSubFieldMapp obj = (ExpPubSubFieldMapp) rows.get(i);
						
						obj.setPub_sub_table_mapp_id(getNewId("pub_sub_table_mapp", obj.getPub_sub_table_mapp_id(), cmpResult));
					}
					else if (tableName.equals("pub_db_res_relation")) {
						ExpPubDBResRelation obj = (ExpPubDBResRelation) rows.get(i);
						
						obj.setPub_db_res_table_id(getNewId("pub_db_res_table", obj.getPub_db_res_table_id(), cmpResult));
						obj.setPub_db_resource_id(getNewId("pub_db_resource", obj.getPub_db_resource_id(), cmpResult));
					}else if (tableName.equals("pub_sub_dbsource_relation")) {
						ExpPubSubDbSourceRelation obj = (ExpPubSubDbSourceRelation) rows.get(i);
						
						// The row id is built from the original sub id before sub_id itself is
						// translated below, so both end up as the same translated sub id.
						obj.setId(getNewId("sub_resource", obj.getSub_id(), cmpResult));
						obj.setPub_id(getNewId("pub_resource", obj.getPub_id(), cmpResult));
						
						// The database and table ids on both sides are translated through the
						// resource directory pairs for rds_db_source and rds_table_resource.
						obj.setPub_db_id(getNewId("rds_db_source", obj.getPub_db_id(), cmpResult));
						obj.setPub_tab_id(getNewId("rds_table_resource", obj.getPub_tab_id(), cmpResult));
						obj.setSub_id(getNewId("sub_resource", obj.getSub_id(), cmpResult));
						obj.setSub_db_id(getNewId("rds_db_source", obj.getSub_db_id(), cmpResult));
						obj.setSub_tab_id(getNewId("rds_table_resource", obj.getSub_tab_id(), cmpResult));
						obj.setOrg_id(param.getOrgId());
					}
				}
			}
		}
		return result;
	}

	/**
	 * 根据cmp表中的记录取得新的id，找不到时返回原id
	 */
	public static String getNewId(String tableName,String oldId,Map<String,List<IdWrap>> cmpResult){
		// Pairs are searched in list order and the first old id that matches wins. Example: with
		// datasource pairs [A to B], looking up "A" gives B, "C" gives C, and a table with no
		// entry in cmpResult also gives back the old id. A null or empty oldId never matches and
		// is returned as it is; cmpResult itself must be non-null.
		List<IdWrap> idsMap = new ArrayList<IdWrap>();
    	idsMap = cmpResult.get(tableName);
    	if(idsMap!=null&&idsMap.size()>0){
			for(IdWrap id:idsMap){
				if(oldId==null||"".equals(oldId)){
					continue;
				}
			    if(oldId.equals(id.getOldId())){
			    	return id.getNewId();
			    }
			}
		}
		return oldId;
	}
	
	//主机地址未取得，始终返回空串
	private static String getHostIp(String tableName, String id, Map<String, List<Object>> result){
		String ip = "";
		List<Object> rows = result.get(tableName);
		// The logic_node list must be present in result and hold ExpLogicNode rows, or this loop
		// throws.
		for(Object o:rows){
			ExpLogicNode node = (ExpLogicNode) o;
			node.getId().equals(id);
		}
		return ip;
	}
	/**
	 * Returns the name of the first logic_node row whose id equals the given id, or an empty
	 * string when none matches. The result map must contain the logic_node list.
	 */
	private static String getNodeName(String tableName, String id, Map<String, List<Object>> result){
		String name = "";
		List<Object> rows = result.get(tableName);
		for(Object o:rows){
			ExpLogicNode node = (ExpLogicNode) o;
			if(node.getId().equals(id)){
				name = node.getName();
				break;
			}
		}
		return name;
	}

	/**
	 * 将应用节点的状态都改为非启用
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, List<Object>> changeStatue(Map<String, List<Object>> result){
		
		// This method has no null check, so result must be non-null. Only res_task, res_prop,
		// pub_resource and sub_resource rows are changed, using the same flags switchChange sets;
		// all other tables are returned untouched.
		for(Map.Entry<String, List<Object>> entry : result.entrySet()){
			String tableName = entry.getKey();
			List<Object> rows = entry.getValue();
			if(tableName != null && rows != null && rows.size() != 0){
				for(int i = 0; i < rows.size(); i ++){
					if(tableName.equals("res_task")){
						ExpResTask resTask = (ExpResTask)rows.get(i);
						resTask.setEnable(0);
					}else if(tableName.equals("res_prop")){
						ExpResProp resProp = (ExpResProp)rows.get(i);
						resProp.setStatus(0);
					}else if(tableName.equals("pub_resource")){
						ExpPubResource pubResource = (ExpPubResource)rows.get(i);
						pubResource.setDeployed(0);
					}
					else if(tableName.equals("sub_resource")){
						ExpSubResource subResource = (ExpSubResource)rows.get(i);
						subResource.setDeployed(0);
					}
				}
			}
			
		}
		return result;
		
	}

}
