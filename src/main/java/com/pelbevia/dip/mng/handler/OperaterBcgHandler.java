/*
 * Handles bus_op_bcg requests, which set up the monitoring and trace-log tables. The node whose
 * selfId matches destNodeId, ignoring case, parses the dbmsg JSON into a DbMsg. It copies the
 * connection fields into the request properties under the InitDBParameters keys, plus schemaName,
 * and passes the whole request to NodeManager.initBcgTable, whose response is returned. Other
 * nodes return a fresh response.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.beans.DbMsg;
import com.pelbevia.dip.mng.ControlParameters;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.manager.NodeManager;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.PlatFormAES;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监控配置和业务跟踪日志数据库初始化
 */
public class OperaterBcgHandler implements IAgentHandler {

	private static final Logger logger = LoggerFactory.getLogger(OperaterBcgHandler.class);
	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
            RouteTreeConext ctx = RouteTreeConext.getInstance();
            ManagerRouteTree tree = ctx.getManagerRouteTree();
            RouteNode local = tree.findById(MngAgent.getSysConfiger().getLocalNodeCode());
            // A missing local node is turned into an exception, so the catch block answers -1 with
            // the stack trace.
            if(local==null){
            	throw new Exception(	"not found local node in router tree");
            }
            String destNodeId = (String)request.getProperties().get("destNodeId");
            if(local.nodeInfo.selfId.equalsIgnoreCase(destNodeId)){//如果是本地的，执行动作	
            	String msg = (String)request.getProperties().get("dbmsg");
            	DbMsg dbmsg= JsonHelper.fromJson(msg, DbMsg.class);
                // The properties map is changed in place, so initBcgTable reads these keys from
                // the same request object.
                Map<String,Object> map = request.getProperties();
                map.put(ControlParameters.InitDBParameters.DB_TYPE.toString(), dbmsg.getDbType());
                map.put(ControlParameters.InitDBParameters.JDBC_DRIVER_NAME.toString(), dbmsg.getDriver());
                // The password goes through PlatFormAES.getDecryptResultStr before it is stored;
                // the other fields are copied as given.
                map.put(ControlParameters.InitDBParameters.JDBC_PWD.toString(), PlatFormAES.getDecryptResultStr(dbmsg.getPwd()));
                map.put(ControlParameters.InitDBParameters.JDBC_USER.toString(), dbmsg.getUser());
                map.put(ControlParameters.InitDBParameters.JDBC_URL.toString(), dbmsg.getUrl());
                map.put("schemaName", dbmsg.getSchemaName());
                resp = NodeManager.initBcgTable(request);
            }
			return resp;
		} catch (Exception e) {
			logger.error("get schema info error : ", e);
			resp.setResponseCode(-1);
			resp.setResposneContent( ExceptionUtils.getFullStackTrace(e));
			return resp;
		}
		
	}

	@Override
	public String getHandlerCode() {

		return "bus_op_bcg";
	}

}
