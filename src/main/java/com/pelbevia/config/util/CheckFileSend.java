/*
 * Watches one import after its file has been pushed to a destination node. run resends the same
 * control request through the local route node until a reply code settles the outcome or the retry
 * limit is reached, and writes a status for the import id through DBUtils. When the node has
 * handled the file and the import carries subscriptions, updatePubresource widens the affected
 * pub_resource scopes at the center, then sends each other managing node its slice of the import,
 * built by getNodeMap. Failures lead to centerRollBack, which replays the serialized import file
 * into ImportService.rollbackCenter.
 */
package com.pelbevia.config.util;

import com.pelbevia.config.model.ExpDomain;
import com.pelbevia.config.model.ExpPubSubFieldMapp;
import com.pelbevia.config.model.ExpPubSubRelation;
import com.pelbevia.config.model.ExpPubSubTableMapp;
import com.pelbevia.config.model.ExpSubDBResRelation;
import com.pelbevia.config.model.ExpSubDbResTable;
import com.pelbevia.config.model.ExpSubDbResource;
import com.pelbevia.config.model.ExpSubResource;
import com.pelbevia.config.service.ImportService;
import com.pelbevia.dip.beans.SyncSubResourceVo;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 等待节点接收导入文件并处理完成，失败或超时时回退中心数据
 */
