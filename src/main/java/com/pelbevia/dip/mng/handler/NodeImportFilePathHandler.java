/*
 * Answers the import_path request. Only the node whose selfId equals targetId replies, with code 1
 * and its import store directory ending in a path separator, so the caller can append a file name.
 * Other nodes return the response untouched. Any exception, including a local node missing from
 * the route tree, gives -1 with the exception object as content.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.config.util.ExportUtil;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取来自控制台的节点文件安全路径
 */
public class NodeImportFilePathHandler implements IAgentHandler {
	private static Logger logger = LoggerFactory.getLogger(NodeImportFilePathHandler.class);
	@Override
	public String getHandlerCode() {
		return "import_path";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp=new ControlResponse();
		try {
			RouteTreeConext ctx = RouteTreeConext.getInstance();
			ManagerRouteTree tree = ctx.getManagerRouteTree();
			RouteNode local = tree.findById(MngAgent.getSysConfiger().getLocalNodeCode());
			String targetNodeId =(String) request.getProperties().get("targetId");
			// The comparison is case-sensitive, unlike the one in bus_op_bcg.
			if(local.nodeInfo.selfId.equals(targetNodeId)){//返回本节点的导入文件存储路径
				String destPath= ExportUtil.getImpFileStore()+File.separator;
				resp.setResponseCode(1);
				resp.setResposneContent(destPath);
				logger.info("get destnode's destpath success ! ");
			}
			return resp;
		} catch (Exception e) {
			logger.error("get destnode's destpath  error:"+e);
			resp.setResponseCode(-1);
			resp.setResposneContent(e);
			return resp;
		}
	}

}
