/*
 * Routes an alarm either into the local error_info table or into the system cache as a
 * "bus_sys_error_log" element, based on the local node's place in the manager route tree.
 * doErrorInfo picks the route. insertErroInfo does the write, first trying updateErrorInfo for
 * some codes so that a repeated alarm overwrites its row.
 */
package com.pelbevia.dip.error;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.dip.beans.ErrorInfo;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorUtils {
	private static final Logger logger = LoggerFactory
			.getLogger(ErrorUtils.class);

	/**
	 * 根据不同条件来确定监控信息的写入方式
	 */
	public static void doErrorInfo(ErrorInfo info) {
		// 本地节点
		String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();

		ManagerRouteTree tree = RouteTreeConext.getInstance()
				.getManagerRouteTree();
		// 获取当前节点
		RouteNode local = tree.findById(localNodeId);
		// If the local node is absent from the route tree, the alarm is neither written nor
		// cached.
		if (local == null) {
			return;
		}
		// 获取源节点
		RouteNode srcNode = tree.findById(info.getNodeId());

		// 判断本地节点是否是直联管理节点或者源节点是否为管理节点
		if (localNodeId.equals(info.getMngNodeId())
				|| (srcNode != null && srcNode.nodeInfo.type.equals("M"))) {
			// 本地写入
			insertErroInfo(info);
			// An alarm from a type "M" node that is not addressed to this node is cached as well
			// as written. For example, an alarm with mngNodeId X arriving at node Y is written and
			// cached, while at node X it is only written.
			if (srcNode != null && srcNode.nodeInfo.type.equals("M")) {
				if (!localNodeId.equals(info.getMngNodeId())) {
					CacheContext.getInstance().cacheSystemElement(
							new CacheElement(info, "bus_sys_error_log"));
				}
			}
		} else {
			// With a null or empty parentId the alarm is dropped; otherwise it is cached, not
			// written.
			if (StringUtils.isEmpty(local.nodeInfo.parentId)) {
				return;
			}
			CacheContext.getInstance().cacheSystemElement(
					new CacheElement(info, "bus_sys_error_log"));
		}

	}

	/**
	 * 处理系统告警信息，与 doErrorInfo 相同
	 */
	public static void doSysErrorInfo(ErrorInfo info) {
		doErrorInfo(info);
	}

	/**
	 * 插入异常信息，部分告警编码先尝试更新已有记录
	 */
	private static int insertErroInfo(ErrorInfo info) {
		String sql = "insert into error_info (dbid,error_code,error_type,optime,error_discript,error_content,nodeid,"
				+ "error_value,moni_obj_id,moni_type_name,snd_state,mng_node_id) "
				+ "select ?,?,?,?,?,?,?,?,?,?,?,? from logic_node where id=? and record_state=1 ";
		try {
			// Only a positive update count skips the insert. When the update is not tried, or
			// matches no row, the row is inserted.
			int result = -1;
			if (ErrorContent.TRANSPORTError.TRANROUTE.getKeyCode().equals(
					info.getErrorCode())
					|| ErrorContent.TRANSPORTError.TRANROUTE.getKeyCode()
							.equals(info.getErrorCode())
					|| ErrorContent.DATABASEError.SENDFILE.getKeyCode()
							.equals(info.getErrorCode())
					|| ErrorContent.DATABASEError.DATABASEINSERT.getKeyCode()
							.equals(info.getErrorCode())) {
				result = updateErrorInfo(info);
			}
			if (result > 0) {
				return result;
			}
			// Selecting from logic_node adds the row only if the alarm's node id names a
			// logic_node row with record_state 1; the last argument fills that filter.
			return SystemJdbcTemplate.executeSqlupdate(sql, info.getDbId(),
					info.getErrorCode(), info.getErrorType(),
					info.getOpTime(), info.getErrorDriscript(),
					info.getErrorContent(), info.getNodeId(),
					info.getErrorValue(), info.getMoniObjectId(),
					info.getMoniType(), info.getSndState(),
					info.getMngNodeId(), info.getNodeId());
		} catch (Exception e) {
			// Failures become -1, which doErrorInfo ignores.
			logger.error("error :", e);
			return -1;
		}
	}

	private static int updateErrorInfo(ErrorInfo info) throws Exception {
		String sql = "update error_info set nodeid=?,error_discript=?,error_content=?,optime=?,snd_state=?,mng_node_id=?"
				+ " where moni_obj_id=? and error_code=? and nodeId=?";
		return SystemJdbcTemplate.executeSqlupdate(sql, info.getNodeId(),
				info.getErrorDriscript(), info.getErrorContent(),
				info.getOpTime(), info.getSndState(), info.getMngNodeId(),
				info.getMoniObjectId(), info.getErrorCode(), info.getNodeId());
	}
}
