/*
 * Answers "table_count" requests by counting a table's rows in a business database on the local
 * node. It finds the local node in the manager route tree and skips requests addressed to another
 * node. It then parses the JSON connection description under "dbmsg" into the request's own
 * property map and hands the enriched request to NodeManager.executeCountSql. Any exception
 * becomes a response with code -1 and the exception message.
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
import com.pelbevia.router.message.RouteNode;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableCountHandler implements IAgentHandler{
	private static final Logger logger = LoggerFactory.getLogger(TableCountHandler.class);

	@Override
	public String getHandlerCode() {
		 
		return "table_count";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			
			RouteNode local = RouteTreeConext.getInstance()
					.getManagerRouteTree().findById(
							MngAgent.getSysConfiger().getLocalNodeCode());
			if (local == null) {
				throw new Exception("not found local node in router tree");
			}
			
			String destNodeId = (String)request.getProperties().get("destNodeId");
			String tableName = (String)request.getProperties().get("tableName");

			// A request for another node gets the untouched new response rather than an error, so
			// only the addressed node runs the count. The comparison ignores case, and a missing
			// destNodeId never matches.
			if (!local.nodeInfo.selfId.equalsIgnoreCase(destNodeId)) {
				return resp;
			}
	
			Map<String,Object> prop = request.getProperties();
			String dbmsg = (String)prop.get("dbmsg");
			// An empty or missing dbmsg ends the request with code -1 before any parsing.
			if(StringUtils.isEmpty(dbmsg)){
				resp.setResponseCode(-1);
				resp.setResposneContent("dbmsg is null !!!");
				return resp;
				
			}
			DbMsg msg = JsonHelper.fromJson(dbmsg, DbMsg.class);
			// These entries go into the same map that request.getProperties() returns, which is
			// how executeCountSql receives them, so they must be written before that call. The
			// password is decrypted with PlatFormAES first.
			prop.put(ControlParameters.QueryDBSchemaParameters.DB_TYPE.toString(), msg.getDbType());
			prop.put(ControlParameters.QueryDBSchemaParameters.JDBC_DRIVER_NAME.toString(), msg.getDriver());
			prop.put(ControlParameters.QueryDBSchemaParameters.JDBC_URL.toString(),msg.getUrl());
			prop.put(ControlParameters.QueryDBSchemaParameters.JDBC_USER.toString(), msg.getUser());
			prop.put(ControlParameters.QueryDBSchemaParameters.JDBC_PWD.toString(), PlatFormAES.getDecryptResultStr(msg.getPwd()));
			prop.put(ControlParameters.QueryDBSchemaParameters.SCHEMA.toString(), msg.getSchemaName());
			prop.put("tableName", tableName);
			
			// The response built by NodeManager replaces the local one, so its code and content
			// are what the caller sees.
			resp = NodeManager.executeCountSql(request);

			 
		} catch (Exception e) {
			logger.error("get tableCount info error : " , e);
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
		}
		return resp;
	}

}
