/*
 * Runs an SQL statement on a business database of the local node to check it, for "bus_test_sql"
 * requests. The connection description in "dbmsg" is parsed and, together with the "sql" property,
 * copied into the request's property map under the ControlParameters.ExecuteSQL keys.
 * NodeManager.executeSql then runs the enriched request. Failures, including a missing local node,
 * become code -1 with the exception message.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 测试sql连通性
 */

public class TestSqlHandler implements IAgentHandler {

	private static final Logger logger = LoggerFactory
			.getLogger(TestSqlHandler.class);

	@Override
	public String getHandlerCode() {
		return "bus_test_sql";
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

			// Requests addressed to another node get the untouched new response; the comparison
			// ignores case and a missing destNodeId never matches.
			if (!local.nodeInfo.selfId.equalsIgnoreCase(destNodeId)) {
				return resp;
			}
	
			Map<String,Object> map = request.getProperties();
			String dbmsg = (String)map.get("dbmsg");
			String sql = (String)map.get("sql");
			DbMsg msg = JsonHelper.fromJson(dbmsg, DbMsg.class);
			// executeSql receives only the request, so these entries must be in its property map
			// before the call. The password is decrypted with PlatFormAES before it is stored.
			map.put(ControlParameters.ExecuteSQL.JDBC_DRIVER_NAME.toString(), msg.getDriver());
			map.put(ControlParameters.ExecuteSQL.JDBC_URL.toString(), msg.getUrl());
			map.put(ControlParameters.ExecuteSQL.JDBC_USER.toString(), msg.getUser());
			map.put(ControlParameters.ExecuteSQL.JDBC_PWD.toString(),PlatFormAES.getDecryptResultStr(msg.getPwd()));
			map.put(ControlParameters.ExecuteSQL.SQL_CONTENT.toString(),sql);
			// The response from NodeManager replaces the local one and is returned as is.
			resp = NodeManager.executeSql(request);

			 
		} catch (Exception e) {
			logger.error("test sql error : " , e);
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
		}
		return resp;
	}

}
