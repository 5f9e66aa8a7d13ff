/*
 * Gathers the management database work of the monitoring side: lookups of logic nodes, monitor
 * configurations, tasks, channels, servers and routes, plus writes of monitor states and node
 * setup values. Most queries open a CommonDao per call and close it in finally, while writes go
 * through static SystemJdbcTemplate calls. Several writers first run an update keyed on the row's
 * identity and insert only when no row changed. State writers take update_user from the
 * SysConfiger loaded by the constructor and cut alert text to 2000 GB2312 bytes before storing it.
 */
package com.pelbevia.dip.mng.manager;

import com.pelbevia.dip.beans.Channal;
import com.pelbevia.dip.beans.ExchangeServer;
import com.pelbevia.dip.beans.FlowRoute;
import com.pelbevia.dip.beans.LogicNode;
import com.pelbevia.dip.beans.MoniObjectConf;
import com.pelbevia.dip.beans.MoniObjectOriState;
import com.pelbevia.dip.beans.MoniObjectState;
import com.pelbevia.dip.beans.NodeLink;
import com.pelbevia.dip.beans.ServerChannal;
import com.pelbevia.dip.beans.ServerIp;
import com.pelbevia.dip.beans.Task;
import com.pelbevia.dip.database.SystemDbPool;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.conf.SysConfiger;
import com.pelbevia.dip.mng.db.CommonDao;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务处理工具
 * 
 */
public class PlatformTool {
	private static Logger logger = LoggerFactory.getLogger(PlatformTool.class);
	/**
	 * Loaded once by the constructor; its default update user stamps state rows written by this
	 * tool.
	 */
	private SysConfiger sysConfiger=null;
	
	/**
	 * 平台构造函数，读取系统配置
	 * @param mngConfDir
	 * @throws Exception
	 */
	public PlatformTool(String mngConfDir) throws Exception {
		// A failure to read the configuration propagates, so no tool is returned without a
		// configuration.
		sysConfiger=new SysConfiger(mngConfDir);
	}
	
	/**
	 * 取得系统配置信息
	 * @return
	 */
	public SysConfiger getSysConfiger() {
		return sysConfiger;
	}

	/**
	 * 产生一个uuid
	 * 
	 * @return
	 */
	public static String newUUID() {
		return UUID.randomUUID().toString();
	}
	
	public static synchronized String getUuidStr(){
		// Removes the four hyphens of the 36-character UUID text, leaving 32 hex characters.
		return newUUID().replaceAll("-","");
	}

	/**
	 * 根据逻辑节点ID查询其信息
	 * 
	 * @param id
	 * @return
	 */
	public LogicNode qryLogicalNode(String id) throws Exception {
		// A new DAO for each call, closed in finally even when the query throws.
		CommonDao dao = new CommonDao();
		try {
			return dao.queryBean(LogicNode.class,
					"select * from logic_node where id=?", new String[] { id });
		} finally {
			dao.close();
		}
	}

	/**
	 * 查询逻辑节点的监控对象配置，最多尝试3次
	 * 
	 * @param nodeCode
	 * @return
	 */
	public List<MoniObjectConf> qryMoniObjectConfs(String nodeCode)
			throws Exception {
		CommonDao dao = new CommonDao();
		try {
			List<MoniObjectConf> confs = null;
			// Up to three attempts; the loop returns the first non-empty list. If every attempt
			// gives null or an empty list, the last of those results is returned.
			for (int i = 0; i < 3; i++) {
				// Logs the query with the bound values, where active and record_state are both 1.
				logger.debug("select moc.*,mo.moni_class from moni_object_conf moc,moni_object mo where moc.object_id = mo.id and moc.logic_node_id=[{}] and moc.active=[{}] and mo.record_state=[{}]", nodeCode,1,1);
				confs = dao.queryBeans(
						MoniObjectConf.class,
						"select moc.*,mo.moni_class from moni_object_conf moc,moni_object mo where moc.object_id = mo.id and moc.logic_node_id=? and moc.active=? and mo.record_state=?",
						new Object[] { nodeCode, 1,1 });
				if (confs != null) {
					logger.debug("moni object number is : [{}]", confs.size());
					if (confs.size() > 0) {
						return confs;
					}
				}
			}

			return confs;
		} finally {
			dao.close();
		}

	}
	
