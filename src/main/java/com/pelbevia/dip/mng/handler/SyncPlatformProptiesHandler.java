/*
 * Applies node identity changes pushed by the platform to this node. handMsg reads the request
 * properties and calls the helpers in a fixed order: it stores the new node, management node and
 * server ids in the system configuration and saves it, then rebuilds the local node configuration,
 * then re-registers the admin user, and finally reloads the routing tree cache. Every step goes
 * through the shared MngAgent singletons. Any failure stops the remaining steps and is returned as
 * response code -1 with the error message.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.conf.ConfigKeys;
import com.pelbevia.dip.mng.conf.SysConfiger;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 功能描述:平台属性信息同步到本地系统配置
 */
public class SyncPlatformProptiesHandler implements IAgentHandler {
	private static final Logger logger = LoggerFactory.getLogger(SyncPlatformProptiesHandler.class);
 
	/* (non-Javadoc)
	 * @see com.pelbevia.dip.mng.handler.IAgentHandler#getHandlerCode()
	 */
	@Override
	public String getHandlerCode() {
		return "bus_sync_pfp";
	}

	/* (non-Javadoc)
	 * @see com.pelbevia.dip.mng.handler.IAgentHandler#handMsg(com.pelbevia.dip.mng.ControlRequest)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {// 需要更新：节点id，mngid，serverId
			Map<String, Object> map = request.getProperties();
			String newnodeId = (String) map.get("newnodeId");
			String newmngNodeId =(String) map.get("newmngNodeId");
			String serverId=(String) map.get("serverId");
			
			// Both the server id and the new node id must be non-blank for the config rewrite. The
			// admin-user step below only needs a non-empty node id, so a request with just a node
			// id, or a whitespace-only one, skips the rewrite but still reaches that step.
			if(StringUtils.isNotBlank(serverId)&& StringUtils.isNotBlank(newnodeId)){
				doPropRefresh(newnodeId,newmngNodeId,serverId);
				doLocalConfRefresh(newnodeId , newmngNodeId);
			}
			if(StringUtils.isNotEmpty(newnodeId)){
				String admin= (String)map.get("admin");
				doRefresh(newnodeId ,admin);
			}
			//重新加载路由配置缓存信息
			RouteTreeConext.getInstance().initRouteTree();
		} catch (Throwable th) {
			// Failures from any step land here, so the route tree is not reloaded when an earlier
			// step throws.
			resp.setResponseCode(-1);
			resp.setResposneContent(th.getMessage());
			logger.error("sync sysprop error : ",th);
		}
		return resp;
	}
	//重新写入 localNode 的配置
	private void doLocalConfRefresh(String newnodeId , String newmngNodeId) throws Exception{
		MngAgent.getPlatformTool().initLocalNodeConf(newnodeId, newmngNodeId);
	}
	
	//重新添加adminUser	
	private void doRefresh(String newnodeId ,String admin) throws Exception{
		MngAgent.getPlatformTool().initAdminUser(newnodeId, admin);
		
	}
	//将新的节点信息写入系统配置并保存
	private void doPropRefresh(String newnodeId,String newmngNodeId,String serverId)throws Exception{
		SysConfiger sysConfiger = MngAgent.getSysConfiger();
		// The node id and server id checks repeat those in handMsg. newmngNodeId is the only
		// optional value here; when it is empty, the stored management node code is left
		// unchanged.
		if (StringUtils.isNotEmpty(newnodeId)) {
			sysConfiger.setProperty(ConfigKeys.local_node_code.getKey(), newnodeId);
		}
		if (StringUtils.isNotBlank(serverId)) {
			sysConfiger.setProperty(ConfigKeys.local_server_id.getKey(), serverId);
		}
		if (StringUtils.isNotEmpty(newmngNodeId)){
			sysConfiger.setProperty(ConfigKeys.mng_node_code.getKey(), newmngNodeId);
		} 
		sysConfiger.save();
	}
 
}
