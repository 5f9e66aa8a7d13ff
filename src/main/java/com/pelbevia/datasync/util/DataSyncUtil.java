/*
 * Static helpers that read and write the sync configuration tables, each through its own
 * connection borrowed from SystemDbPool. Two methods return table names from sync_table_config and
 * upload_table_config in reorder order, and the rest read or write one sync time per node in
 * sync_state_config. Every method opens a connection, runs one or two statements and closes the
 * result set, statement and connection in finally, so no database state is held between calls.
 * insertSyncState seeds a node with a null time, and getMinTime returns null while any such row
 * exists. Writes commit explicitly only when the connection is not in auto-commit mode.
 */
package com.pelbevia.datasync.util;

import com.pelbevia.datasync.tools.DatabaseTableTools;
import com.pelbevia.dip.database.SystemDbPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSyncUtil {
	
	private static Logger log = LoggerFactory.getLogger(DataSyncUtil.class);
	
	//数据同步成功
	public static final String SYNC_SUCCESS="success";
	// "从SystemDbPool里获取不到数据库连接"
	private static final String ERR_GET_DB_CONNECTION = "Can't get db connection from SystemDbPool.";
	
	/**
	 * 在table_config表里，建立"同步按间隔触发的表"列表
	 * @return List,sql执行结果
	 * @throws Exception SQL异常
	 */
	public static List<String> getTableNameList()
	throws Exception {
    	
		log.debug("get sync tables list......");
		
		//定义返回变量
		Connection timerConn = null;
		ResultSet rs = null;
		Statement st = null;
		// The list starts empty and is never null, so an empty config table yields an empty list;
		// entries keep the reorder column's order.
		List<String> tableNameList = new ArrayList<String>();
		        
		try {
			//sql语句
			String sql = "select table_name from sync_table_config order by reorder";
			
			// A null connection is turned into an exception carrying ERR_GET_DB_CONNECTION before
			// any statement is created.
			timerConn = SystemDbPool.getInstance().getConnection();
			if (timerConn == null) {
				throw new Exception(ERR_GET_DB_CONNECTION);
			}
			st = timerConn.createStatement();
			rs = st.executeQuery(sql);
			
			while (rs.next()) {
				tableNameList.add(rs.getString(1));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Resources close in the reverse order they were opened; a SQLException thrown here
			// replaces any exception already leaving the try block.
			try {
				if (rs != null) rs.close();
				if (st != null) st.close();
				if (timerConn != null) timerConn.close();
			} catch (SQLException se) {
				throw se;
			}
		}
				
		log.info("Sync tables list: "+tableNameList+"!");
		return tableNameList;
    }
	
	/**
	 * 在table_config表里，建立"上传节点所对应的表"列表
	 * @return List,sql执行结果
	 * @throws Exception SQL异常
	 */
	public static List<String> getUploadTableNameList()
	throws Exception {
    	
		log.debug("get Upload tables list......");
		
		//定义返回变量
		Connection timerConn = null;
		ResultSet rs = null;
		Statement st = null;
		// Works the same way as getTableNameList, reading upload_table_config instead.
		List<String> tableNameList = new ArrayList<String>();
		        
		try {
			//sql语句
			String sql = "select table_name from upload_table_config order by reorder";
			
			timerConn = SystemDbPool.getInstance().getConnection();
			if (timerConn == null) {
				throw new Exception(ERR_GET_DB_CONNECTION);
			}
			st = timerConn.createStatement();
			rs = st.executeQuery(sql);
			
			while (rs.next()) {
				tableNameList.add(rs.getString(1));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) rs.close();
				if (st != null) st.close();
				if (timerConn != null) timerConn.close();
			} catch (SQLException se) {
				throw se;
			}
		}
				
		log.info("Sync tables list: "+tableNameList+"!");
		return tableNameList;
	}
	
	/**
	 * 获取所有节点最小的一个同步时间
	 * @return Date 同步时间，若存在同步时间为空的节点则返回null
	 * @throws Exception SQL异常
	 */
	public static Date getMinTime() throws Exception {
		
		log.info("Access to minimum synchronization time of all node!");
        //定义返回变量
		Connection c = null;
		ResultSet rs = null;
		Statement st = null;
		Date time = null;
        try {
        	// Any node whose sync_time is still null makes the method return null before a
        	// connection is taken. For example, node A at 10:00 and node B null gives null, while
        	// A at 10:00 and B at 09:00 gives 09:00.
        	String nullSql = "select * from sync_state_config where sync_time is null; ";
			boolean isExistNull = DatabaseTableTools.isExistDataBySql(nullSql);
			if (isExistNull) return null;
			//sql语句
			String sql = "select min(sync_time) from sync_state_config ";
			
			c = SystemDbPool.getInstance().getConnection();
			if (c == null) {
				log.info("Database connection is not open or closed!");
				throw new Exception("Database connection is not open or closed!");
			}
			st = c.createStatement();
			rs = st.executeQuery(sql);
			
			// min() with no group by yields exactly one row; on an empty table that row holds
			// NULL, so time stays null.
			while (rs.next()) {
				// getTimestamp returns a java.sql.Timestamp, which is a java.util.Date subclass.
				time = rs.getTimestamp(1);
			}
					        
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) rs.close();
				if (st != null) st.close();
				if (c != null) c.close();
			} catch (SQLException se) {
				throw se;
			}
		}
		
		log.info("Minimum synchronization time of all node is "+time+"!");
        return time;
    }
	
	/**
	 * 获取目标节点的同步时间
	 * @param nodeId,目标节点Id;
	 * @return Date 同步时间
	 * @throws Exception SQL异常
	 */
	public static Date getUpdateTimeByNodeId(String nodeId) throws Exception {
		
		log.debug("Access to synchronization time by nodeId :"+nodeId);
		//定义返回变量
		Connection c = null;
		ResultSet rs = null;
		PreparedStatement st = null;
		
		// Stays null when no row matches nodeId or when the row's sync_time is null.
		Date curTimeByNodeId = null;
        try {
            
			//sql语句
			String sql = "select sync_time from sync_state_config where node_code=?";
			
			c = SystemDbPool.getInstance().getConnection();
			if (c == null) {
				log.error("Database connection is not open or closed!");
				throw new Exception("Database connection is not open or closed!");
			}
			st = c.prepareStatement(sql);
			st.setString(1, nodeId);
			rs = st.executeQuery();
			// If several rows share node_code, the last one read wins.
			while (rs.next()) {
				curTimeByNodeId = rs.getTimestamp(1);
			}
					        
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) rs.close();
				if (st != null) st.close();
				if (c != null) c.close();
			} catch (SQLException se) {
				throw se;
			}
		}
		log.debug("Synchronization time of nodeId("+nodeId+") is "+curTimeByNodeId+"!");
        return curTimeByNodeId;
    }
	
	/**
	 * 更新成功同步时间
	 * @param nodeId,目标节点Id;
	 * @param sysDate,同步时间;
	 * @throws Exception SQL异常
	 */
	public static void updateSyncState(String nodeId, String sysDate) throws Exception {
        log.debug("update time ='" + sysDate + "' of node '" + nodeId + "'!");
		//定义返回变量
		Connection c = null;
		ResultSet rs = null;
		PreparedStatement st = null;
		PreparedStatement us = null;
		
		//sql语句
		String selectSql = "select sync_time from sync_state_config where node_code = ?";
		
		// Only whether a row exists matters: an existing row is updated, otherwise a new one is
		// inserted.
		boolean flag = false;
        try {
            
			c = SystemDbPool.getInstance().getConnection();
			if (c == null) {
				log.error("Database connection is not open or closed!");
				throw new Exception("Database connection is not open or closed!");
			}
			st = c.prepareStatement(selectSql);
			st.setString(1, nodeId);
			rs = st.executeQuery();
			if (rs.next()) {
				flag = true;
			}
			
			// The insert names no columns, so the table's column order must be node_code first and
			// sync_time second to match the parameters below.
			String insertSql = "insert into sync_state_config values (?, ?)";
			String updateSql = "update sync_state_config set sync_time=? where node_code=?";
			
			if (!flag) {
				us = c.prepareStatement(insertSql);
				us.setString(1, nodeId);
				// sysDate is bound as a string, so turning it into a time value is left to the
				// driver and database.
				us.setString(2, sysDate);
			} else {
				us = c.prepareStatement(updateSql);
				us.setString(1, sysDate);
				us.setString(2, nodeId);
			}
			us.executeUpdate();
			// Commits only when auto-commit is off; in auto-commit mode executeUpdate has already
			// committed.
			if (!c.getAutoCommit()) {
				c.commit();
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) rs.close();
				if (st != null) st.close();
				if (us != null) us.close();
				if (c != null) c.close();
			} catch (SQLException se) {
				throw se;
			}
		}
		log.info("update time of node '" + nodeId + "' end!");
	}
	
	/**
	 * 在sync_state_config表插入初始数据
	 * @param nodeId,目标节点Id;
	 */
	public static void insertSyncState(String nodeId) {
        log.debug("Init 'sync_time' in 'sync_state_config' table to null when there is not any sync record for dest node[{}].", nodeId);
		//定义返回变量
		Connection timerConn = null;
		ResultSet rs = null;
		PreparedStatement st = null;
		PreparedStatement us = null;
		String sql = "select node_code from sync_state_config where node_code = ?";
		String nodeCodeId = null;
        try {
        	timerConn = SystemDbPool.getInstance().getConnection();
			if (timerConn == null) {
				throw new Exception(ERR_GET_DB_CONNECTION);
			}
			st = timerConn.prepareStatement(sql);
			st.setString(1, nodeId);
			rs = st.executeQuery();
			
			while (rs.next()) {
				nodeCodeId = rs.getString(1);
			}
			
			String insertSql = "insert into sync_state_config values (?, null)";
			// Inserts only when no row exists for nodeId, so repeated calls add nothing. The null
			// time keeps getMinTime returning null until updateSyncState sets it.
			if (nodeCodeId == null) {
				us = timerConn.prepareStatement(insertSql);
				us.setString(1, nodeId);
				us.executeUpdate();
				if (!timerConn.getAutoCommit()) {
					timerConn.commit();
				}
			}
        } catch (Exception e) {
			log.error("error:", e);
			// Unlike the other methods, failures are logged and rethrown unchecked, so callers
			// need not declare Exception.
			throw new RuntimeException(e);
		} finally {
			try {
				if (rs != null) rs.close();
				if (st != null) st.close();
				if (us != null) us.close();
				if (timerConn != null) timerConn.close();
			} catch (SQLException se) {
				// Close failures here are only logged, not rethrown.
				log.error("error:", se);
			}
		}
		log.info("insert update_time=null of node '" + nodeId + "' end!");
		
	}

}
