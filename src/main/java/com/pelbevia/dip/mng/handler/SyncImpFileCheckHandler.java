/*
 * Applies a subscription-resource sync on the node whose id equals nodeId; other nodes return the
 * default response and do nothing. The vo JSON holds old and new publish-resource entries plus
 * rows for seven subscription tables. For insert, the pub_resource intermediate data is first
 * moved from old to new values, then the tables are saved in a fixed order, each only if the
 * previous save succeeded. Any failure triggers a compensation that restores the old pub_resource
 * values and deletes the vo's rows from all seven tables. For delete, that same compensation is
 * the whole operation.
 */
package com.pelbevia.dip.mng.handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.config.model.ExpPubResource;
import com.pelbevia.config.service.ImportService;
import com.pelbevia.config.util.DBUtils;
import com.pelbevia.config.util.ObjectUtil;
import com.pelbevia.config.util.SpringApplicationContextUtil;
import com.pelbevia.dip.beans.SyncSubResourceVo;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncImpFileCheckHandler implements IAgentHandler {

	private static Logger logger = LoggerFactory.getLogger(SyncImpFileCheckHandler.class);

	private ImportService importService;

	@Override
	public String getHandlerCode() {
		return "sync_transfer";
	}

	@SuppressWarnings("unchecked")
	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		String nodeId = (String) request.getProperties().get("nodeId");
		String syncType = (String) request.getProperties().get("syncType");
		String nodeMsg = (String) request.getProperties().get("vo");
		try {
			RouteNode lNode = RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());
			// Set on each request before any helper runs, since deleteObjs reads this field.
			importService = SpringApplicationContextUtil.getContext().getBean("importService", ImportService.class);
			if (lNode.nodeInfo.selfId.equals(nodeId)) {
				SyncSubResourceVo vo = new Gson().fromJson(nodeMsg, new TypeToken<SyncSubResourceVo>() {
				}.getType());
				if ("insert".equals(syncType)) {
					logger.debug("node syncType==insert do insert start.");
					// Both maps go from id to remark and are built from the vo's old and new
					// publish-resource lists.
					Map<String, String> oldKeyValue =listToMap(vo.getOldPubs());//老的
					Map<String, String> newKeyValue =listToMap(vo.getNewPubs());//新的
					boolean flag =DBUtils.updatePubResource(newKeyValue,oldKeyValue);// 更新本地pub_resource的中间表数据
					if (flag) {
						flag=importService.saveObjs(new ObjectUtil<>(vo.getSubs()).listToObjs(), "sub_resource");
						if(flag){
							flag=importService.saveObjs(new ObjectUtil<>(vo.getSubDbs()).listToObjs(), "sub_db_resource");
							if(flag){
								flag=importService.saveObjs(new ObjectUtil<>(vo.getSubDbTables()).listToObjs(), "sub_db_res_table");
								if(flag){
									flag=importService.saveObjs(new ObjectUtil<>(vo.getPubSubRelations()).listToObjs(), "pub_sub_relation");
									if(flag){
										flag=importService.saveObjs(new ObjectUtil<>(vo.getSubDbResRelations()).listToObjs(), "sub_db_res_relation");
										if(flag){
											flag=importService.saveObjs(new ObjectUtil<>(vo.getPubSubTableMaps()).listToObjs(), "pub_sub_table_mapp");
											if(flag){
												flag=importService.saveObjs(new ObjectUtil<>(vo.getPubSubFieldMaps()).listToObjs(), "pub_sub_field_mapp");
											}
										}
									}
								}
							}
						}
						// Reached when any save returned false; the rollback deletes rows for all
						// seven tables, including tables never written in this call.
						if (!flag) {
							resp.setResponseCode(-1);
							logger.error("node do importService.saveObjs occur error,now to rollback");
							Map<String, List<Object>> res = voToMap(vo);
							flag = DBUtils.updatePubResource(oldKeyValue,null);// 补偿pub_resource的中间表数据
							// deleteObjs is called first so the deletions run even when restoring
							// pub_resource failed; flag ends true only if both succeeded.
							flag = deleteObjs(res) && flag;
							if (flag) {
								logger.error("node syncType==inser occur error, rollback succ.");
								resp.setResposneContent("node syncType==inser occur error, rollback succ.");
							} else {
								logger.error("node syncType==inser occur error, rollback  error.");
								resp.setResposneContent("node syncType==inser occur error, rollback failed.");
							}
						}
					} else {
						resp.setResponseCode(-1);
						resp.setResposneContent("node do DBUtils.updatePubResource occur error.");
					}
				} else if ("delete".equals(syncType)) {// 删除
					// Unlike insert, delete has no staged saves: it restores the old pub_resource
					// values and removes every row listed in the vo. Failure sets -1 with no
					// content.
					logger.error("node syncType==delete do delete start.");
					Map<String, String> oldKeyValue =listToMap(vo.getOldPubs());//老的
					boolean flag = DBUtils.updatePubResource(oldKeyValue,null);// 补偿pub_resource的中间表数据
					Map<String, List<Object>> res = voToMap(vo);
					flag = deleteObjs(res) && flag;
					if (flag) {
						logger.error("node syncType==delete do delete succ.");
					} else {
						logger.error("node syncType==delete do delete failed.");
						resp.setResponseCode(-1);
					}
				}
			}
		} catch (Exception e) {
			logger.error("sync_transfer error:" +e.getMessage());
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
		}
		return resp;
	}
	
	/**
	 * Maps each entry's id to its remark; a null or empty list gives an empty map, never null, and
	 * a duplicate id keeps the last remark.
	 */
	private  Map<String, String> listToMap(List<ExpPubResource> list){
		Map<String, String> map = new HashMap<String, String>();
		if(list != null && list.size() > 0){
			for(ExpPubResource e : list){
				map.put(e.getId(), e.getRemark());
			}
			return map;
		}else{
			return map;
		}
	}

	/**
	 * The delete call sits before && flag so every table is processed even after an earlier one
	 * failed; the result is true only if every table's delete succeeded.
	 */
	private boolean deleteObjs(Map<String, List<Object>> map) {
		boolean flag = true;
		for (Map.Entry<String, List<Object>> e : map.entrySet()) {
			flag = importService.deleteObjs(e.getValue(), e.getKey()) && flag;
		}
		return flag;
	}

	/**
	 * Keys are the same table names used for saving in handMsg, so the rollback covers the same
	 * seven tables.
	 */
	private Map<String, List<Object>> voToMap(SyncSubResourceVo vo) {
		Map<String, List<Object>> map = new HashMap<String, List<Object>>();
		map.put("sub_resource", new ObjectUtil<>(vo.getSubs()).listToObjs());
		map.put("sub_db_resource", new ObjectUtil<>(vo.getSubDbs()).listToObjs());
		map.put("sub_db_res_table", new ObjectUtil<>(vo.getSubDbTables()).listToObjs());
		map.put("pub_sub_relation", new ObjectUtil<>(vo.getPubSubRelations()).listToObjs());
		map.put("sub_db_res_relation", new ObjectUtil<>(vo.getSubDbResRelations()).listToObjs());
		map.put("pub_sub_table_mapp", new ObjectUtil<>(vo.getPubSubTableMaps()).listToObjs());
		map.put("pub_sub_field_mapp", new ObjectUtil<>(vo.getPubSubFieldMaps()).listToObjs());
		return map;
	}
}