	/**
	 * Returns the active configurations of one monitor object. A null or empty nodeCode spans
	 * every logic node; otherwise only rows of that node are returned.
	 */
	public List<MoniObjectConf> qryMoniObjectConf(String nodeCode, String objectId) throws Exception {
			CommonDao dao = new CommonDao();
			try {
				String sql = "select moc.* from moni_object_conf moc where 1=1 and moc.active=? and moc.object_id=?";
				// The order must match the placeholders: active=1, then object_id, then
				// logic_node_id when that clause is appended.
				Object[] object={1,objectId};
				if(nodeCode!=null && !nodeCode.equals(""))
				{
					sql=sql+" and moc.logic_node_id=? ";
					object=new Object[]{1,objectId,nodeCode};
				}
				return dao.queryBeans(MoniObjectConf.class, sql, object);
			} finally {
				dao.close();
			}

	}
	
	public MoniObjectConf getMoniObjectConf(String nodeCode, String objectId) throws Exception {
		CommonDao dao = new CommonDao();
		try {
			String sql = "select moc.* from moni_object_conf moc where 1=1 and moc.active=? and moc.object_id=?";
			Object[] object={1,objectId};
			if(nodeCode!=null && !nodeCode.equals(""))
			{
				sql=sql+" and moc.logic_node_id=? ";
				object=new Object[]{1,objectId,nodeCode};
			}
			// Single-bean form of qryMoniObjectConf with the same filter.
			return dao.queryBean(MoniObjectConf.class, sql, object);
		} finally {
			dao.close();
		}

	}
	
	
	/**
	 * Keys each configuration by logic node id, so a later entry for the same node replaces an
	 * earlier one. A null list gives null, and an empty list gives an empty map.
	 */
	public Map<String,MoniObjectConf> list2MapMoniObjectConf(List<MoniObjectConf> list)
	{
		Map<String,MoniObjectConf> map=new HashMap<String,MoniObjectConf>();
		if(list==null)
			return null;
		for(MoniObjectConf m:list)
		{
			map.put(m.getLogic_node_id(), m);
		}
		return map;
	}

	/**
	 * 查询定时的的定义
	 * 
	 * @return
	 */
	public List<Task> qryTasks() throws Exception {
		CommonDao dao = new CommonDao();
		try {
			return dao.queryBeans(Task.class,
					"select * from task where active = 1", new Object[0]);
		} finally {
			dao.close();
		}
	}

	/**
	 * 向监控对象原始表中插入一条数据
	 * 
	 * @param state
	 * @throws Exception
	 */
	public void insertMoniObjectOriState(MoniObjectOriState state)
			throws Exception {
		// The insert-select copies the values only when logic_node has a row with this id and
		// record_state 1; for an unknown or inactive node nothing is inserted. The node id is
		// bound twice, as a column value and in the where clause, and moni_time is the current
		// time as a java.sql.Date.
		String sql = "insert into moni_object_ori_state(id,logic_node_id,object_id,moni_time,current_val,max_val,in_val,out_val,state,moni_object_conf_id)  select ?,?,?,?,?,?,?,?,?,? from logic_node where id=? and record_state=1";
		SystemJdbcTemplate.executeSqlupdate(sql, newUUID(),
				state.getLogic_node_id(), state.getObject_id(), new Date(
						new java.util.Date().getTime()),
				state.getCurrent_val(), state.getMax_val(), state.getIn_val(),
				state.getOut_val(), state.getState(),
				state.getMoni_object_conf_id(), state.getLogic_node_id());
	}
	
	/**
	 * Cuts str to at most length bytes in GB2312 without splitting a two-byte character. It
	 * returns str unchanged when the string already fits or when anything fails, including a null
	 * str.
	 */
	private String getLimitLengthString(String str,int length)
	{
		try{
		int counterOfDoubleByte = 0;  
        byte[] b = str.getBytes("gb2312");  
        if (b.length <= length) return str;  
        for(int i = 0; i < length; i ++){  
            // Each byte of a two-byte GB2312 character has its high bit set, so it is negative as
            // a Java byte.
            if(b[i] < 0){  
                counterOfDoubleByte ++;  
            }  
        }	
        // An even count means the cut ends on a character boundary; an odd count would split the
        // last character, so one byte fewer is kept. Example: "ab" plus three two-byte characters
        // is 8 bytes; with length 5, three negative bytes are counted, so 4 bytes remain, "ab" and
        // one character.
        if(counterOfDoubleByte%2==0)
        	return new String(b,0,length,"gb2312");
        else
        	return new String(b,0,length-1,"gb2312");
		}catch(Exception ex){
			return str;
		}
	}

