/*
 * Routing helpers. They find the hop after the local node in a comma-separated route path, and
 * probe candidate IPs until one answers. They also read and upsert a flow's stored next hop, and
 * order path strings from shortest to longest. Every method is static and keeps no state. Most
 * failures are logged and turned into a null result rather than thrown.
 */
package com.pelbevia.router;

import com.pelbevia.dip.beans.FlowRoute;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.message.ServerChannalEnmu;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouterUtils {

	private static final Logger logger = LoggerFactory
			.getLogger(RouterUtils.class);

	/**
	 * Scans every entry and takes the one after each match of localNode, so if the node appears
	 * twice the last match wins. A node that is last, absent, or a null path gives null. Example:
	 * "A,B,C" with local "B" gives "C", while local "C" gives null.
	 */
	public static String getNextNode(String localNode, String routePath) {
		String nextNode = null;
		if(routePath!=null){
			String[] str = routePath.split(",");
			for (int i = 0; i < str.length; i++) {
				if (str[i].equals(localNode) && i<str.length-1) {
					nextNode = str[i + 1];
				}
			}
			return nextNode;
		}else{
			return nextNode;
		}
	}


	/**
	 * 从备用ip中选取可用ip（测试每个ip是否可用）
	 * @param ips 需要测试的ip
	 * @return 可用的ip
	 */
	public static String testConnectionIp(String ips,String type) {
		// Candidates are tried in list order with the configured timeout, and the first reachable
		// address is returned. An UnknownHostException on any entry ends the whole loop and the
		// method returns null.
		String[] str = ips.split(",");
		int timeOut = MngAgent.getSysConfiger().getIpTestTimeOut();
		boolean flag = false;
		try {
			for(int j=0;j<str.length;j++){
				flag=InetAddress.getByName(str[j])
						.isReachable(timeOut);
				if(flag){
					return str[j];
				}
			}
			if(!flag){
				logger.warn("not find can use ip from [{}]",ips);
			}
		} catch (UnknownHostException e) {
			logger.error("test ips occur ");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * 选择可用的ip地址
	 */
	public static String getCanUseIp(String ips,int timeOut,String type){
		// Opens a plain TCP connection to each non-empty address on the NIO port from the default
		// port map, using the same port for every address. A missing or non-numeric port makes
		// parseInt throw, and that entry is logged as unreachable.
		String[] str = ips.split(",");
		Map<String,String> ipPortMap = RouteTreeConext.getInstance().getDefaultPortMap();
		for(int i=0;i < str.length; i++){
			// Skips empty pieces, such as the middle one in "a,,b".
			if(StringUtils.isEmpty(str[i])){
				continue;
			}
			Socket sock = null; 
			String port = ipPortMap.get(ServerChannalEnmu.NIO.toString());
			try {  
	            sock = new Socket(); 
	             logger.debug("ip[{}] port[{}]",str[i],port);
	            sock.connect(new InetSocketAddress(str[i], Integer.parseInt(port)), timeOut);
	        } catch (Exception e) {  
	            logger.info("ip:"+str[i]+",port:"+port+" is not reachable:"+e);  
	            continue;
	        } finally{
	        	try {
					if(sock!=null){
						sock.close();
					}
					
				} catch (IOException e) {
					logger.warn("ip:"+str[i]+" close occurs error.");
				}
	        }
			// This is reached only after a successful connect, because the catch block continues
			// to the next address.
			return str[i];
		}
		logger.warn("not find can use ip from [{}].",ips);
		return null;
	}

	/**
	 * 根据订阅id 从数据库找到对应的下一跳
	 */
	public static String findNextNodeByFolwId(String flowId) {
		// Returns null both when no record exists for the flow and when the lookup throws.
		try {
			FlowRoute fr=MngAgent.getPlatformTool().findFlowRoute(flowId);
			if (fr == null) {
				return null;
			}
			return fr.getNext_node_id();
		} catch (Exception e) {
			logger.error("getNextNodeByFolwId occur error:",e);
		}
		return null;
	}
	
	public static String findRoutePathByFolwId(String flowId,String toNode) {
		try {
			return MngAgent.getPlatformTool().findRoutePath(flowId, toNode);
		} catch (Exception e) {
			logger.error("getNextNodeByFolwId occur error:",e);
		}
		return null;
	}

	/**
	 * 跟新订阅对应的下一跳
	 */
	public static void updateNextNodeByFolwId(String flowId, String nextNodeId) {
		// A blank hop is ignored so that a stored next hop is never overwritten with nothing.
		if (StringUtils.isBlank(nextNodeId)) {
			return;
		}
		String updateSql = "update flow_route f set f.next_node_id=? ,f.update_time=? where f.flow_id=?";
		try {
			Date now = new Date();
			// Tries an update first and inserts a new flow_route row only when no row matched the
			// flow id.
			int num = SystemJdbcTemplate.executeSqlupdate(updateSql,
					nextNodeId, now, flowId);
			if (num == 0) {
				String insertSql = "insert into flow_route(flow_id,next_node_id,update_time) values (?,?,?) ";
				SystemJdbcTemplate.executeSqlupdate(insertSql, flowId,
						nextNodeId, now);
			}
		} catch (Exception e) {
			logger.error("update flow nextNode occur error:",e);
		}
	}


	/**
	 * 按字符串长度升序排序
	 */
	public static LinkedList<String> sortList(LinkedList<String> list) {
		// 临时的存储变量
		String temp = "";
		// 获取到list的长度
		int len = list.size();
		// 第一层循环，要比较len-1趟
		for (int i = 0; i < len - 1; i++) {
			// 第二层循环，将第i个与其后的每一个比较，较短的换到前面
			for (int j = i + 1; j < len; j++) {
				// After pass i, position i holds the shortest remaining string, and the list is
				// reordered in place and returned. Example: ["A,B,C", "A,C"] becomes ["A,C",
				// "A,B,C"].
				if (list.get(i).length() > list.get(j).length()) {
					temp = list.get(i);
					list.set(i, list.get(j));
					list.set(j, temp);
				}
			}
		}
		return list;
	}

}
