/*
 * Records heartbeats from nodes and pushes them any ready program versions they lack. handMsg
 * copies the node and server details into a HearBeatInfo, runs the version check, then stores the
 * info under the key nodeId + "," + serverId, for example "n1,s1". centerDealVersion logs and
 * swallows its own errors, so a version problem never fails the heartbeat.
 */
package com.pelbevia.dip.mng.handler;

import com.google.gson.reflect.TypeToken;
import com.pelbevia.dip.beans.HearBeatInfo;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.moni.task.HeatBeatMonitor;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.verison.NodeVersion;
import com.pelbevia.verison.Version;
import com.pelbevia.verison.VersionContext;
import com.pelbevia.verison.VersionFactory;
import com.pelbevia.verison.VersionHeart;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysHeartBeatHandler implements IAgentHandler {
	private Logger logger = LoggerFactory.getLogger(SysHeartBeatHandler.class);
	@Override
	public String getHandlerCode() {
		return "sys_heart";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {// 接收从平台发送过来的数据
			Map<String, Object> prop = request.getProperties();
			String nodeId = (String) prop.get("nodeId");
			String serverId = (String) prop.get("serverId");
			String objectconfId = (String) prop.get("objectconfId");	
			String objectId = (String) prop.get("objectId");
			String nodeName = (String) prop.get("nodeName");
			String mngNodeId = (String) prop.get("mngNodeId");
			HearBeatInfo info = new HearBeatInfo();
			info.setNodeId(nodeId);
			info.setNodeName(nodeName);
			info.setServerId(serverId);
			info.setObjectconfId(objectconfId);
			info.setObjectId(objectId);
			info.setMngNodeId(mngNodeId);
			centerDealVersion(request);
			// A null node id or server id becomes the text "null" in the key, for example
			// "n1,null".
			HeatBeatMonitor.updateHearBeat(nodeId+","+serverId,info);											
		} catch (Exception e) {
			e.printStackTrace();
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
		}
		return resp;
	}
	
	@SuppressWarnings("unchecked")
	private void centerDealVersion(ControlRequest request){
		try{
			Map<String, Object> prop = request.getProperties();
			String nodeId = (String) prop.get("nodeId");
			String nodeName = (String) prop.get("nodeName");
			String versionSelf=(String)prop.get("versionSelf");
			String versionHeart=(String)prop.get("versionHeart");
			String versionPath=(String)prop.get("versionPath");
			// getVersionReadys is read from this same object after compareNodeVersion has been
			// called on it.
			NodeVersion nodeVersion=new NodeVersion(nodeId,nodeName,versionSelf,versionHeart);
			VersionContext.compareNodeVersion(nodeVersion);//比较是否更新并传输文件
			// The ready list is parsed from JSON. If the parse yields null, the size check below
			// throws, the catch logs it, and no files are sent.
			List<VersionHeart> readylists=(List<VersionHeart>)JsonHelper.fromJson(nodeVersion.getVersionReadys(),new TypeToken<List<VersionHeart>>(){}.getType());			
			for(Version version: VersionFactory.getInstance().getList()){//遍历所有版本
				if(version.isReady()){
					// A ready version is sent when the node reports no ready versions or when the
					// version is missing from the node's list. For example, versionPath "/opt/v"
					// and version "2.1" give the destination "/opt/v/2.1".
					if(readylists.size()==0){
						String destPath=versionPath+"/"+version.getVersion();
						VersionContext.sendVersionFile(version,nodeId,destPath);
						continue;
					}else{
						if(!version.inVersions(readylists)){
							String destPath=versionPath+"/"+version.getVersion();
							VersionContext.sendVersionFile(version,nodeId,destPath);
						}
					}
				}
			}	
		}catch(Exception e){
			logger.error("error",e);
		}
		
	}
}
