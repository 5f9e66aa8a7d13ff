/*
 * A Quartz job that reports the local node's versions to its parent node as a "version_heart"
 * control request. execute looks up the local logical node and acts only when it has a parent id.
 * It sends to the parent, or to the node itself when no record for the parent id is found.
 * doVersionHearBeat routes the request from the node to its management node. It sends only when
 * existNowVersions finds that the version list differs from its copy. @DisallowConcurrentExecution
 * stops Quartz from running two instances of this job detail at once.
 */
package com.pelbevia.dip.mng.moni.task;

import com.pelbevia.dip.beans.LogicNode;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.client.NIOClient;
import com.pelbevia.dip.mng.client.NIOContext;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteConstants;
import com.pelbevia.verison.Version;
import com.pelbevia.verison.VersionFactory;
import com.pelbevia.verison.VersionHeart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class VersionBeatMonitor implements Job {
	private final static Logger logger = LoggerFactory
			.getLogger(VersionBeatMonitor.class);
	private static Map<String,StateInfo> nodeStateMap = new HashMap<String,StateInfo>();
	
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try
		{
			LogicNode node = MngAgent.getPlatformTool().qryLogicalNode(MngAgent.getSysConfiger().getLocalNodeCode());
			// Without a record for the local node code, the run ends silently.
			if(node == null) return;
			logger.debug("start a heart beat work,node[{}],state[{}]",node.getId(),nodeStateMap.get(node.getId()) );           
            // A node without a parent id is treated as a root, and nothing is sent.
            if (!StringUtil.isEmptyStr(node.getParent_node_id())) {
                LogicNode parentNode = MngAgent.getPlatformTool().qryLogicalNode(node.getParent_node_id());
                // 通知父节点
                if(parentNode == null)//父节点不存在，则发给本节点
                {
                	doVersionHearBeat(node, node.getId());
                }
                else
                {
                	doVersionHearBeat(node, parentNode.getId());
                }
                parentNode = null;
            }
            node = null;
		}catch(Exception e) {logger.error("error : ",e);}        
	}
	
	/**
	 * The client is built for the target before any checks. The method returns without sending
	 * when there is no manager route tree or the versions are unchanged. Any failure is wrapped
	 * and then logged by execute.
	 */
	private void doVersionHearBeat(LogicNode node,String parentId) throws Exception {
		NIOClient client = null;
		try{
			//向父节点发送心跳消息
			client = NIOContext.getInstance().buildNIOClient(parentId);
			ControlRequest request = new ControlRequest();
	        request.setControlCode("version_heart");
	        request.addProperty("nodeId", node.getId());
	        request.addProperty("nodeName", node.getName());
	        // The node's own version is reported as this fixed string, not read from
	        // VersionFactory.
	        request.addProperty("versionSelf", "3.1.2.0");
	        request.addProperty("versionPath", VersionFactory.versionNodePath);
	        ManagerRouteTree managerRouteTree = RouteTreeConext.getInstance().getManagerRouteTree();
	        if(managerRouteTree == null){
				logger.info("The ManagerRouteTree is null!");
				return;
			}
			request.setFromNode(node.getId());
			request.setToNode(node.getMng_node_id());
			// The route goes from the node to its management node using REPORT routing, even
			// though the client targets parentId.
			String routePath =managerRouteTree.findManagerRoutePath(node.getId(), node.getMng_node_id(), RouteConstants.REPORT);
			request.setRoutePath(routePath);
			
			VersionFactory versionFactory = VersionFactory.getInstance();
			List<Version> copyList = versionFactory.getCopyList();
			List<Version> list = versionFactory.getList();
			// A heartbeat is sent only when the current list differs from the copy list.
			if(!existNowVersions(copyList,list))
			{
				return;
			}
			List<VersionHeart> vlist = new ArrayList<VersionHeart>();
			for(Version ver:list)
			{
				// Only versions with no error message that are flagged new are reported. Each is
				// reduced to its version string and MD5 and sent as a JSON array.
				if(StringUtil.isEmptyStr(ver.getErrorMsg()) && ver.isNewVersion()) 
	            {
					VersionHeart vh = new VersionHeart();
					vh.setMd5(ver.getMd5());
					vh.setVersion(ver.getVersion());
					vlist.add(vh);
	            }
			}
			request.addProperty("versionHeart",JsonHelper.toJson(vlist));
	        client.control(request);
		}catch(Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Returns true as soon as the sizes differ, and otherwise when some entry of list is not found
	 * in copyList by Version.exists.
	 */
	private static boolean existNowVersions(List<Version> copyList,List<Version> list) {
    	if (list.size() != copyList.size()) {
			return true;
		}
    	for (Version ver : list) {
    		if (!ver.exists(copyList)) {
				return true;
			}
		}
    	return false;
    }
	
	/**
	 * With two versions in list and an empty copyList, the size check alone returns true, so
	 * exists is never reached.
	 */
	public static void main(String[] args) {
		List<Version> list = new ArrayList<Version>();
		List<Version> copyList = new ArrayList<Version>();
		Version version1 = new Version();
		version1.setVersion("01");
		version1.setMd5("01");
		Version version2 = new Version();
		version2.setVersion("02");
		version2.setMd5("02");
		list.add(version1);
		list.add(version2);
		System.out.println(existNowVersions(copyList,list));
	}
}
