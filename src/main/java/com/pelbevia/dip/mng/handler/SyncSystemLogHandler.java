/*
 * Receives monitoring data from child nodes, processes it locally, then uses the management route
 * tree to decide whether to pass it further on. The data arrives as a JSON string under errorMsg
 * and is parsed into SystemMonitorData. A labeled block lets each early exit reach the single
 * return.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.error.MonitorUtils;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.report.MoniDataReportUtil;
import com.pelbevia.dip.report.ReportException;
import com.pelbevia.dip.report.ReportResult;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 
 *         功能描述：将子节点产生的监控数据同步到集群总控节点。
 *         1.如果目的id为本地节点，则将监控数据入库
 *         2.如果目的id非本地节点，则将监控数据转发给其他节点
 */
public class SyncSystemLogHandler implements IAgentHandler {

	private Logger logger = LoggerFactory.getLogger(SyncSystemLogHandler.class);

	@Override
	public String getHandlerCode() {
		return "bus_sys_error_log";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {

		ControlResponse resp = new ControlResponse();

		try {
			m: {
				Map<String, Object> properties = request.getProperties();
				String msg = (String) properties.get("errorMsg"); // 1.获取参数

				// A missing message, or a null parse result below, ends the block with a
				// successful response and nothing processed.
				if (msg == null) {
					break m;
				}
                // 2.将监控数据入库
				SystemMonitorData smd = JsonHelper.fromJson(msg,SystemMonitorData.class);
				if(smd==null)
					break m;
				// Local handling happens before the route tree is checked. When the tree is
				// missing, the data has already been handled here, yet the call still returns code
				// -1.
				MonitorUtils.operateMonitorData(smd);
				// 3. 转发或自己处理
				ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
				if (tree == null) {
					logger.error("NIO Server Callable The ManagerRouteTree Is Null!");
					resp.setResponseCode(-1);
					resp.setResposneContent("managerRouteTree is null.");
					break m;
				}
				reportMonitorData(smd, tree);
			}
		} catch (Throwable th) {
			th.printStackTrace();
			resp.setResponseCode(-1);
			resp.setResposneContent(th.getMessage());
		}
		return resp;
	}
    /***
     * 
     *     功能描述:  umng  监控数据上报
     *     @param smd
     *     @param tree
     *     @throws ReportException 
     */
	private void reportMonitorData(SystemMonitorData smd, ManagerRouteTree tree) throws ReportException {
		String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
		// The local node is looked up in the tree by its configured code. dealWithMoniData
		// combines it with the data's target and management node ids to produce the ReportResult.
		RouteNode localNode = tree.findById(localNodeId);
        ReportResult reportResult=MoniDataReportUtil.dealWithMoniData(smd.getTo(),
				smd.getMngNodeId(), localNode);
        logger.debug("the parameter to[{}],mngNodeId[{}],localNodeId[{}],reportResult isInToDb[{}],isReport[{}],toNodeId[{}]",
        		smd.getTo(),
        		smd.getMngNodeId(),
        		localNodeId,
        		reportResult.isInToDb(),
        		reportResult.isReport(),
        		reportResult.getToNodeId());
        // Only the forward decision is acted on here. The target is rewritten to the returned node
        // id before sending, so the data is addressed to that node.
        if (reportResult.isReport()) {
			smd.setTo(reportResult.getToNodeId());
			MonitorUtils.reportMonitorData(smd);
		}
	}

}
