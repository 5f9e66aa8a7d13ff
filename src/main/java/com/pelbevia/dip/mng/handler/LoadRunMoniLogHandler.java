/*
 * Answers bus_load_Runmoni requests with run-monitoring data, but only on the node the request
 * targets. It resolves the local node from the manager route tree. When destNodeId names another
 * node, it returns the default response. Otherwise it parses the rm property as a
 * DBExchangeFlowMoniInfo query and asks RunMoniComponent for the record matching the query's prop
 * id, query batch time and sub id. That record is returned as JSON.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.moni.DBExchangeFlowMoniInfo;
import com.pelbevia.dip.moni.component.RunMoniComponent;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 仅查询子进程运行监控日志发给当前节点，保证子进程运行在当前机器上
 */
public class LoadRunMoniLogHandler implements IAgentHandler {
    private static final Logger logger = LoggerFactory.getLogger(LoadRunMoniLogHandler.class);

    @Override
    public String getHandlerCode() {
        return "bus_load_Runmoni";
    }

    @Override
    public ControlResponse handMsg(ControlRequest request) {
        ControlResponse resp = new ControlResponse();
        try {

            RouteNode local = RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());
            // A missing local node is thrown so the catch block turns it into code -1.
            if (local == null) {
                throw new Exception("not found local node in router tree");
            }
            String destNodeId = (String) request.getProperties().get("destNodeId");
            // The case-insensitive comparison means a request addressed to another node, or with
            // no destNodeId, gets the untouched default response.
            if (!local.nodeInfo.selfId.equalsIgnoreCase(destNodeId)) {
                return resp;
            }
            Map<String, Object> prop = request.getProperties();
            String rm = (String) prop.get("rm");
            // StringUtils.isEmpty treats both null and "" as empty, so either case returns code -1
            // before parsing.
            if (StringUtils.isEmpty(rm)) {
                resp.setResponseCode(-1);
                resp.setResposneContent("dbmsg is null !!!");
                return resp;
            }

            DBExchangeFlowMoniInfo runMoni = JsonHelper.fromJson(rm, DBExchangeFlowMoniInfo.class);
            // Only the prop id, query batch time and sub id of the parsed query are used for the
            // lookup.
            DBExchangeFlowMoniInfo r = RunMoniComponent.getInstance().getRunMoni(runMoni.getPropId(), runMoni.getQueryBatchTime(), runMoni.getSubId());
            String content = JsonHelper.toJson(r);

            //process
            resp.setResposneContent(content);
            return resp;

        } catch (Exception e) {
            logger.error("get schema info error : ", e);
            resp.setResponseCode(-1);
            resp.setResposneContent(e.getMessage());
            return resp;
        }
    }
}
