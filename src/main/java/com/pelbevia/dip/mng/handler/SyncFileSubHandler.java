/*
 * Handles the fileSub control message, which sends a file from this node to a destination node.
 * The request names the node that should act (restNodeId). If that is the local node in the
 * manager route tree, dealFileSub builds a FileMsg from the resource path and destination and
 * passes it to the file protocol handler. Otherwise the request is forwarded down the tree toward
 * serverId. Response content defaults to destNodeId:0 on success and destNodeId:message on
 * failure.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.ResProp;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.protocol.TongFileProtocolHanlder;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncFileSubHandler implements IAgentHandler {
	
	private static Logger logger = LoggerFactory.getLogger(SyncFileSubHandler.class);

	@Override
	public String getHandlerCode() {
		return "fileSub_007";
	}
	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = null;
		String restNodeId=null;
		TDipPropDestnode dest=null;
		try {
			// A local node missing from the route tree makes the selfId comparison below throw,
			// and the catch reports code -1.
			RouteNode local = RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());
			restNodeId = (String)request.getProperties().get("restNodeId");
			dest = (TDipPropDestnode) request.getProperties().get("dest");
			String dbid=(String) request.getProperties().get("dbid");
			String resName=(String) request.getProperties().get("resName");
			String destName=(String) request.getProperties().get("destName");
			String updateUser=(String) request.getProperties().get("updateUser");
			String serverId=(String) request.getProperties().get("serverId");
			ResProp rp= new ResProp();
			rp.setResName(resName);
			rp.setDbid(dbid);
			rp.setDestName(destName);
			rp.setUpdateUser(updateUser);
			if(local.nodeInfo.selfId.equals(restNodeId)){
				dealFileSub(rp,dest);
				resp = new ControlResponse();
				resp.setResponseCode(0);
			}else{
				//非本节点，就向下转发该协议
				resp = local.down(request, serverId);
			}
			// A forward that returns nothing is still treated as success with code 0.
			if(resp == null){
				resp = new ControlResponse();
				resp.setResponseCode(0);
			}
			if(resp.getResposneContent() == null){
				resp.setResposneContent(dest.getDestNodeId()+":"+0);
			}
		} catch (Exception e) {
			logger.error("error :", e);
			resp = new ControlResponse();
			resp.setResponseCode(-1);
			resp.setResposneContent(dest.getDestNodeId()+":"+e.getMessage());
		}	
		return resp;
	}
	
	/**
	 * Only a regular file is sent; any other path throws IllegalStateException, which handMsg
	 * reports as code -1. If the local node is missing from the route tree, the method logs and
	 * returns without sending, and handMsg still reports code 0.
	 */
	private void dealFileSub(ResProp rp,TDipPropDestnode dest){
		FileMsg fm = new FileMsg();
		File file= new File(rp.getResName());
		if(file.isFile()){
			// resName is the local source path and destName the target path; the file size is sent
			// as a decimal string.
			fm.setResPath(rp.getResName());
			fm.setName(file.getPath());
			fm.setSize(file.length()+"");
			fm.setDestPath(rp.getDestName());
			RouteNode pn = RouteTreeConext.getInstance().getManagerRouteTree().findById(
					MngAgent.getSysConfiger().getLocalNodeCode());	
			if(pn == null){
				logger.error("not foud localNode :[{}] in the router tree.", MngAgent.getSysConfiger().getLocalNodeCode());
				return ;
			}
			fm.setQueryBatchTime(System.currentTimeMillis());
			fm.setDelete("true");
			fm.setPropId(rp.getDbid());
			fm.setAsync("true");
			fm.setEvent("bfmsg");
			fm.setStoreOp("timestamp");
			fm.setDataTyep(10);
			fm.setAreaId("");
			fm.setRealName(file.getName());
			fm.setUserId(rp.getUpdateUser());
			fm.setDestNodeId(dest.getDestNodeId());
			fm.setResNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
			fm.setCascadeType(dest.getCascadeType());
			TongFileProtocolHanlder tp = (TongFileProtocolHanlder) DxpContext.getBean("fileprotocol");
			tp.sendFile(fm,dest,null);
			logger.info("dealFileSub:fileName "+fm.getRealName()+" from "+rp.getResName()+" to "+dest.getDestNodeId());
		}else{
			logger.error("error :filePath "+rp.getResName() +" is not file path!");
			throw new IllegalStateException("filePath "+rp.getResName() +" is not file path!");
		}
	
	}
}