public class CheckFileSend implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(CheckFileSend.class);
    /**
     * Filled from the Spring context on every updatePubRemark call, not by the constructor.
     */
    private ImportService importService;
    private ControlRequest request;
    private String destNode;
    private String id;
    /**
     * Loop-stop marker for run. It is set by every terminal reply and by the timeout, and it is
     * never reset, so a second run on the same instance sends nothing.
     */
    private boolean flag;
    /**
     * For reply code 2, decides whether pub scopes must be widened and synced to other nodes
     * before success is recorded.
     */
    private boolean hasSub;
    /**
     * Import tables keyed by table name, each list holding that table's model objects. The
     * constructor argument replaces this initializer.
     */
    private Map<String,List<Object>> impData = new HashMap<String,List<Object>>();

    public CheckFileSend(ControlRequest request,String destNode,String id,boolean hasSub,Map<String,List<Object>> impData) {
        this.request = request;
        this.destNode = destNode;
        this.id = id;
        this.hasSub = hasSub;
        this.impData = impData;
    }

    @Override
    public void run() {
        // Number of completed waits, checked against fileRecTimes to decide the timeout.
        int times = 0;
        // Pause between polls in milliseconds, parsed on each use. Null or empty means no pause.
        String gapTime = MngAgent.getSysConfiger().getFileRecGapTime();
        int fileRecTimes = MngAgent.getSysConfiger().getFileRecTimes();
        String configType = (String) request.getProperties().get("configType");
        int isMatch = 0;
        // isMatch is read only for transfer configurations; any other type passes 0 to the
        // rollbacks.
        if(configType.equals("transfer")){
            isMatch = (Integer) request.getProperties().get("isMatch");
        }
        ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
        if(tree == null){
            logger.error("managerRouteTree is null.");
            return;
        }
        while (!flag){
            try {
            	RouteNode lNode = tree.findById(MngAgent.getSysConfiger().getLocalNodeCode());
                
                // The same request is resent on every poll and the reply code picks the branch. 4
                // means not received yet, 1 a failed size check, 2 received and handled, 3 a
                // failed insert on the node, and 5 finished with no status written here. Any other
                // code is treated like 4.
                ControlResponse resp = lNode.send(request, destNode);
                if(resp.getResponseCode() == 4){
                	logger.info("node not rcv imp file.");
                }else if(resp.getResponseCode() == 1){
                	logger.info("node checkFileSize error.");
                	DBUtils.updateStatus(id,Contents.FILE_CHECK_ERROR);
                	flag = true;
                }else if(resp.getResponseCode()==2){
                	if(hasSub){
                		logger.info("imp msg has subs,now to update pubs."); 
                		// When this fails, updatePubresource has already sent delete syncs to
                		// nodes that accepted the insert. The statuses written below overwrite the
                		// one it wrote.
                		if(updatePubresource(impData,lNode)){
                			logger.info("update pubs success.");
                			DBUtils.updateStatus(id,Contents.NODE_RECEIVE_FILE_HANDLE_SUCCESS);
                			logger.info("node rcved file and deal end.");
                		}else{
                			logger.info("update pubs failed.");
                			//更新pub failed,需center rollback
                			if(CheckFileSend.this.centerRollBack(id,isMatch)){
                            	DBUtils.updateStatus(id,Contents.CENTER_ROLLBACK_SUC);
                            }else{
                            	DBUtils.updateStatus(id,Contents.NODE_RECEIVE_FILE_HANDLE_ERROR);
                            }
                			
                			//通知目标节点rollBack
                            ControlRequest req = new ControlRequest();
                            req.setControlCode("imp_rollBack");
                            req.addProperty("targetNodeId", destNode);
                            req.addProperty("id", id);
                            req.addProperty("configType", configType);
                            req.addProperty("isMatch", isMatch);
                            
                            // imp_rollBack reports success with code 1, unlike sync_transfer,
                            // which uses 0. The result is only logged and does not change the
                            // status.
                            ControlResponse res = lNode.send(req, destNode);
                            if(res.getResponseCode() == 1){
                            	logger.info("rollback node[{}] success.",destNode);
                            }else{
                            	logger.info("rollback node error.");
                            }
                			
                		}
                		flag = true;
                	}else{
                		DBUtils.updateStatus(id,Contents.NODE_RECEIVE_FILE_HANDLE_SUCCESS);
                		logger.info("imp msg no subs,node rcved file and deal end.");
                		flag = true;
                	}
                }else if(resp.getResponseCode() == 3){
                	//center回退
                	logger.info("node insert to db occur error");
                    // Here only the center's copy is rolled back; the node is not sent
                    // imp_rollBack.
                    if(CheckFileSend.this.centerRollBack(id,isMatch)){
                    	DBUtils.updateStatus(id,Contents.CENTER_ROLLBACK_SUC);
                    }else{
                    	DBUtils.updateStatus(id,Contents.NODE_RECEIVE_FILE_HANDLE_ERROR);
                    }
                    flag = true;
                }else if(resp.getResponseCode() == 5){
                	logger.info("node rcved file and deal end.");
                	flag = true;
                }
                // With fileRecTimes 3, the request is sent with times 0, 1, 2 and 3, with three
                // pauses in between, and a fourth unresolved reply triggers timeOut.
                if( times >=fileRecTimes && !flag){
                    timeOut(fileRecTimes, isMatch);
                    flag = true;
                }else{
                    logger.info("file not recv,please waiting...,now to try the [{}] times.",(times+1));
                }
                if(!flag){
                    // With no gap configured, the request is resent at once and times is not
                    // advanced, so only a terminal code ends the loop unless fileRecTimes is 0 or
                    // less.
                    if(gapTime == null || "".equalsIgnoreCase(gapTime)) {
                        continue;
                    }
                    times ++;
                    flag = false;
                    Thread.sleep(Integer.parseInt(gapTime));
                    continue;
                }
            } catch (Exception e) {
                logger.error("occur error while check_file_send running.",e);
                // A non-numeric gap throws after times was already advanced above, so polls repeat
                // without pauses until the count check above times out. An exception after flag is
                // set leaves through the while test.
                if(flag || e instanceof NumberFormatException || gapTime == null || "".equalsIgnoreCase(gapTime)) {
                    continue;
                }
                // Exceptions count toward the same limit as unanswered polls.
                if(times >= fileRecTimes){
                    timeOut(fileRecTimes, isMatch);
                    break;
                }
                times ++;
                try {
                    Thread.sleep(Integer.parseInt(gapTime));
                } catch (Exception ex) {
                    logger.error("occur error while check_file_send waiting.",ex);
                }
                continue;
            }
            // Reached only once flag is set, because every unresolved path continues the loop.
            break;
        }
        times = 0;

    }

    /**
     * Marks the import as timed out, then rolls the center back; the rollback result overwrites
     * FILE_RECEIVE_TIMEOUT.
     */
    private void timeOut(int fileRecTimes, int isMatch) {
        // Callers set flag after this returns. The isMatch value is passed through unchanged to
        // rollbackCenter.
        DBUtils.updateStatus(id,Contents.FILE_RECEIVE_TIMEOUT);
        logger.info("check_file_send timeout because times more than [{}].",fileRecTimes);
        if(centerRollBack(id,isMatch)){
        	DBUtils.updateStatus(id,Contents.CENTER_ROLLBACK_SUC);
        }else{
        	DBUtils.updateStatus(id,Contents.NODE_RECEIVE_FILE_HANDLE_ERROR);
        }
    }
    
    
    
    
    /**
     * 导入完成后更新中心和节点pub_resource表的数据
     */
    private boolean updatePubresource(Map<String,List<Object>> impData,RouteNode lNode){
    	boolean flag = false;
    	
    	List<Object> pubSubs = impData.get("pub_sub_relation");
    	//每一个订阅对应的发布id
    	Map<String,String> subPubKey = getSubPubKey(pubSubs);
    	List<Object> subs = impData.get("sub_resource");
    	Map<String,String> oldPubValue = new HashMap<String,String>();
    	Map<String,String> newPubValue = new HashMap<String,String>();
    	//获取所有关联的pub
    	String sql = new StringBuilder("select id,pub_scope_type,pub_scope from pub_resource where id in (").append(subPubKey.get("pubId")).append(")").toString();
    	List<Map<String, Object>> list  = SystemJdbcTemplate.executeQueryForList(sql);
    	logger.info("get pubs [{}]",list.size());
    	//需同步的节点code
    	Set<String> pubNodes = new HashSet<String>();
    	
    	//更新pub_scope字段
    	for(Object o : subs){
    		ExpSubResource sub = (ExpSubResource)o;
    		// Subscriptions managed by the local node need no sync. The set keeps each other
    		// managing node once.
    		if(!lNode.nodeInfo.selfId.equals(sub.getMng_node_id())){
    			pubNodes.add(sub.getMng_node_id());
    		}
    		
    		for(Map<String, Object> m : list){
    			if(m.get("id").equals(subPubKey.get(sub.getId()))){
    				oldPubValue.put(m.get("id").toString(),m.get("pub_scope").toString());
    				// A pub shared by several subscriptions is widened cumulatively, with each one
    				// starting from the previous result. oldPubValue keeps the value read from the
    				// database.
    				String baseScope = newPubValue.containsKey(m.get("id").toString()) ? newPubValue.get(m.get("id").toString()) : m.get("pub_scope").toString();
    				String remark = updatePubRemark(baseScope,m.get("pub_scope_type").toString(),sub.getLogic_node_id());
    				newPubValue.put(m.get("id").toString(),remark);
    			}
    		}
    	}
    	
    	// A false result skips every node sync and records UPDATE_CENTER_PUB_ERROR, which run then
    	// overwrites with the rollback outcome.
    	flag = DBUtils.updatePubResource(newPubValue,oldPubValue); 
    	
    	if(flag){
    		
    		Map<String,Map<String,List<Object>>> maps = getNodeMap(pubNodes);
    		List<String> keyList = new ArrayList<String>();
    		// HashMap order, so nodes are contacted in no fixed order.
    		for(String key : maps.keySet()){
    			// The destination node is skipped here.
    			if(key.equals(destNode)){
    				continue;
    			}
    			logger.info("sync_transfer start node [{}].",key);
    			SyncSubResourceVo vo = new SyncSubResourceVo(key, maps.get(key),oldPubValue,newPubValue);
    			ControlRequest req = new ControlRequest();
    			req.setControlCode("sync_transfer");
    	        req.addProperty("nodeId", key);
    	        req.addProperty("syncType", "insert");
    	        req.addProperty("vo", JsonHelper.toJson(vo));
    			ControlResponse resp = lNode.send(req, key);
    			// sync_transfer reports success with 0. The first failure stops the loop, so later
    			// nodes never receive the insert.
    			if(resp.getResponseCode() == 0){
    				logger.info("sync_transfer succ node [{}].",key);
    				keyList.add(key);
    			}else{
    				logger.info("sync_transfer occur error when insert node [{}]:[{}].",key,resp.getResposneContent());
    				flag = false;
    				break;
    			}
    		}
    		if(!flag){
    			// Compensation reaches only nodes that confirmed the insert, resending the same
    			// scope values with syncType delete. Replies are only logged, and this method does
    			// not revert the center's pub_resource change.
    			if(keyList.size() > 0){
    				//failed rollBack
    				for(String key : keyList){
    					logger.info("sync_transfer rollback start node [{}].",key);
    					SyncSubResourceVo vo = new SyncSubResourceVo(key, maps.get(key),oldPubValue,newPubValue);
    					ControlRequest req = new ControlRequest();
    					req.setControlCode("sync_transfer");
    			        req.addProperty("nodeId", key);
    			        req.addProperty("syncType", "delete");
    			        req.addProperty("vo", JsonHelper.toJson(vo));
    					ControlResponse resp = lNode.send(req, key);
    					if(resp.getResponseCode() == 0){
    	        			logger.info("sync_transfer rollback succ node [{}].",key);
    	        		}else{
    	        			logger.info("sync_transfer rollback error node [{}]:[{}].",key,resp.getResposneContent());
    	        		}
    				}
    			}
    		}
    	}else{
    		DBUtils.updateStatus(id,Contents.UPDATE_CENTER_PUB_ERROR); 
    		logger.info("update center pub_resource failed.");
    	}
    	
    	return flag;
    }
    
    /**
     * Builds, for each managing node, the subset of every import table reachable from that node's
     * subscriptions. It walks id chains: sub ids, then db tables, then table mappings, then field
     * mappings. Nodes with no matching subscription get empty lists.
     */
    private Map<String,Map<String,List<Object>>> getNodeMap(Set<String> pubNodes){
    	Map<String,Map<String,List<Object>>> maps = new HashMap<String,Map<String,List<Object>>>();
		List<Object> subs = impData.get("sub_resource");
		List<Object> subDbs = impData.get("sub_db_resource");
		List<Object> subDbTables = impData.get("sub_db_res_table");
    	List<Object> pubSubs = impData.get("pub_sub_relation");
    	List<Object> subDbres = impData.get("sub_db_res_relation");
    	List<Object> pubSubTableMaps = impData.get("pub_sub_table_mapp");
    	List<Object> pubSubFieldMaps = impData.get("pub_sub_field_mapp");
    	for(String nodeId : pubNodes){
    		Map<String,List<Object>> subMap = new HashMap<String,List<Object>>();
    		List<Object> objList1 = new ArrayList<Object>();
    		// Ids are kept as a comma-wrapped string so that a ",id," search matches whole ids
    		// only: ",1,12," contains ",12," but not ",2,".
    		StringBuffer subIds = new StringBuffer(",");
    		for(Object o : subs){
    			ExpSubResource sub = (ExpSubResource)o;
    			if(sub.getMng_node_id().equals(nodeId)){
    				objList1.add(o);
    				subIds.append(sub.getId()).append(",");
    			}
    		}
    		subMap.put("sub_resource", objList1);
    		
    		List<Object> objList2 = new ArrayList<Object>();
    		for(Object o1 : subDbs){
    			ExpSubDbResource e = (ExpSubDbResource)o1;
    			if(subIds.toString().contains("," + e.getSub_resource_id() + ",")){
    				objList2.add(o1);
    			}
    		}
    		subMap.put("sub_db_resource", objList2);
    		
    		List<Object> objList3 = new ArrayList<Object>();
    		// Table ids collected here select both the db resource relations and the table
    		// mappings below.
    		StringBuffer tableIds = new StringBuffer(",");
    		for(Object o2 : subDbTables){
    			ExpSubDbResTable e = (ExpSubDbResTable)o2;
    			if(subIds.toString().contains("," + e.getSub_resource_id() + ",")){
    				objList3.add(o2);
    				tableIds.append(e.getId()).append(",");
    			}
    		}
    		subMap.put("sub_db_res_table", objList3);
    		
    		List<Object> objList4 = new ArrayList<Object>();
    		for(Object o3 : pubSubs){
    			ExpPubSubRelation e = (ExpPubSubRelation)o3;
    			if(subIds.toString().contains("," + e.getSub_id() + ",")){
    				objList4.add(o3);
    			}
    		}
    		subMap.put("pub_sub_relation", objList4);

    		List<Object> objList5 = new ArrayList<Object>();
    		for(Object o4 : subDbres){
    			ExpSubDBResRelation e = (ExpSubDBResRelation)o4;
    			if(tableIds.toString().contains("," + e.getSub_db_res_table_id() + ",")){
    				objList5.add(o4);
    			}
    		}
    		subMap.put("sub_db_res_relation", objList5);

    		List<Object> objList6 = new ArrayList<Object>();
    		// Mapping ids selected by table id, used to pick the field mappings.
    		StringBuffer subTableMapIds = new StringBuffer(",");
    		for(Object o5 : pubSubTableMaps){
    			ExpPubSubTableMapp e = (ExpPubSubTableMapp)o5;
    			if(tableIds.toString().contains("," + e.getSub_db_res_table_id() + ",")){
    				objList6.add(o5);
    				subTableMapIds.append(e.getId()).append(",");
    			}
    		}
    		subMap.put("pub_sub_table_mapp", objList6);

    		List<Object> objList7 = new ArrayList<Object>();
    		for(Object o6 : pubSubFieldMaps){
    			ExpPubSubFieldMapp e = (ExpPubSubFieldMapp)o6;
    			if(subTableMapIds.toString().contains("," + e.getPub_sub_table_mapp_id() + ",")){
    				objList7.add(o6);
    			}
    		}
    		subMap.put("pub_sub_field_mapp", objList7);
    		
    		maps.put(nodeId, subMap);
    	}
    	return maps;
	}
    
    
	//更新中心pub_resource表的scope字段
    private String updatePubRemark(String remark,String scope,String pubNodeId){
    	importService = SpringApplicationContextUtil.getContext().getBean("importService",ImportService.class);
    	logger.info(new StringBuilder("old remark:").append(remark).toString());
    	if(scope.equals("1")){
    		// A scope already containing area 0 is left as it is.
    		if(remark.indexOf("areaId:'0',") == -1){
    			List<ExpDomain> domains = importService.getDomainByNodeId(pubNodeId);
    			if((domains != null) && (domains.size()>0)){
    				String areaStr = "";
    				for(ExpDomain e : domains){
    					// A domain is added only if its exact entry is in neither the existing
    					// scope nor the text built so far, so duplicate domains are added once.
    					if(remark.indexOf(new StringBuilder("{areaId:'").append(e.getId()).append("',areaName:'").append(e.getName()).append("'}").toString()) == -1 && areaStr.indexOf(new StringBuilder("{areaId:'").append(e.getId()).append("',areaName:'").append(e.getName()).append("'}").toString()) == -1){
    						areaStr = new StringBuilder(areaStr).append(",{areaId:'").append(e.getId()).append("',areaName:'").append(e.getName()).append("'}").toString();
    					}
    				}
    				areaStr = new StringBuilder(areaStr).append("]").toString();
    				// String.replace swaps every "]". For example, "[{areaId:'5',areaName:'A'}]"
    				// with domains 5/A and 7/B becomes
    				// "[{areaId:'5',areaName:'A'},{areaId:'7',areaName:'B'}]". If no "]" is
    				// present, nothing changes.
    				remark = remark.replace("]", areaStr);
    			}else{
    				String areaStr = ",{areaId:'0',areaName:'公共域'}]";
    				remark = remark.replace("]", areaStr);
    			}
    		}
    	}else if(scope.equals("2")){
    		List<ExpDomain> areas = importService.getDomainByNodeId(pubNodeId);
    		String areaStr = "";
    		if((areas != null) && (areas.size()>0)){
    			for(ExpDomain e : areas){
        			// This is a plain substring test, so if pubNodeId appears anywhere in the
        			// scope, no entry is added.
        			if(remark.indexOf(pubNodeId) == -1 && areaStr.indexOf(new StringBuilder(",{areaId:'").append(e.getId()).append("',areaName:'").append(e.getName()).append("',nodeId:").append(pubNodeId).append("}").toString()) == -1){
        				areaStr = new StringBuilder(areaStr).append(",{areaId:'").append(e.getId()).append("',areaName:'").append(e.getName()).append("',nodeId:").append(pubNodeId).append("}").toString();
        			}
        		}
        		areaStr = new StringBuilder(areaStr).append("]").toString();
        		remark = remark.replace("]", areaStr);
    		}else{
    			// Without domains, an area 0 entry carrying the node id is added only when area 0
    			// is already present after the first character.
    			if(remark.indexOf("areaId:'0',") > 0){
    				if(remark.indexOf(pubNodeId) == -1){
    					areaStr = new StringBuilder(areaStr).append(",{areaId:'0',areaName:'公共域',nodeId:").append(pubNodeId).append("}]").toString();
        				remark = remark.replace("]", areaStr);
    				}
        		}
    			
    		}
    		
    	}
    	logger.info(new StringBuilder("new remark:").append(remark).toString());
    	return remark;
    }
    
    
    /**
     * import center rollBack
     *
     * @param id
     *            file id
     * @param isMatch
     *            match flag passed to the rollback
     */
    private boolean centerRollBack(String id,int isMatch) {
    	boolean res = true;
        try {
            ImportService importService = SpringApplicationContextUtil.getContext().getBean("importService",ImportService.class);
            // The path is the import store, the separator and id plus ".dat"; id 42 gives
            // <store>/42.dat.
            String filePath = new StringBuilder(String.valueOf(ExportUtil.getImpFileStore())).append(File.separator).append(id).append(".dat").toString();
            logger.info(new StringBuilder("now to rollBack center msg,file path : ").append(filePath).toString());
            Map<String,List<Object>> result = (Map<String,List<Object>>)SerializeUtils.DeserializePerson(filePath);
            importService.rollbackCenter(result,isMatch);
            logger.info("center rollBack success. ");
        } catch (Exception e) {
        	// Any failure, including a missing file or a failed rollbackCenter, yields false,
        	// which callers record as NODE_RECEIVE_FILE_HANDLE_ERROR.
        	res = false;
            logger.error(new StringBuilder("center rollBack happen error : ").append(e).toString());
        }
        return res;
    }
    
    
    /**
     * Maps each sub_id to its pub_id, with a later relation for the same sub overwriting an
     * earlier one. It also stores every pub id as a quoted, comma-joined list under the key pubId.
     */
    private Map<String,String> getSubPubKey(List<Object> list){
    	Map<String,String> map = new HashMap<String,String>();
    	StringBuffer sb = new StringBuffer();
    	for(int i=0;i<list.size();i++){
    		ExpPubSubRelation p = (ExpPubSubRelation)list.get(i);
    		map.put(p.getSub_id(),p.getPub_id());
    		// Single quotes are doubled for the SQL literal, so b'c becomes 'b''c'.
    		sb.append("'").append(String.valueOf(p.getPub_id()).replace("'", "''")).append("'");
    		if(i!=(list.size()-1)){
    			sb.append(",");
    		}
    	}
    	map.put("pubId", sb.toString());
    	return map;
    }
    
    

    /**
     * run reads request and destNode again on every poll, and id on every status write.
     */
    public ControlRequest getRequest() {
        return request;
    }

    public void setRequest(ControlRequest request) {
        this.request = request;
    }

    public String getDestNode() {
        return destNode;
    }

    public void setDestNode(String destNode) {
        this.destNode = destNode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }



}
