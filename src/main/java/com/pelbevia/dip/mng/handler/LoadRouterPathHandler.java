/*
 * Answers load_router_path requests with the route paths between fromNodeId and destNodeId for
 * channelId. The paths are computed by the manager route tree and returned as a JSON list of
 * strings. A missing tree, or any exception, yields code -1 with a message.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadRouterPathHandler implements IAgentHandler {
    private static final Logger logger = LoggerFactory.getLogger(LoadRouterPathHandler.class);

    @Override
    public String getHandlerCode() {
        return "load_router_path";
    }

    @Override
    public ControlResponse handMsg(ControlRequest request) {
        ControlResponse resp = new ControlResponse();
        try {
            // The three ids are passed to findRoutePaths exactly as read, null included. This
            // handler does not validate them.
            String fromNodeId = (String) request.getProperties().get("fromNodeId");

            String destNodeId = (String) request.getProperties().get("destNodeId");

            String channelId = (String) request.getProperties().get("channelId");

            ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
            // A null tree is reported as an error response before any lookup is attempted.
            if (tree == null) {
                resp.setResponseCode(-1);
                resp.setResposneContent("managerRouteTree is null.");
                return resp;
            }
            List<String> routerList = tree.findRoutePaths(fromNodeId, destNodeId, channelId);
            String routerStr = JsonHelper.toJson(routerList);
            resp.setResposneContent(routerStr);
        } catch (Exception e) {
            logger.error("load routerPath error : ", e);
            resp.setResponseCode(-1);
            resp.setResposneContent(e.getMessage());
            return resp;
        }
        return resp;
    }
}
