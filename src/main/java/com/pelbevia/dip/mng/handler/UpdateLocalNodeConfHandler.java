/*
 * Adds or removes the requesting centre's id in a comma-separated list stored in local_node_conf,
 * for "update_local_node_conf" requests. handMsg reads centerId, action and the configuration
 * name. updateConf edits the list loaded through LocalNodeConfUtil, writes it back and sets code
 * 1. Any exception yields a failure response with its message.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.channel.utils.LocalNodeConfUtil;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 更新配置内容，add或remove
 *
 */
public class UpdateLocalNodeConfHandler implements IAgentHandler {

	private static final Logger logger = LoggerFactory.getLogger(UpdateLocalNodeConfHandler.class);
	
	@Override
	public String getHandlerCode() {//  update_local_node_conf
		
		return "update_local_node_conf";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			Map<String,Object> prop = request.getProperties();
			String fromNodeId = (String) prop.get("centerId");
			String action = (String) prop.get("action");
			String key = (String) prop.get("key");
			updateConf(fromNodeId,action,key,resp);
			return resp;
		} catch (Exception e) {
			logger.error("error : ",e);
			return ControlResponse.constructFailResponse(e.getMessage());
		}
	}

	private void updateConf(String fromNodeId,String action,String key,ControlResponse resp) throws Exception {
		String sql = "update local_node_conf set conf_value = ? where conf_name = ?";
		// add skips an id already present and remove drops its first occurrence; any other action
		// writes the list back unchanged. Example: list [n1, n2], action add, centerId n3 stores
		// "n1,n2,n3" under key; an emptied list stores an empty string.
		List<String> list = LocalNodeConfUtil.getLocalConf(key);
		if(action.equals("remove"))
			list.remove(fromNodeId);
		if(action.equals("add") && !list.contains(fromNodeId))
			list.add(fromNodeId);
		String ids = "";
		if(list.size()>0){			
			for(String id:list){
				if(ids == ""){
					ids = id;
				}else{
					ids += ","+id;
				}
			}
		}
		SystemJdbcTemplate.executeSqlupdate(sql,ids,key);
		resp.setResponseCode(1);
		
	}

}
