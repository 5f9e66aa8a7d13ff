/*
 * Serves bus_load_schema requests only on the node they target. It looks up the local node in the
 * manager route tree by the configured local node code. If destNodeId names another node, it
 * returns the untouched default response. On the target node it parses dbmsg as a DbMsg and copies
 * the database type, driver, URL, user, decrypted password and schema name into the request
 * properties. It then returns the response from NodeManager.getDBSchemaCache. A missing local
 * node, an empty dbmsg or any exception gives code -1.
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

public class LoadDbSchemaInfoHandler implements IAgentHandler {
    private static final Logger logger = LoggerFactory.getLogger(LoadDbSchemaInfoHandler.class);

    @Override
    public String getHandlerCode() {
        return "bus_load_schema";
    }

    @Override
    public ControlResponse handMsg(ControlRequest request) {
        ControlResponse resp = new ControlResponse();
        try {

            RouteNode local = RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());
            // The exception is thrown here so the catch block below reports a missing local node
            // as code -1.
            if (local == null) {
                throw new Exception("not found local node in router tree");
            }
            String destNodeId = (String) request.getProperties().get("destNodeId");
            // The comparison ignores case, so a local id ABC matches a destNodeId of abc. A null
            // destNodeId never matches, so such requests also get the default response.
            if (!local.nodeInfo.selfId.equalsIgnoreCase(destNodeId)) {
                return resp;
            }
            Map<String, Object> prop = request.getProperties();
            String dbmsg = (String) prop.get("dbmsg");
            if (StringUtils.isEmpty(dbmsg)) {
                resp.setResponseCode(-1);
                resp.setResposneContent("dbmsg is null !!!");
                return resp;
            }

            DbMsg msg = JsonHelper.fromJson(dbmsg, DbMsg.class);
            //组织参数
            prop.put(ControlParameters.QueryDBSchemaParameters.DB_TYPE.toString(), msg.getDbType());
            prop.put(ControlParameters.QueryDBSchemaParameters.JDBC_DRIVER_NAME.toString(), msg.getDriver());
            prop.put(ControlParameters.QueryDBSchemaParameters.JDBC_URL.toString(), msg.getUrl());
            prop.put(ControlParameters.QueryDBSchemaParameters.JDBC_USER.toString(), msg.getUser());
            // The password in dbmsg is encrypted and is decrypted here with PlatFormAES.
            prop.put(ControlParameters.QueryDBSchemaParameters.JDBC_PWD.toString(), PlatFormAES.getDecryptResultStr(msg.getPwd()));
            prop.put(ControlParameters.QueryDBSchemaParameters.SCHEMA.toString(), msg.getSchemaName());

            //process
            resp = NodeManager.getDBSchemaCache(request);

        } catch (Exception e) {
            logger.error("get schema info error : ", e);
            resp.setResponseCode(-1);
            resp.setResposneContent(e.getMessage());
            return resp;
        }
        return resp;
    }
}