	/**
	 * 向监控对象历史表中插入一条数据
	 * 
	 * @param state
	 * @throws Exception
	 */
	public void insertMoniObjectState(MoniObjectState state) throws Exception {
		// Each call adds a new history row with a fresh id. update_user comes from the
		// configuration and update_time is the current time.
		String sql = "insert into moni_object_state_his(id,logic_node_id,object_id,sub_object,alert_type,alert_content,alert_time,current_val,max_val,state,percent,moni_object_conf_id,snd_flag,update_user,update_time) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		SystemJdbcTemplate.executeSqlupdate(sql, newUUID(),
				state.getLogic_node_id(), state.getObject_id(),
				state.getSub_object(), state.getAlert_type(), getLimitLengthString(state.getAlert_content(),2000),state.getAlert_time(),
				state.getCurrent_val(), state.getMax_val(), state.getState(),state.getPercent(),
				state.getMoni_object_conf_id(), state.getSnd_flag(), getSysConfiger().getDefaultUpdateUser(), new java.util.Date());
	}

	/**
	 * update or insert monitor config.
	 * 
	 * @param confs
	 * @throws Exception
	 */
	public void updateMoniObjectConfs(List<MoniObjectConf> confs)
			throws Exception {
		// A null list throws NullPointerException. Entries are written one by one, so an exception
		// stops the loop and later entries are not written.
		for (MoniObjectConf conf : confs) {
			updateMoniObjectConf(conf);
		}
	}

	/**
	 * 
	 * @param conf
	 * @throws Exception
	 */
	private void updateMoniObjectConf(MoniObjectConf conf) throws Exception {
		String sqlIns = "insert into moni_object_conf(id,logic_node_id,object_id,moni_name,interval_time,interval_unit,active,alert_threshold,fault_threshold,alert_rep_type,fault_rep_type,alert_dest,fault_dest,update_user,update_time) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		String sqlUp = "update moni_object_conf set id=?,logic_node_id=?,object_id=?,moni_name=?,interval_time=?,interval_unit=?,active=?,alert_threshold=?,fault_threshold=?,alert_rep_type=?,fault_rep_type=?,alert_dest=?,fault_dest=?,update_user=?,update_time=? where id=?";
		// The id appears twice, as a new value and as the where key, to fill the 16 placeholders
		// of sqlUp; the insert list below has the 15 columns without the key.
		Object[] updateParameters = new Object[] { conf.getId(),
				conf.getLogic_node_id(), conf.getObject_id(),
				conf.getMoni_name(), conf.getInterval_time(),
				conf.getInterval_unit(), conf.getActive(),
				conf.getAlert_threshold(), conf.getFault_threshold(),
				conf.getAlert_rep_type(), conf.getFault_rep_type(),
				conf.getAlert_dest(), conf.getFault_dest(),
				conf.getUpdate_user(), conf.getUpdate_time(), conf.getId() };
		Object[] insertParameters = new Object[] { conf.getId(),
				conf.getLogic_node_id(), conf.getObject_id(),
				conf.getMoni_name(), conf.getInterval_time(),
				conf.getInterval_unit(), conf.getActive(),
				conf.getAlert_threshold(), conf.getFault_threshold(),
				conf.getAlert_rep_type(), conf.getFault_rep_type(),
				conf.getAlert_dest(), conf.getFault_dest(),
				conf.getUpdate_user(), conf.getUpdate_time() };
		// Update first; zero changed rows means no row has this id, so the same values are
		// inserted.
		int num = SystemJdbcTemplate.executeSqlupdate(sqlUp, updateParameters);
		if (num == 0)
			SystemJdbcTemplate.executeSqlupdate(sqlIns, insertParameters);
	}

	/**
	 * 新增或者更新moni_object_state数据
	 * 
	 * @param state
	 * @throws SQLException
	 */
	public void inserOrUpdateMoniObjectState(MoniObjectState state)
			throws SQLException {
		logger.debug("begin inser||update to table moni_object_state....");
		try {
			// Rows are keyed by logic_node_id and object_id, so moni_object_state keeps one
			// current state per node and object. The id column is set only by the insert below.
			String updateSql = "update moni_object_state set logic_node_id=?,object_id=?,sub_object=?,alert_type=?,alert_content=?,alert_time=?,current_val=?,max_val=?,state=?,percent=?,moni_object_conf_id=?,snd_flag=?,update_user=?,update_time=? where logic_node_id =? and object_id =?";
			int res=SystemJdbcTemplate.executeSqlupdate(updateSql, state
					.getLogic_node_id(), state.getObject_id(), state
					.getSub_object(), state.getAlert_type(),getLimitLengthString(state.getAlert_content(),2000), (state.getAlert_time()),
					state.getCurrent_val(), state.getMax_val(), state.getState(),state.getPercent(),
					state.getMoni_object_conf_id(), state.getSnd_flag(), getSysConfiger().getDefaultUpdateUser(),
					new java.util.Date(), state.getLogic_node_id(), state
							.getObject_id());
			// No matching row was updated, so a new row with a fresh UUID is inserted.
			if (res < 1) {
				String sql = "insert into moni_object_state(id,logic_node_id,object_id,sub_object,alert_type,alert_content,alert_time,current_val,max_val,state,percent,moni_object_conf_id,snd_flag,update_user,update_time) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				int t = SystemJdbcTemplate.executeSqlupdate(sql,
						newUUID(), state.getLogic_node_id(), state.getObject_id(),
						state.getSub_object(), state.getAlert_type(), getLimitLengthString(state.getAlert_content(),2000),
						(state.getAlert_time()), state.getCurrent_val(), state
								.getMax_val(), state.getState(),state.getPercent(),
						state.getMoni_object_conf_id(), state.getSnd_flag(), getSysConfiger().getDefaultUpdateUser(),
						new java.util.Date());
				if (logger.isDebugEnabled())
					logger.debug("update result : [{}] ", t);
			}
			logger.debug("end insert||update to table moni_object_state.");
		} catch (Throwable th) {
			logger.error("error:", th);
		}

	}

	/**
	 * monitor ok,notify.
	 * 
	 * @param logicId
	 */
	public int notifyMonitorOk(String logicId, String object_id) {
		// Removing the current state row marks the object healthy again, while rows in
		// moni_object_state_his remain. Returns the number of rows deleted, or -1 after logging an
		// error.
		String sql = "delete from moni_object_state where logic_node_id =? and object_id =?";
		try {
			return SystemJdbcTemplate.executeSqlupdate(sql, logicId, object_id);
		} catch (Exception e) {
			logger.error("ERROR", e);
			return -1;
		}
	}

	/**
	 * 根据管理节点列表取得相关的逻辑节点列表
	 * 
	 * @param mngNodeId
	 *            ID,ID...ID
	 * @return
	 */
	public List<LogicNode> listLogicNode(String mngNodeId) {
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			// mngNodeId is placed into the IN list as text, not bound, so it must already be valid
			// list content for that SQL.
			String sql = new StringBuilder().append(
					"select * from logic_node where mng_node_id in (").append(
					mngNodeId).append(") and record_state = 1").toString();
			// No parameters are bound. Any exception is logged and null is returned, so null means
			// the query failed.
			return dao.queryBeans(LogicNode.class, sql, null);
		} catch (Exception th) {
			logger.error("", th);
			return null;
		} finally {
			// A failure while closing is only logged, so it does not replace the returned list.
			try {
				if (dao != null)
					dao.close();
			} catch (SQLException e) {
				logger.warn("", e);
			}
		}
	}

	/**
	 * select all channal
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Channal> findAllChannal() throws Exception {
		CommonDao dao = new CommonDao();
		try {
			// Channels, servers, server IPs and node links are filtered by record_state 1;
			// server_channal below has no such filter.
			String sql = "select t.* from channal t where t.record_state=?";
			Object[] object = { 1 };
			return dao.queryBeans(Channal.class, sql, object);
		} finally {
			dao.close();
		}
	}
	/**
	 * select all server
	 * @return
	 * @throws Exception
	 */
	public List<ExchangeServer> findAllExchangeServer() throws Exception {
		CommonDao dao = new CommonDao();
		try {
			String sql = "select t.* from server t where t.record_state=?";
			Object[] object = { 1 };
			return dao.queryBeans(ExchangeServer.class,
					sql, object);
		} finally {
			dao.close();
		}
	}
	/**
	 * select serverIp
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<ServerIp> findAllServerIp() throws Exception {
		CommonDao dao = new CommonDao();
		try {
			String sql = "select t.* from server_ip t where t.record_state=?";
			Object[] object = { 1 };
			return dao.queryBeans(ServerIp.class, sql, object);
		} finally {
			dao.close();
		}
	}
	/**
	 * select serverChannal
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<ServerChannal> findAllServerChannal() throws Exception {
		CommonDao dao = new CommonDao();
		try {
			String sql = "select t.* from server_channal t ";
			Object[] object = {};
			return dao.queryBeans(ServerChannal.class, sql,
					object);
		} finally {
			dao.close();
		}
	}
	/**
	 * select nodeLink
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<NodeLink> findAllNodeLink() throws Exception {
		CommonDao dao = new CommonDao();
		try {
			String sql = "select t.* from node_link t where record_state=?";
			Object[] object = { 1 };
			return dao.queryBeans(NodeLink.class, sql, object);
		} finally {
			dao.close();
		}
	}
	/**
	 * 查询流水线的路由表。
	 * 
	 * @param flowId
	 *            流水线ID
	 * @return 查询到的记录
	 * @throws Exception
	 */
	public FlowRoute findFlowRoute(String flowId) throws Exception {
		CommonDao dao = new CommonDao();
		try {
			// Returns the route row of one flow id.
			return dao.queryBean(FlowRoute.class,
					"select * from flow_route where flow_id=?",
					new Object[] { flowId });
		} finally {
			dao.close();
		}
	}

	
	public static String findRoutePath(String flowId, String toNode)
			throws Exception {
		// Finds the route path from a flow to a destination node. It looks first in
		// t_dip_prop_destnode through the task id that res_prop gives for the dbid, then in
		// sub_resource by id and logic node. It returns the first match, or null when neither
		// query has a row.
		String flowSql = "select routePath from t_dip_prop_destnode where task_id=(select taskId from res_prop where dbid=?) and dest_node_id=?";
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			conn = SystemDbPool.getInstance().getConnection();
			pst = conn.prepareStatement(flowSql);
			pst.setObject(1, flowId);
			pst.setObject(2, toNode);
			rs = pst.executeQuery();
			if (rs.next()) {
				return rs.getString("routePath");
			}
			// 未找到时从订阅资源中查找
			String subSql = "select routePath from sub_resource where id=? and logic_node_id=?";
			// The first result set and statement are closed before the variables are reused,
			// because finally releases only the second pair.
			rs.close();
			pst.close();
			pst = conn.prepareStatement(subSql);
			pst.setObject(1, flowId);
			pst.setObject(2, toNode);
			rs = pst.executeQuery();
			if (rs.next()) {
				return rs.getString("routePath");
			}
			return null;
		} finally {
			SystemJdbcTemplate.releaseConnection(pst, rs, conn);
		}

	}

	/**初始化admin管理员管理节点相关信息。
	 * 
	 * @param localCode 本地节点ID
	 * @param admin 节点管理员用户ID
	 * @throws Exception
	 */
	public void initAdminUser(String localCode, String admin) throws Exception {
		// 更新管理节点
		String sqlUp = "update user u set u.mng_node_id=? where u.id=?";
		
		// Sets the admin user's managing node; an unknown admin id changes no row and raises no
		// error.
		SystemJdbcTemplate.executeSqlupdate(sqlUp,  localCode, admin);
		
	}
	/**初始化域和服务器相关信息。
	 * 
	 * @param localCode 本地节点ID
	 * @throws Exception
	 */
	public void initDomainAndServer(String localCode) throws Exception {
		// Assigns domains with no managing node, and the domain with id '0', to localCode; servers
		// with no node or no managing node are assigned next.
		String sqlUp = "update domain u set u.mng_node_id=? where mng_node_id is null or u.id='0'";
		SystemJdbcTemplate.executeSqlupdate(sqlUp,  localCode);

		String serverUp = "update server u set u.mng_node_id=? where node_id is null or mng_node_id is null";
		SystemJdbcTemplate.executeSqlupdate(serverUp,   localCode);

	}
	/**初始化本地节点配置相关信息。
	 * 
	 * @param localCode 本地节点ID
	 * @param mngCode 隶属的管理节点ID
	 * @throws Exception
	 */
	public void initLocalNodeConf(String localCode, String mngCode)
			throws Exception {
		String sqlUp = "update local_node_conf ln set ln.conf_value=? where ln.conf_name=?";
		String sqlInsert = "insert into local_node_conf(conf_name,conf_value) values (?,?)";
		// Each key-value pair is upserted: an update of conf_name "localCode", then "mngCode",
		// each followed by an insert only when no row changed.
		int result = SystemJdbcTemplate
				.executeSqlupdate(sqlUp, localCode, "localCode");
		if (result == 0)
			SystemJdbcTemplate.executeSqlupdate(sqlInsert, "localCode",
					localCode);
		int result2 = SystemJdbcTemplate.executeSqlupdate(sqlUp, mngCode,
				"mngCode");
		if (result2 == 0)
			SystemJdbcTemplate.executeSqlupdate(sqlInsert, "mngCode",
					mngCode);
	}

}
