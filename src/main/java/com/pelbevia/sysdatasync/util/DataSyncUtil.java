/*
 * Keeps the sync bookkeeping in the system database: which tables to sync, each node's sync time
 * in sync_state_config, and each node type's upload time in sync_upload_conf. Every public method
 * opens its own SystemDbPool connection and closes the result set, statement and connection in
 * finally. Writes go through executeUpdate, which binds string parameters and commits when
 * auto-commit is off. insertSyncState registers a node with a null time, and getMinTime returns
 * null as long as any node's time is null.
 */
package com.pelbevia.sysdatasync.util;

import com.google.gson.Gson;
import com.pelbevia.dip.database.SystemDbPool;
import com.pelbevia.sysdatasync.tools.DatabaseTableTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSyncUtil {

	private static Logger log = LoggerFactory.getLogger(DataSyncUtil.class);
	
	public static final String SYNC_SUCCESS = "success";
	
	private static final String ERR_GET_DB_CONNECTION = "Can't get db connection from SystemDbPool.";
	
	/**
	 * TABLENAME and EXT are the keys of each map that getTableNameList returns.
	 */
	public static final String TABLENAME = "tableName";
	
	public static final String EXT = "ext";
	
	public static final String UPDATETIME = "updateTime";
	
	// Runs an insert or update statement with the given string parameters on the connection
	private static void executeUpdate(Connection connection, String sql, String... params) throws SQLException {
		// Parameters bind in order as strings, so params[0] fills the first "?". The commit is
		// skipped under auto-commit, where the driver has already committed the change.
		PreparedStatement ps = connection.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ps.executeUpdate();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} finally {
			ps.close();
		}
	}
	
	public static List<Map<String, String>> getTableNameList(int syncType) throws Exception {
		log.debug("get sync tables list......");
		Connection connection = null;
		ResultSet result = null;
		Statement statement = null;
		List<Map<String, String>> tableNameList = new ArrayList<Map<String, String>>();
		try {
			String sql = null;
			// Type 0 reads only the rows of sync_table_config with type=0, type 1 reads all of
			// them, and any other value switches to upload_table_config; every branch sorts by
			// reorder.
			if(syncType == 0) {
				sql = "select table_name,ext from sync_table_config where type=0 order by reorder";
			}else if(syncType == 1) {
				sql = "select table_name,ext from sync_table_config order by reorder";
			}else {
				sql = "select table_name,ext from upload_table_config order by reorder";
			}
			connection = SystemDbPool.getInstance().getConnection();
			if(connection == null) {
				throw new Exception(ERR_GET_DB_CONNECTION);
			}
			statement = connection.createStatement();
			result = statement.executeQuery(sql);
			while (result.next()) {
				Map<String, String> map = new HashMap<String, String>();
				// A NULL table_name or ext is stored as a null value under its key.
				map.put(TABLENAME, result.getString(1));
				map.put(EXT, result.getString(2));
				tableNameList.add(map);
			}
		} catch (Exception e) {
			throw e;
		}finally {
			try {
				if(result!=null) {
					result.close();
				}
				if(statement!=null) {
					statement.close();
				}
				if(connection!=null) {
					connection.close();
				}
			} catch (SQLException e) {
				// Throwing here replaces any exception already leaving the try block.
				throw e;
			}
		}
		log.info("Sync tables list: "+tableNameList+"!");
		return tableNameList;
	}
	
	public static Date getMinTime() throws Exception {
		log.info("Access to minimum synchronization time of all node!");
		Connection connection = null;
		ResultSet result = null;
		Statement statement = null;
		Date time = null;
		try {
			String nullSql = "select * from sync_state_config where sync_time is null; ";
			// This check runs on its own connection inside isExistDataBySql, before this method
			// opens one, and any row with a NULL sync_time is enough to return null.
			boolean isNull = DatabaseTableTools.isExistDataBySql(nullSql);
			if(isNull){
				// some node has never been synchronized, so there is no minimum time
				return null;
			}
			// With the NULL rows excluded above, min gives the earliest time; for example, rows at
			// 09:00 and 10:00 give 09:00. An empty table still yields one row holding NULL, so the
			// result is null.
			String sql = "select min(sync_time) from sync_state_config ";
			connection = SystemDbPool.getInstance().getConnection();
			if (connection==null) {
				log.info("Database connection is not open or closed!");
				throw new  Exception("Database connection is not open or closed!");
			}
			statement = connection.createStatement();
			result = statement.executeQuery(sql);
			while (result.next()) {
				// getTimestamp returns a java.sql.Timestamp, which is a Date.
				time = result.getTimestamp(1);
			}
		} catch (Exception e) {
			throw e;
		}finally {
			try {
				if(result!=null) {
					result.close();
				}
				if(statement!=null) {
					statement.close();
				}
				if(connection!=null) {
					connection.close();
				}
			} catch (SQLException e) {
				throw e;
			}
		}
		log.info("Minimum synchronization time of all node is "+time+"!");
		return time;
	}
	
	public static Date getUpdateTimeByNodeId(String nodeId) throws Exception {
		log.debug("Access to synchronization time by nodeId :"+nodeId);
		Connection connection = null;
		ResultSet result = null;
		PreparedStatement statement = null;
		Date time = null;
		try {
			String sql = "select sync_time from sync_state_config where node_code=?";
			connection = SystemDbPool.getInstance().getConnection();
			if (connection==null) {
				log.error("Database connection is not open or closed!");
				throw new  Exception("Database connection is not open or closed!");
			}
			statement = connection.prepareStatement(sql);
			statement.setString(1, nodeId);
			result = statement.executeQuery();
			// When several rows share the node_code, the last one read wins. No row, or a NULL
			// sync_time, leaves the result null.
			while (result.next()) {
				time = result.getTimestamp(1);
			}
		} catch (Exception e) {
			throw e;
		}finally {
			try {
				if(result!=null) {
					result.close();
				}
				if(statement!=null) {
					statement.close();
				}
				if(connection!=null) {
					connection.close();
				}
			} catch (SQLException e) {
				throw e;
			}
		}
		log.debug("Synchronization time of nodeId("+nodeId+") is "+time+"!");
		return time;
	}
	
	public static void updateSyncState(String nodeId, String sysDate) throws Exception {
		log.debug("update time ='"+sysDate+"' of node '"+nodeId+"'!");
		Connection connection = null;
		ResultSet result = null;
		PreparedStatement statement = null;
		String selectSql = "select sync_time from sync_state_config where node_code = ?";
		boolean flag = false;
		try {
			connection = SystemDbPool.getInstance().getConnection();
			if (connection==null) {
				log.error("Database connection is not open or closed!");
				throw new  Exception("Database connection is not open or closed!");
			}
			statement = connection.prepareStatement(selectSql);
			statement.setString(1, nodeId);
			result = statement.executeQuery();
			if (result.next()) {
				flag = true;
			}
			// Without a column list, the insert needs the table to have exactly two columns: node
			// code first, then sync time.
			String insertSql = "insert into sync_state_config values (?,?)";
			String updateSql = "update sync_state_config set sync_time=? where node_code=?";
			// The parameter order differs by statement: insert binds (nodeId, sysDate) and update
			// binds (sysDate, nodeId). The update changes every row with that node_code.
			if (!flag) {
				executeUpdate(connection, insertSql, nodeId, sysDate);
			}else {
				executeUpdate(connection, updateSql, sysDate, nodeId);
			}
		} catch (Exception e) {
			throw e;
		}finally {
			try {
				if(result!=null) {
					result.close();
				}
				if(statement!=null) {
					statement.close();
				}
				if(connection!=null) {
					connection.close();
				}
			} catch (SQLException e) {
				throw e;
			}
		}
		log.info("update time of node '"+nodeId+"' end!");
	}
	
	public static void insertSyncState(String nodeId) {
		log.debug("Init 'sync_time' in 'sync_state_config' table to null when there is not any sync record for dest node[{}].", nodeId);
		Connection connection = null;
		ResultSet result = null;
		PreparedStatement statement = null;
		String selectSql = "select node_code from sync_state_config where node_code = ?";
		String nodeIdDB = null;
		try {
			connection = SystemDbPool.getInstance().getConnection();
			if (connection==null) {
				throw new  Exception(ERR_GET_DB_CONNECTION);
			}
			statement = connection.prepareStatement(selectSql);
			statement.setString(1, nodeId);
			result = statement.executeQuery();
			// Any existing row for the node, even one with a non-null time, stops the insert, so
			// calling this again never resets a time.
			while (result.next()) {
				nodeIdDB = result.getString(1);
			}
			String insertSql = "insert into sync_state_config values (?,null)";
			if(null == nodeIdDB) {
				executeUpdate(connection, insertSql, nodeId);
			}
		} catch (Exception e) {
			log.error("error:",e);
			// This method declares no checked exceptions, so failures are logged and rethrown
			// unchecked; failures while closing in finally are only logged.
			throw new RuntimeException(e);
		}finally {
			try {
				if(result!=null) {
					result.close();
				}
				if(statement!=null) {
					statement.close();
				}
				if(connection!=null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.error("error:",e);
			}
		}
		log.info("insert update_time=null of node '"+nodeId+"' end!");
	}
	
	/**
	 * 更新同步上传配置表中指定节点类型的同步时间
	 */
	public static void updateSyncUploadConf(String nodeType, String sysDate) throws Exception {
		log.debug("update time ='"+sysDate+"' of node type '"+nodeType+"'!");
		Connection connection = null;
		ResultSet result = null;
		PreparedStatement statement = null;
		String selectSql = "select sync_value from sync_upload_conf where sync_code = ?";
		boolean flag = false;
		try {
			connection = SystemDbPool.getInstance().getConnection();
			if (connection==null) {
				log.error("Database connection is not open or closed!");
				throw new  Exception("Database connection is not open or closed!");
			}
			statement = connection.prepareStatement(selectSql);
			statement.setString(1, nodeType);
			result = statement.executeQuery();
			if (result.next()) {
				flag = true;
			}
			// Same select-then-insert-or-update pattern as updateSyncState, keyed by sync_code,
			// with sync_upload_conf also taken as two columns in (code, value) order.
			if (!flag) {
				String insertSql = "insert into sync_upload_conf values (?,?)";
				executeUpdate(connection, insertSql, nodeType, sysDate);
			}else {
				String updateSql = "update sync_upload_conf set sync_value=? where sync_code=?";
				executeUpdate(connection, updateSql, sysDate, nodeType);
			}
		} catch (Exception e) {
			throw e;
		}finally {
			try {
				if(result!=null) {
					result.close();
				}
				if(statement!=null) {
					statement.close();
				}
				if(connection!=null) {
					connection.close();
				}
			} catch (SQLException e) {
				throw e;
			}
		}
		log.info("update time of node type '"+nodeType+"' end!");
	}
	
	
	/**
	 * 根据节点类型获取同步时间
	 */
	public static String getUploadTime(String nodeType) throws Exception {
		log.info("Access to minimum synchronization time of node type ["+nodeType+"]!");
		Connection connection = null;
		ResultSet result = null;
		PreparedStatement statement = null;
		String time = null;
		try {
			// Both queries use the same connection. A null result means either that the code's row
			// has a NULL sync_value, caught by the first query, or that no row exists, so the
			// second loop never runs.
			String nullSql = "select * from sync_upload_conf where sync_code=? AND sync_value is null";
			String sql = "select sync_value from sync_upload_conf where sync_code=? ";
			connection = SystemDbPool.getInstance().getConnection();
			if (connection==null) {
				log.info("Database connection is not open or closed!");
				throw new  Exception("Database connection is not open or closed!");
			}
			statement = connection.prepareStatement(nullSql);
			statement.setString(1, nodeType);
			result = statement.executeQuery();
			boolean isNull = result.next();
			// The variables are closed and cleared before they are reused, so the finally block
			// closes only what the second query opens.
			result.close();
			result = null;
			statement.close();
			statement = null;
			// Returning here still runs finally, which closes the connection.
			if(isNull){
				return null;
			}
			statement = connection.prepareStatement(sql);
			statement.setString(1, nodeType);
			result = statement.executeQuery();
			while (result.next()) {
				// When several rows match, the last value read is returned.
				time = result.getString("sync_value");
			}
		} catch (Exception e) {
			throw e;
		}finally {
			try {
				if(result!=null) {
					result.close();
				}
				if(statement!=null) {
					statement.close();
				}
				if(connection!=null) {
					connection.close();
				}
			} catch (SQLException e) {
				throw e;
			}
		}
		log.info("Minimum synchronization time of all node is "+time+"!");
		return time;
	}
	
	public static void main(String[] args) {
		// Round-trips a map through Gson JSON and prints {updateTime=update_time}; Gson turns JSON
		// into a map with string keys and values.
		Gson gson = new Gson();
		Map<String, String> map = new HashMap<String, String>();
        map.put("updateTime", "update_time");
        System.out.println(gson.fromJson(gson.toJson(map), Map.class));
	}
	
}
