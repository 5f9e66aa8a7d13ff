/*
 * Handles the imp_rollBack request by undoing an earlier import on the node named in targetNodeId.
 * That node deserializes <id>.dat from its import store and passes the map to
 * ImportService.deleteConfig. On success it marks the record center_rollback_success and answers
 * 1; a false result gives -1. On any other node the response is returned unchanged.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.config.service.ImportService;
import com.pelbevia.config.util.DBUtils;
import com.pelbevia.config.util.ExportUtil;
import com.pelbevia.config.util.SerializeUtils;
import com.pelbevia.config.util.SpringApplicationContextUtil;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 节点入库准备恢复
 */
public class NodeImpRollBackHandler implements IAgentHandler {
	private static Logger logger = LoggerFactory.getLogger(NodeImpRollBackHandler.class);
	private  ImportService importService;
	@Override
	public String getHandlerCode() {
		return "imp_rollBack";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		importService=SpringApplicationContextUtil.getContext().getBean("importService", ImportService.class);
		ControlResponse resp=new ControlResponse();
		try {
			RouteTreeConext ctx = RouteTreeConext.getInstance();
			ManagerRouteTree tree = ctx.getManagerRouteTree();
			RouteNode local = tree.findById(MngAgent.getSysConfiger().getLocalNodeCode());
			String impHistoryId= (String) request.getProperties().get("id");
			String targetNodeId =(String) request.getProperties().get("targetNodeId");
			String configType = (String)request.getProperties().get("configType");
			int isMatch = 0;
			// Unlike export_in, a missing configType is allowed here and leaves isMatch at 0.
			if (configType != null) {
				if (configType.equals("transfer")) {
					isMatch = (Integer) request.getProperties().get("isMatch");
				}
			}

			if(local.nodeInfo.selfId.equals(targetNodeId)){//进行回退
				// The path must match the place where export_in keeps <id>.dat,
				// ExportUtil.getImpFileStore().
				String filePath = ExportUtil.getImpFileStore()+File.separator+impHistoryId+".dat";
				logger.info("hand rollBack begin,file path : " + filePath);
				Map<String, List<Object>> result=(Map<String, List<Object>>) SerializeUtils.DeserializePerson(filePath);//反序列化
				if(importService.deleteConfig(result, isMatch)){//回退
					DBUtils.updateStatus(impHistoryId, "center_rollback_success");
					resp.setResponseCode(1);
					logger.info("hand rollBack success ! ");
				}
				else {
					resp.setResponseCode(-1);
				}
			}
			return resp;
		} catch (Exception e) {
			// Any exception gives -1 with the exception object itself as content, and the record
			// status is left as it was.
			logger.error("hand rollBack imp file error:"+e);
			resp.setResponseCode(-1);
			resp.setResposneContent(e);
			return resp;
		}
	}

}
