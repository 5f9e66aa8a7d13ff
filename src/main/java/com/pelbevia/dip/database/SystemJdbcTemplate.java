/*
 * Static JDBC helpers for the system database and for business databases. Most methods borrow a
 * pooled connection, bind positional parameters, map rows into maps or beans, and close the result
 * set, statement and connection in a finally block. The generic query and update helpers
 * (executeSqlupdate, executeQuery4List, queryRowsFromDB, findList, findOnly) are reused by the
 * domain methods. Those methods load subscription info, write error and run-monitor records as
 * update-then-insert upserts, and accumulate per-day exchange counters. Trigger and CDC methods
 * read table and column metadata from the system database, then use a BusinessDbPool connection or
 * NodeManager to add, compare or drop triggers and CDC subscriptions.
 */
package com.pelbevia.dip.database;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.cdc.CDCServerParams;
import com.pelbevia.dip.beans.CascadeSubInfo;
import com.pelbevia.dip.beans.CloumnRelease;
import com.pelbevia.dip.beans.DataMonitorLog;
import com.pelbevia.dip.beans.FileMonitorLog;
import com.pelbevia.dip.beans.PubSubFieldMapp;
import com.pelbevia.dip.beans.RunMoniFileLog;
import com.pelbevia.dip.beans.SubFilter;
import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.message.ErrorDataMsgInfo;
import com.pelbevia.dip.mng.ControlParameters;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.manager.NodeManager;
import com.pelbevia.dip.moni.DBExchangeFlowMoniInfo;
import com.pelbevia.dip.pubsub.FieldChunk;
import com.pelbevia.dip.pubsub.PubTableStructUtils;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.ftp.util.FtpStringUtils;
import com.pelbevia.router.message.NodeInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers and a static logger, so calls share no state. Each call opens and
 * releases its own connection, except where a connection is passed in or handed to a callback.
 */
public class SystemJdbcTemplate {

	private static Logger logger = LoggerFactory
			.getLogger(SystemJdbcTemplate.class);

	/**
	 * Borrows a connection from the SystemDbPool singleton. The caller owns it and hands it back
	 * through releaseConnection, which closes it.
	 */
	public static Connection getConnfromPool() throws Exception {
		return SystemDbPool.getInstance().getConnection();
	}

	/**
	 * 关闭资源
	 * 
	 * @param stt
	 * @param rs
	 * @param conn
	 */
	public static void releaseConnection(Statement stt, ResultSet rs,
			Connection conn) {
		// Each resource is closed in its own try block, so an error closing the result set still
		// lets the statement and the connection be closed. The order is result set, then
		// statement, then connection, the reverse of opening. Close errors are logged and never
		// rethrown, so this method itself never throws; null arguments are skipped.
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (final Throwable e) {
			logger.error("error :", e);
		}
		try {
			if (stt != null) {
				stt.close();
			}
		} catch (final Throwable e) {
			logger.error("error :", e);
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (final Throwable e) {
			logger.error("error :", e);
		}
	}

	/**
	 * Runs one parameterised INSERT, UPDATE or DELETE and returns the affected row count. Values
	 * bind in order to placeholders 1..n, and a null array binds nothing. An SQLException is
	 * logged and wrapped in a plain Exception, while a failure from the pool propagates as thrown.
	 * The upsert methods below rely on the count: 0 means no row matched, and they then take the
	 * insert branch.
	 */
	public static int executeSqlupdate(final String sql, Object... values)
			throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("execute sql ["
					+ sql
					+ "]"
					+ (values != null ? (" and values:" + Arrays
							.toString(values)) : ""));
		}
		Connection conn = null;
		PreparedStatement pst = null;
		try {
			conn = getConnfromPool();
			pst = conn.prepareStatement(sql);
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					// JDBC parameter indexes start at 1, so element i binds to placeholder i + 1;
					// for example values [a, b] fill ?1 and ?2.
					pst.setObject(i + 1, values[i]);
				}
			}
			return pst.executeUpdate();
		} catch (final SQLException e) {
			logger.error("error : ", e);
			throw new Exception(e);
		} finally {
			// for gc...
			values = null;

			// Runs after the return value has been computed, so the connection is released whether
			// the update succeeds or throws.
			releaseConnection(pst, null, conn);
		}

	}

	/**
	 * Sends several parameterless SQL strings as one batch on a single Statement. Any failure,
	 * including the pool throwing or a null array, is logged and swallowed, so the caller learns
	 * nothing about success. No commit or rollback is issued here; the statements run under the
	 * connection's current commit mode.
	 */
	public static void executeSqlBatch(String[] noParmaSqls) {
		Connection conn = null;
		Statement stt = null;
		try {
			// STEP 2: Open a connection

			conn = getConnfromPool();
			stt = conn.createStatement();

			for (final String sql : noParmaSqls) {
				stt.addBatch(sql);
			}

			// The per-statement update counts returned by executeBatch are discarded.
			stt.executeBatch();
			// for gc...
			noParmaSqls = null;

		} catch (final Exception se) {
			// Handle errors for JDBC
			logger.error("error : ", se);
		} finally {
			releaseConnection(stt, null, conn);
		}
	}

	/**
	 * 执行查询，结果由回调处理
	 * 
	 * @throws Exception
	 * 
	 */
	public static <E> E executeSqlQuery(final String sql,
			final Object[] values, final QueryCallback<E> callback)
			throws Exception {
		// The callback receives the SQL, the values and this fresh connection, and owns the
		// connection from here on. This method never releases it, so the callback must close it,
		// typically through releaseConnection.
		final Connection conn = getConnfromPool();
		// Turns a null from the pool into an exception, instead of passing null into the callback.
		if (conn == null) {
			throw new Exception("conection is null");
		}
		return callback.callback(sql, values, conn);
	}
	
	/**
	 * Non-throwing wrapper over executeQuery4List. On any error it logs and returns the empty list
	 * created up front, so an error looks the same as zero rows.
	 */
	public static List<Map<String, Object>> executeQueryForList(final String sql,
			final Object... values) {
		List<Map<String, Object>> ret = new LinkedList<Map<String, Object>>();
		try {
			ret = executeQuery4List(sql, values);
		} catch (final Exception se) {
			logger.error("error : ", se);
		}
		return ret;
	} 

	/**
	 * 执行查询，返回查询结果的list，每行为一个map
	 * 
	 * @throws Exception
	 */
	public static List<Map<String, Object>> executeQuery4List(
			final String sql, Object... values) throws Exception {
		// LinkedList keeps rows in result-set order.
		final List<Map<String, Object>> ret = new LinkedList<Map<String, Object>>();
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			conn = getConnfromPool();
			pst = conn.prepareStatement(sql);

			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					pst.setObject(i + 1, values[i]);
				}
			}
			rs = pst.executeQuery();

			// 得到一行值，并转换
			while (rs.next()) {
				// Each row becomes a HashMap keyed by column label, which is the AS alias when one
				// is given. Column order is lost, and columns sharing a label collapse into one
				// entry. The map is rebuilt per row, so a null column value appears as a key
				// mapped to null.
				final ResultSetMetaData meta = rs.getMetaData();
				final int count = meta.getColumnCount();
				final Map<String, Object> cols = new HashMap<String, Object>();
				for (int i = 0; i < count; i++) {
					final String name = meta.getColumnLabel(i + 1);
					// The value is fetched by label rather than index; with duplicate labels, JDBC
					// returns the first matching column.
					final Object value = rs.getObject(name);
					cols.put(name, value);
				}
				ret.add(cols);
			}
			return ret;
		} catch (final Exception se) {
			logger.error("error : ", se);
			// Logged and then rethrown unchanged, unlike executeQueryForList, which swallows the
			// error.
			throw se;
		} finally {
			// for gc...
			values = null;
			releaseConnection(pst, rs, conn);
		}
	}

	/**
	 * Runs several parameterised batches on one connection. Each map key is an SQL string, and its
	 * list holds one Object[] of bind values per row. For example, key "insert into t(a,b)
	 * values(?,?)" with rows [1,"x"] and [2,"y"] adds two batch entries and executes them
	 * together. Keys run in the map's iteration order, so a LinkedHashMap keeps the caller's
	 * order.
	 */
	public static void exeBatchByCond(final Map<String, List<Object[]>> sqlValue)
			throws Exception {
		Connection conn = null;
		List<PreparedStatement> psts = new LinkedList<PreparedStatement>();
		PreparedStatement pst = null;

		try {
			conn = getConnfromPool();

			// A null or closed connection makes the method return without running anything; the
			// finally block still runs and closes the connection if it is not null.
			if (!validyConn(conn)) {
				return;
			}

			final Iterator<Map.Entry<String, List<Object[]>>> it = sqlValue
					.entrySet().iterator();
			while (it.hasNext()) {
				final Map.Entry<String, List<Object[]>> ent = it.next();
				final String sql = ent.getKey();

				final List<Object[]> vs = ent.getValue();
				if (logger.isDebugEnabled()) {
					logger.debug("exeBatchByCond sql [" + sql + "]");
				}
				pst = conn.prepareStatement(sql);
				for (final Object[] row : vs) {
					// The parameter index restarts at 1 for each row, so each Object[] must follow
					// the placeholder order of its SQL.
					int i = 1;
					for (final Object value : row) {
						pst.setObject(i, value);
						i++;
					}
					pst.addBatch();
				}
				// Each key's batch executes before the next key is prepared. An exception
				// therefore stops the remaining keys, while batches already executed have been
				// sent on this connection.
				pst.executeBatch();
				// Executed statements are kept in psts so that the finally block can close them
				// all together after the loop.
				psts.add(pst);
				pst = null;
			}
		} catch (final Exception e) {
			logger.error("error : ", e);
			throw e;
		} finally {
			// Statements are closed before the connection. Any close error is logged rather than
			// thrown, so it does not replace an exception propagating from the try block.
			try {
				if (psts.size() != 0) {
					final Iterator<PreparedStatement> it = psts.iterator();
					while (it.hasNext()) {
						final PreparedStatement p = it.next();
						it.remove();
						p.close();
					}
					psts = null;
				}
				if (conn != null) {
					conn.close();
				}
			} catch (final Exception e) {
				logger.error("error : ", e);
			}
			// for gc
			pst = null;

		}
	}

	/**
	 * Returns false, with an error log, for a null or closed connection. Of the callers in this
	 * class, only exeBatchByCond acts on the result; the others go on to prepareStatement with the
	 * connection as it is.
	 */
	private static boolean validyConn(final Connection conn)
			throws SQLException {
		if (conn == null || conn.isClosed()) {
			logger.error("connection is null");
			return false;
		}
		return true;
	}

	/**
	 * 查询所有的订阅信息
	 * 
	 * @param pubId
	 * @return
	 */
	public static List<CascadeSubInfo> findCascadeSubInfos(final String pubId) {
		// Joins the publication with its live subscriptions (record_state=1) in rds_source_sub,
		// producing one CascadeSubInfo per subscription row.
		final String sql = "select s.id,s.dxp_cascade,s.domain_id,s.node_id,s.server_id,s.org_id,s.sub_resource_id,s.sub_org_code from rds_source_pub p "
				+ ",rds_source_sub s where p.id = ? and p.id=s.rds_pub_id and s.record_state=1 ";
		Connection conn = null;
		PreparedStatement pst = null;

		ResultSet rs = null;

		List<CascadeSubInfo> subInfos = new LinkedList<CascadeSubInfo>();
		// hasret turns an empty result into null rather than an empty list, so callers must
		// null-check. On an exception, the list collected so far is returned; it is empty if the
		// query itself failed.
		boolean hasret = false;
		try {
			conn = getConnfromPool();
			validyConn(conn);
			if (logger.isDebugEnabled()) {
				logger.debug("findSubInfos sql [" + sql + "]");
			}
			pst = conn.prepareStatement(sql);
			pst.setString(1, pubId);
			rs = pst.executeQuery();
			CascadeSubInfo subInfo = null;
			while (rs.next()) {
				hasret = true;
				subInfo = new CascadeSubInfo();
				final String subId = rs.getString("id");

				final String subNodeId = rs.getString("node_id");
				final String subServerId = rs.getString("server_id");
				final String subDomainId = rs.getString("domain_id");
				
				// getInt maps SQL NULL to 0, so a missing dxp_cascade is stored as 0 and never as
				// null.
				final Integer cascade = rs.getInt("dxp_cascade");
				final String subOrgId = rs.getString("org_id");
				final String content = rs.getString("sub_resource_id");
				final String subOrgCode = rs.getString("sub_org_code");
				
				
				subInfo.setSubId(subId);
				subInfo.setSubDomainId(subDomainId);
				subInfo.setSubServerId(subServerId);
				subInfo.setSubNodeId(subNodeId);
				
				subInfo.setCascade(cascade);
				subInfo.setSubOrgCode(subOrgCode);
				subInfo.setContent(content);
				subInfo.setSubOrgId(subOrgId);
				subInfos.add(subInfo);
			}
			if (!hasret) {
				subInfos = null;
			}
			return subInfos;
		} catch (Exception e) {
			logger.error("error : ", e);
		} finally {

			releaseConnection(pst, rs, conn);

		}

		return subInfos;
	}

	/**
	 * 查询所有的订阅信息
	 * 
	 * @param pubId
	 * @return
	 */
	public static List<SubInfo> findSubInfos(final String pubId) {
		// The first query collects the ordinary subscriptions of the publication. These are active
		// subscription resources (status=1, record_state=1) linked through pub_sub_relation and
		// joined with their database resource and table rows. A resource with several live table
		// rows yields one SubInfo per row.
		final String sql = "select sb.sub_resource_id,sb.datasource_id,sb.table_name,sb.update_user,s.logic_node_id,"
				+ "sd.relative_root_path,sd.id,s.sub_domain_id,s.sub_server_id from sub_db_resource sb,sub_resource s"
				+ ",sub_db_res_table sd where sd.sub_resource_id=s.id and s.status=1 and sb.sub_resource_id=s.id "
				+ "and s.record_state=1 "
				+ "and s.id in (select sub_id from pub_sub_relation where pub_id=?"
				+ " and record_state=1 and sd.record_state=1 and sb.record_state=1)";
		Connection conn = null;
		PreparedStatement pst = null;

		ResultSet rs = null;

		List<SubInfo> subInfos = new LinkedList<SubInfo>();
		boolean hasret = false;
		try {
			conn = getConnfromPool();
			validyConn(conn);

			if (logger.isDebugEnabled()) {
				logger.debug("findSubInfos sql [" + sql + "]");
			}

			pst = conn.prepareStatement(sql);
			pst.setString(1, pubId);
			rs = pst.executeQuery();
			SubInfo subInfo = null;
			while (rs.next()) {
				hasret = true;
				subInfo = new SubInfo();
				// The first three columns (sub_resource_id, datasource_id, table_name) are read by
				// position and the rest by name. Reordering the select list would therefore change
				// what these three receive.
				final int i = 1;
				final String subId = rs.getString(i);
				final String sourceId = rs.getString(i + 1);
				final String tableName = rs.getString(i + 2);
				final String userId = rs.getString("update_user");

				final String subNodeId = rs.getString("logic_node_id");
				final String relativePath = rs.getString("relative_root_path");
				// The only column labelled id in the select list is sd.id, the sub_db_res_table
				// row, and it keys the filter lookup below.
				final String subresTableId = rs.getString("id");
				final String subDomainId = rs.getString("sub_domain_id");
				final String subServerId = rs.getString("sub_server_id");

				subInfo.setSubNodeId(subNodeId);
				subInfo.setSubId(subId);
				subInfo.setSubsourceId(sourceId);
				subInfo.setSubtbId(subId);

				subInfo.setTableName(tableName);
				subInfo.setUserId(userId);
				subInfo.setRelativePath(relativePath);
				subInfo.setSubDomainId(subDomainId);

				// Field mappings are keyed by the subscription id, and filter conditions by the
				// table row id. Both are fetched through PubTableStructUtils for every row.
				final Map<String, PubSubFieldMapp> fieldMap = PubTableStructUtils
						.getPubSubFielMap(subId);

				final Map<String, List<SubFilter>> subFilter = PubTableStructUtils
						.getSubCondtions(subresTableId);
				subInfo.setSubFields(fieldMap);
				subInfo.setSubFilter(subFilter);

				subInfo.setSubServerId(subServerId);

				subInfos.add(subInfo);

			}

			// 查询集团级订阅信息
			final String cascadeSql = "SELECT id,node_id,server_id,rds_pub_id,sub_resource_id,dxp_cascade,sub_org_code,domain_id FROM "
					+ "`rds_source_sub` WHERE record_state = 1 AND rds_pub_id = ? AND dxp_cascade = 1";
			final List<Map<String, Object>> cascadeNodes = SystemJdbcTemplate
					.executeQuery4List(cascadeSql, pubId);
			if (cascadeNodes != null && cascadeNodes.size() > 0) {
				for (Map<String, Object> map : cascadeNodes) {
					hasret = true;
					subInfo = new SubInfo();

					// Each map value is cast to String. A column returned as another type would
					// raise ClassCastException, which the catch below logs before returning the
					// partial list.
					final String subNodeId = (String) map.get("node_id");
					final String subId = (String) map.get("id");
					final String subResourceId = (String) map.get("sub_resource_id");
					final String subServerId = (String) map.get("server_id");
					final String rdsPubId = (String) map.get("rds_pub_id");
					final String domainId = (String) map.get("domain_id");
					
					subInfo.setSubNodeId(subNodeId);
					subInfo.setSubId(subId);
					subInfo.setSubsourceId(subResourceId);
					subInfo.setSubServerId(subServerId);
					subInfo.setSubDomainId(domainId);
					
					// The cascade type "cascade" lets consumers tell these entries from ordinary
					// ones, which are not given a cascade type here. The raw columns travel in
					// cascadeData under camel-case keys.
					subInfo.setCascadeType("cascade");
					final Map<String, Object> cascadeData = subInfo.getCascadeData();
					cascadeData.put("subResourceId", map.get("sub_resource_id"));
					cascadeData.put("dxpCascade", map.get("dxp_cascade"));
					cascadeData.put("subOrgCode", map.get("sub_org_code"));
					cascadeData.put("domainId", map.get("domain_id"));
					
					subInfos.add(subInfo);
				}
			}

			// Null is returned only when neither query produced a row.
			if (!hasret) {
				subInfos = null;
			}
			return subInfos;
		} catch (Exception e) {
			logger.error("error : ", e);
		} finally {

			releaseConnection(pst, rs, conn);

		}

		return subInfos;
	}

	/**
	 * Does the same row-to-map conversion as executeQuery4List but keys by getColumnName instead
	 * of getColumnLabel, so whether an alias becomes the key depends on the driver. Errors are
	 * logged, and the empty list created after the catch is returned.
	 */
	public static List<Map<String, Object>> queryRowsFromDB(final String sql,
			final Object[] parma) {
		Connection conn = null;
		PreparedStatement pst = null;

		ResultSet rs = null;

		try {
			// STEP 2: Open a connection

			conn = getConnfromPool();

			pst = conn.prepareStatement(sql);
			// A null or empty parameter array binds nothing, which suits SQL without placeholders.
			if (parma != null && parma.length != 0) {
				for (int i = 0; i < parma.length; i++) {
					pst.setObject(i + 1, parma[i]);
				}
			}
			rs = pst.executeQuery();

			final List<Map<String, Object>> ret = new LinkedList<Map<String, Object>>();
			while (rs.next()) {
				final ResultSetMetaData meta = rs.getMetaData();
				final int count = meta.getColumnCount();
				final Map<String, Object> keyValue = new HashMap<String, Object>(
						count);
				for (int i = 0; i < count; i++) {
					final String name = meta.getColumnName(i + 1);
					final Object v = rs.getObject(name);
					keyValue.put(name, v);
				}
				ret.add(keyValue);
			}
			return ret;

		} catch (final Exception e) {
			logger.error("error : ", e);

		} finally {

			// STEP 6: Clean-up environment
			releaseConnection(pst, rs, conn);

		}

		return new LinkedList<Map<String, Object>>();
	}

	/**
	 * Returns only the first row as a column-name map; extra rows are ignored. It returns null
	 * both when no row matches and when the query fails, so callers cannot tell these apart.
	 */
	public static Map<String, Object> queryUniqueRowFromDB(final String sql,
			final Object[] parma) {
		Connection conn = null;
		PreparedStatement pst = null;

		ResultSet rs = null;

		try {
			// STEP 2: Open a connection
			conn = getConnfromPool();

			pst = conn.prepareStatement(sql);
			if (parma != null && parma.length != 0) {
				for (int i = 0; i < parma.length; i++) {
					pst.setObject(i + 1, parma[i]);
				}
			}
			rs = pst.executeQuery();

			// 只返回一行
			Map<String, Object> keyValue = null;
			if (rs.next()) {
				final ResultSetMetaData meta = rs.getMetaData();
				final int count = meta.getColumnCount();
				keyValue = new HashMap<String, Object>(count);
				for (int i = 0; i < count; i++) {
					final String name = meta.getColumnName(i + 1);
					final Object v = rs.getObject(name);
					keyValue.put(name, v);
				}
				return keyValue;
			}
			return keyValue;

		} catch (final Exception e) {
			logger.error("error :", e);

		} finally {

			// STEP 6: Clean-up environment
			releaseConnection(pst, rs, conn);
		}
		return null;
	}

	/**
	 * Upsert for error records. It first tries updateErrorInfo, which rewrites a row with the same
	 * propid, pkinfo and optype, and inserts only when nothing was updated or the update threw.
	 * The insert selects its values from logic_node for the info's node id with record_state=1, so
	 * no row is written when that node is absent or not live.
	 */
	public static void insertErrorMsg(ErrorDataMsgInfo info) {
		Connection conn = null;
		PreparedStatement pst = null;

		int r = 0;
		String sql = "insert into error_data_detail (dbid,nodeid,sourceid,optype,errormsg,datamsg,optime,pkinfo,tabname,propid,mng_node_id) select ?,?,?,?,?,?,?,?,?,?,? from logic_node where id=? and record_state=1";

		try {
			r = updateErrorInfo(info);
			if (r > 0) {
				return;
			}
		} catch (Exception e) {
			logger.error("error :" + "update propid=" + info.getPropId()
					+ " failed, into insert ....");
		}

		try {
			conn = getConnfromPool();

			// A new key is generated only on the insert path, and it is written back onto the
			// caller's info object.
			String dbId = FtpStringUtils.getUUIDFileName();
			info.setDbId(dbId);

			if (logger.isDebugEnabled()) {
				logger.debug("insertErrorMsg sql [" + sql + "]");
			}

			pst = conn.prepareStatement(sql);
			pst.setObject(1, info.getDbId());
			pst.setObject(2, info.getNodeId());
			pst.setObject(3, info.getSourceId());
			pst.setObject(4, info.getOpType());
			pst.setObject(5, info.getErrorMsg());
			pst.setObject(6, info.getDatamsg());
			pst.setObject(7, info.getOpTime());

			pst.setObject(8, info.getPkInfo());
			pst.setObject(9, info.getTableName());

			pst.setObject(10, info.getPropId());
			pst.setObject(11, info.getMngNodeId());

			// The node id is bound a second time because placeholder 12 belongs to the WHERE
			// clause of the INSERT ... SELECT, not to the column list.
			pst.setObject(12, info.getNodeId());

			r = pst.executeUpdate();
		} catch (Throwable e) {
			logger.error("error :", e);
		} finally {

			// for gc...
			info = null;
			releaseConnection(pst, null, conn);

		}
	}

	/**
	 * 更新错误表
	 * 
	 * @param info
	 * @return
	 * @throws Exception
	 */
	private static int updateErrorInfo(ErrorDataMsgInfo info) throws Exception {
		// Matches on propid, pkinfo and optype and sets optype and pkinfo to the same values they
		// were matched on, so only errormsg and optime actually change. The affected count is
		// returned; a count above 0 stops insertErrorMsg from inserting.
		String sql = "update error_data_detail set optype=?,errormsg=?,optime=?,pkinfo=? where propid=? and pkinfo=? and optype=? ";
		if (logger.isDebugEnabled()) {
			logger.debug("updateErrorInfo sql [" + sql + "]");
		}
		return executeSqlupdate(sql, info.getOpType(), info.getErrorMsg(),
				info.getOpTime(), info.getPkInfo(), info.getPropId(),
				info.getPkInfo(), info.getOpType());
	}

	/**
	 * Loads the driver class by name and then opens a direct DriverManager connection outside any
	 * pool. The signature takes pwd before usr, while getConnection takes usr before pwd. Returns
	 * null on any failure, so callers must check the result and close the connection themselves.
	 */
	public static Connection getDbConnection(final String driver,
			final String url, final String pwd, final String usr) {
		try {
			Class.forName(driver);
			return DriverManager.getConnection(url, usr, pwd);
		} catch (final Exception e) {
			logger.error("get db connection error :", e);
		}
		return null;
	}

	/**
	 * Removes the triggers, and the bookkeeping rows behind them, for a set of tables on a
	 * connection the caller supplies. Service ids are schemaName + "_" + table; for example,
	 * schema S and tables A and B give S_A and S_B. Trigger names registered for those ids in
	 * BCG_Trigger_DXP are dropped one by one, then rows are deleted from BCG_MSG_DXP,
	 * BCG_MsgType_DXP, BCG_MsgService_DXP and BCG_Trigger_DXP, in that order. The connection stays
	 * open; only statements opened here are closed.
	 */
	public static void dropTrigger(final Connection conn,
			final String schemaName, final List<String> tableName,
			final String type) throws Exception {
		// 1、查找schema下的所有的Trigger
		// 1.1从bcg_trigger_dxp中查找对应id的triggername
		String tsql = "select TriggerName from BCG_Trigger_DXP where 1=1 and "
				+ "ServiceNameID in (";

		// The caller's tableName list is emptied as it is read, so it cannot be reused afterwards.
		final Iterator<String> it = tableName.iterator();
		final StringBuilder nameBuilder = new StringBuilder();
		final List<String> serviceIds = new ArrayList<String>();
		while (it.hasNext()) {
			final String tn = it.next();
			it.remove();

			serviceIds.add(schemaName + "_" + tn);
			// One "?" is appended per table, so the IN list has exactly as many placeholders as
			// there are service ids.
			nameBuilder.append("?").append(",");
		}
		// for id in ()
		final String idsList = nameBuilder.delete(nameBuilder.length() - 1,
				nameBuilder.length()).toString();

		tsql += idsList + ")";
		PreparedStatement pst = null;
		ResultSet rs = null;
		PreparedStatement bcgmsg = null;
		PreparedStatement bcgmsgType = null;

		PreparedStatement bcgmsgService = null;
		PreparedStatement bcgtrigger = null;
		try {

			if (logger.isDebugEnabled()) {
				logger.debug("dropTrigger sql [" + tsql + "]");
			}

			pst = conn.prepareStatement(tsql);
			// The same id list is bound again for each of the five statements, because each one
			// repeats the same IN placeholder list.
			bindStringValues(pst, serviceIds);

			rs = pst.executeQuery();
			// 1.2执行drop trigger_name
			while (rs.next()) {
				Statement triggerSt = null;
				try {
					final String triName = rs.getString("TriggerName");
					if (StringUtils.isNotEmpty(triName)) {
						triggerSt = conn.createStatement();

						// for oracle
						if ("oracle".equals(type)) {
							triggerSt.execute("drop trigger " + triName);
						} else {

							triggerSt.execute("drop trigger " + schemaName
									+ "." + triName);
						}
					}
				} catch (final SQLException sq) {
					// A failed drop is rethrown after its statement is closed, so none of the
					// delete steps below run.
					logger.error("drop trigger error : ", sq);
					throw sq;
				} finally {
					if (triggerSt != null) {
						triggerSt.close();
						triggerSt = null;
					}
				}

			}
			// 2、删除dxp_trigger表中的相关信息
			// 2.1、删除BCG_MSG_DXP和BCG_MsgType_DXP中的相关信息
			// 2.2、删除BCG_MsgService_DXP的中的相关信息
			// 2.3、删除BCG_Trigger_DXP中的相关信息

			String tempbcg = "delete from BCG_MSG_DXP where MsgServiceId in("
					+ "select MsgServiceId from BCG_MsgService_DXP where "
					+ "MsgServiceName in(" + idsList + "))";
			// BCG_MSG_DXP rows are found through the message service ids, so they must go before
			// BCG_MsgService_DXP. The message types are found through BCG_Trigger_DXP, so that
			// table is cleared last.
			bcgmsg = conn.prepareStatement(tempbcg);
			bindStringValues(bcgmsg, serviceIds);
			bcgmsg.execute();

			tempbcg = "delete from BCG_MsgType_DXP where MsgTypeName in (select DISTINCT TypeName from BCG_Trigger_DXP where ServiceNameID in ("
					+ idsList + "))";
			bcgmsgType = conn.prepareStatement(tempbcg);
			bindStringValues(bcgmsgType, serviceIds);
			bcgmsgType.execute();

			tempbcg = "delete from BCG_MsgService_DXP where MsgServiceName in("
					+ idsList + ")";
			bcgmsgService = conn.prepareStatement(tempbcg);
			bindStringValues(bcgmsgService, serviceIds);
			bcgmsgService.execute();

			tempbcg = "delete from BCG_Trigger_DXP where ServiceNameID in ("
					+ idsList + ")";
			bcgtrigger = conn.prepareStatement(tempbcg);
			bindStringValues(bcgtrigger, serviceIds);
			bcgtrigger.execute();

		} finally {
			// Every statement opened so far is closed, whether the method succeeds or fails.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pst != null) {
					pst.close();
					pst = null;
				}

				if (bcgmsg != null) {
					bcgmsg.close();
					bcgmsg = null;
				}
				if (bcgmsgType != null) {
					bcgmsgType.close();
					bcgmsgType = null;
				}
				if (bcgmsgService != null) {
					bcgmsgService.close();
					bcgmsgService = null;
				}
				if (bcgtrigger != null) {
					bcgtrigger.close();
					bcgtrigger = null;
				}

			} catch (final SQLException sq) {
				logger.error("drop trigger error : ", sq);
			}
		}

	}

	/**
	 * Binds the values as strings at positions 1..n in list order. The SQL must contain exactly
	 * values.size() placeholders, and no others ahead of them.
	 */
	private static void bindStringValues(final PreparedStatement ps,
			final List<String> values) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			ps.setString(i + 1, values.get(i));
		}
	}

	/**
	 * check task to cdc ,if have changged,we should to sub again
	 * 
	 * @param taskID
	 * @throws Exception
	 */
	public static void checkTaskCDCSubInfo(final String taskID,
			final BusinessDbPool pool) throws Exception {

		// Loads every live prop of the task that has a t_dip_prop_table row, along with its dbid,
		// resource name and CDC parameters as JSON. checkCDCSubInfo then creates or refreshes the
		// CDC subscription for each prop.
		final List<Map<String, Object>> nameList = queryRowsFromDB(
				"select p.dbid,p.resName,p.cdcServerParams from res_prop p ,t_dip_prop_table t where p.dbid = t.PROP_ID and p.taskId=? and p.record_state=1",
				new Object[] { taskID });
		checkCDCSubInfo(nameList, pool);

	}

	/**
	 * 检查以prop为粒度的cdc订阅信息
	 * 
	 * @param propID
	 * @param pool
	 * @throws Exception
	 */
	public static void checkPropCDCSubInfo(final String propID,
			final BusinessDbPool pool) throws Exception {

		// Same flow as the task variant, but limited to the single prop with this dbid.
		final List<Map<String, Object>> nameList = queryRowsFromDB(
				"select p.dbid,p.resName,p.cdcServerParams from res_prop p ,t_dip_prop_table t where p.dbid = t.PROP_ID and p.dbid=? and p.record_state=1",
				new Object[] { propID });
		checkCDCSubInfo(nameList, pool);
	}

	/**
	 * 检查以pub为粒度的cdc订阅信息
	 * 
	 * @param pubId
	 * @param pool
	 * @throws Exception
	 */
	public static void checkPubCDCSubInfo(final String pubId,
			final BusinessDbPool pool) throws Exception {

		// Publication variant: the column set comes from each row's pub_struct text rather than
		// from tab_condition, so the rows go to the list overload of checkPubCDCSubInfo.
		final String sql = "select table_name,pub_struct,cdcServerParams from pub_db_res_table where pub_resource_id  = ? and record_state=1";
		final List<Map<String, Object>> nameList = queryRowsFromDB(sql,
				new Object[] { pubId });
		checkPubCDCSubInfo(nameList, pool);
	}

	/**
	 * 任务模式：给主库上的触发器标记
	 *
	 * @param taskId
	 * @param pool
	 * @throws Exception
	 */
	public static void checkedTaskTrigger(final String taskId,
			final BusinessDbPool pool) throws Exception {

		// Finds the task's tables with their schema, trigger mode and primary-key names and types.
		// doTriggerWork removes the tables already registered in BCG_Trigger_DXP, and
		// createTrigger asks NodeManager to create triggers for the rest. The order matters,
		// because doTriggerWork prunes the same list that createTrigger iterates.
		final List<Map<String, Object>> nameList = queryRowsFromDB(
				"select p.resName,d.schema_name ,p.triggerMode,t.PK_COL_NAMES,t.PK_COL_TYPES from res_task k, datasource d ,res_prop p ,t_dip_prop_table t where k.taskId=p.taskId and d.id=k.resDatasource and p.dbid = t.PROP_ID and k.record_state=1 and k.taskId=? ",
				new Object[] { taskId });
		doTriggerWork(nameList, pool);

		createTrigger(nameList, pool);
	}

	/**
	 * 实例模式：给主库上的触发器标记
	 * 
	 * @param propId
	 * @param pool
	 * @throws Exception
	 */
	public static void checkedPropTrigger(final String propId,
			final BusinessDbPool pool) throws Exception {

		// Same query as the task variant, but keyed by the prop's dbid and filtered on the prop's
		// record_state instead of the task's.
		final List<Map<String, Object>> nameList = queryRowsFromDB(
				"select p.resName,d.schema_name ,p.triggerMode,t.PK_COL_NAMES,t.PK_COL_TYPES from res_task k, datasource d ,res_prop p ,t_dip_prop_table t where k.taskId=p.taskId and d.id=k.resDatasource and p.dbid = t.PROP_ID and p.record_state=1 and p.dbid=? ",
				new Object[] { propId });
		doTriggerWork(nameList, pool);

		createTrigger(nameList, pool);
	}

	/**
	 * 发布库模式：给主库上的触发器标记
	 * 
	 * @param pubId
	 * @param pool
	 * @throws Exception
	 * 
	 */

	public static void checkedPubTrigger(String pubId, BusinessDbPool pool)
			throws Exception {
		// Uses only the first pub_db_res_table row for the publication. The primary key is derived
		// from pub_struct, which PubTableStructUtils parses into FieldChunks.
		String sql = "select table_name,pub_struct,triggerMode from pub_db_res_table where pub_resource_id  = ? ";

		Map<String, Object> tempMap = queryUniqueRowFromDB(sql,
				new Object[] { pubId });
		String tableName = (String) tempMap.get("table_name");
		String msg = (String) tempMap.get("pub_struct");
		String triggerMode = (String) tempMap.get("triggerMode");

		List<FieldChunk> pubfields = PubTableStructUtils.parseTableStruct(msg);

		// Keeps the fields whose isPk is "1", compared ignoring case, and joins their names and
		// type names with commas. For example, key fields ID (NUMBER) and CODE (VARCHAR) give
		// "ID,CODE," and "NUMBER,VARCHAR,". The parsed list is emptied while it is read.
		Iterator<FieldChunk> it = pubfields.iterator();

		String pkNames = "";
		String typeName = "";
		while (it.hasNext()) {
			FieldChunk fc = it.next();
			it.remove();
			if ("1".equalsIgnoreCase(fc.getIsPk())) {

				pkNames += fc.getName() + ",";
				typeName += fc.getTypename() + ",";
			}
		}

		// A publication without a key column cannot get a trigger, so the method stops here with
		// an exception.
		if (StringUtils.isEmpty(pkNames)) {
			throw new Exception("this pubresource :[" + pubId
					+ "] can not found it's pk column ....");
		}
		pubfields = null;
		// Strips the trailing comma from the key names, so "ID,CODE," becomes "ID,CODE".
		pkNames = pkNames.substring(0, pkNames.length() - 1);
		// The query's row map is cleared and refilled with exactly the keys that
		// checkTriggerChange and createTrigger read: resName, PK_COL_NAMES, triggerMode and
		// PK_COL_TYPES.
		tempMap.clear();
		tempMap.put("resName", tableName);
		tempMap.put("PK_COL_NAMES", pkNames);
		tempMap.put("triggerMode", triggerMode);
		tempMap.put("PK_COL_TYPES", typeName);

		List<Map<String, Object>> nameList = new LinkedList<Map<String, Object>>();
		nameList.add(tempMap);

		// Unlike the task and prop paths, this path does not skip tables that already have
		// triggers. It compares trigger modes and drops outdated triggers, then creates triggers
		// for the entry.
		checkTriggerChange(nameList, pool);
		createTrigger(nameList, pool);
	}

	/**
	 * For each prop row, it parses the cdcServerParams JSON and builds the column map from
	 * tab_condition. If NodeManager knows no subscription by that name, one is added. If one
	 * exists and its columns differ, it is unsubscribed and added again; unchanged ones are left
	 * alone. An exception is logged and rethrown, so a failing row stops the rows after it.
	 */
	private static void checkCDCSubInfo(
			final List<Map<String, Object>> nameList,
			final BusinessDbPool pool) throws Exception {

		try {
			if (nameList == null || nameList.size() == 0) {
				return;
			}

			final Iterator<Map<String, Object>> iter = nameList.iterator();
			while (iter.hasNext()) {
				final Map<String, Object> nameMap = iter.next();
				String cdcServerParamsStr = (String) nameMap
						.get("cdcServerParams");
				String tablename = (String) nameMap.get("resName");

				CDCServerParams cdcSerevrParams = JsonHelper.fromJson(
						cdcServerParamsStr, CDCServerParams.class);

				final String res_prop_dbID = (String) nameMap.get("dbid");

				// The column map maps each column name to its type in prop_cols order, and is what
				// the subscription is compared against or created with.
				LinkedHashMap<String, String> columnInfo = getCDCTableNameAndType(
						cdcSerevrParams, res_prop_dbID);

				if (!NodeManager.checkIfExistSubname(cdcSerevrParams)) {

					NodeManager.addCDCSubTable(tablename, cdcSerevrParams,
							pool.getSchemaName(), columnInfo);

				} else {
					// Resubscribing happens only on a detected change, so an unchanged table keeps
					// its existing subscription.
					boolean columnsChanged = NodeManager.checkSubColumns(
							cdcSerevrParams, columnInfo);
					if (columnsChanged) {
						NodeManager.unSubCDCTable(cdcSerevrParams);
						NodeManager.addCDCSubTable(tablename, cdcSerevrParams,
								pool.getSchemaName(), columnInfo);
					}

				}
			}

		} catch (final Exception e) {
			logger.error("check if exist subinfos in TongCDC error : ", e);
			throw e;
		}

	}

	/**
	 * Same add-or-resubscribe logic as checkCDCSubInfo. Here every field of the parsed pub_struct
	 * goes into the column map as name to type name, in struct order, with no filtering.
	 */
	private static void checkPubCDCSubInfo(
			final List<Map<String, Object>> nameList,
			final BusinessDbPool pool) throws Exception {

		try {
			if (nameList == null || nameList.size() == 0) {
				return;
			}

			final Iterator<Map<String, Object>> iter = nameList.iterator();
			while (iter.hasNext()) {
				final Map<String, Object> nameMap = iter.next();

				final String cdcServerParamsStr = (String) nameMap
						.get("cdcServerParams");

				final String tablename = (String) nameMap
						.get("table_name");

				CDCServerParams cdcSerevrParams = JsonHelper.fromJson(
						cdcServerParamsStr, CDCServerParams.class);
				final String msg = (String) nameMap
						.get("pub_struct");
				final List<FieldChunk> pubfields = PubTableStructUtils
						.parseTableStruct(msg);

				LinkedHashMap<String, String> columnInfo = new LinkedHashMap<String, String>();

				for (Iterator<FieldChunk> iterator = pubfields.iterator(); iterator
						.hasNext();) {
					FieldChunk field = iterator.next();

					columnInfo.put(field.getName(), field.getTypename());

				}

				if (!NodeManager.checkIfExistSubname(cdcSerevrParams)) {

					NodeManager.addCDCSubTable(tablename, cdcSerevrParams,
							pool.getSchemaName(), columnInfo);

				} else {
					boolean columnsChanged = NodeManager.checkSubColumns(
							cdcSerevrParams, columnInfo);
					if (columnsChanged) {
						NodeManager.unSubCDCTable(cdcSerevrParams);
						NodeManager.addCDCSubTable(tablename, cdcSerevrParams,
								pool.getSchemaName(), columnInfo);
					}

				}
			}

		} catch (final Exception e) {
			logger.error("check if exist subinfos in TongCDC error : ", e);
			throw e;
		}

	}

	/**
	 * Reads the prop_cols JSON from the first matching tab_condition row for the prop and parses
	 * it into CloumnRelease objects. It keeps columns with a non-empty dname that are not flagged
	 * as new, mapping rname to rtype. For example, a column with dname ID, rname ID and rtype
	 * NUMBER becomes ID=NUMBER, while one with an empty dname is left out. An empty map is
	 * returned when no row exists or on error.
	 */
	private static LinkedHashMap<String, String> getCDCTableNameAndType(
			CDCServerParams cdcSerevrParams, final String res_prop_dbID) {
		String sql = "SELECT t.prop_cols FROM t_dip_prop_table b,res_prop r, tab_condition t WHERE t.tab_id=b.dbid and r.dbid=b.prop_id and b.PROP_ID=?";
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		LinkedHashMap<String, String> columnInfo = new LinkedHashMap<String, String>();
		try {
			conn = getConnfromPool();
			pst = conn.prepareStatement(sql);
			pst.setString(1, res_prop_dbID);
			rs = pst.executeQuery();
			if (rs.next()) {
				final String cols = rs.getString("prop_cols");
				List<CloumnRelease> columns = new Gson().fromJson(cols,
						new TypeToken<List<CloumnRelease>>() {
						}.getType());

				for (CloumnRelease column : columns) {
					if (!StringUtils.isEmpty(column.getDname())
							&& !column.isNewField()) {
						columnInfo.put(column.getRname(), column.getRtype());
					}

				}
				return columnInfo;
			}
		} catch (final Exception e) {
			logger.error("get column infos from  tab_condition error : ", e);
			return columnInfo;
		} finally {
			releaseConnection(pst, rs, conn);
		}
		return columnInfo;
	}

	/**
	 * Same lookup as getCDCTableNameAndType, but returns the whole parsed list unfiltered. It
	 * returns null when no row exists or on error, so callers must null-check.
	 */
	public static List<CloumnRelease> getCDCTableCloumnRelease(
			CDCServerParams cdcSerevrParams, final String res_prop_dbID) {
		String sql = "SELECT t.prop_cols FROM t_dip_prop_table b,res_prop r, tab_condition t WHERE t.tab_id=b.dbid and r.dbid=b.prop_id and b.PROP_ID=?";
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		List<CloumnRelease> columns = null;
		try {
			conn = getConnfromPool();
			pst = conn.prepareStatement(sql);
			pst.setString(1, res_prop_dbID);
			rs = pst.executeQuery();
			if (rs.next()) {
				final String cols = rs.getString("prop_cols");
				columns = new Gson().fromJson(cols,
						new TypeToken<List<CloumnRelease>>() {
						}.getType());

			}
		} catch (final Exception e) {
			logger.error("get column infos from  tab_condition error : ", e);
			return columns;
		} finally {
			releaseConnection(pst, rs, conn);
		}
		return columns;
	}

	/**
	 * Removes from nameList every table whose service id (schema_name + "_" + resName) already
	 * exists in BCG_Trigger_DXP. Afterwards the list holds only the tables that still need a
	 * trigger. Errors are logged and rethrown.
	 */
	private static void doTriggerWork(final List<Map<String, Object>> nameList,
			final BusinessDbPool pool) throws Exception {
		if (nameList == null || nameList.size() == 0) {
			return;
		}

		Connection conn = null;
		PreparedStatement pst = null;

		ResultSet rs = null;

		try {
			// STEP 2: Open a connection

			if (nameList != null && nameList.size() != 0) {
				// The connection comes from the business pool rather than SystemDbPool, because
				// BCG_Trigger_DXP is read from the business database.
				conn = pool.getPoolConnection();
			}
			final Iterator<Map<String, Object>> it = nameList.iterator();
			while (it.hasNext()) {
				final Map<String, Object> nameMap = it.next();

				final String name = (String) nameMap.get("resName");

				final String schema = (String) nameMap.get("schema_name");
				final String sql = "select SERVICENAMEID from BCG_Trigger_DXP where SERVICENAMEID = ?";

				if (logger.isDebugEnabled()) {
					logger.debug("doTriggerWork sql [" + sql + "]");
				}

				pst = conn.prepareStatement(sql);
				pst.setString(1, schema + "_" + name);
				rs = pst.executeQuery();

				if (rs.next()) {
					// remove itself.
					it.remove();
					if (logger.isDebugEnabled()) {
						logger.debug("allready exists trigger for this table:["
								+ name + "]");
					}

				}

				// Closing per iteration keeps at most one open statement and result set at a time;
				// the finally block hands the connection back to the pool.
				rs.close();
				pst.close();
			}

		} catch (final Exception e) {
			logger.error("create trigger error : ", e);
			throw e;
		} finally {

			// STEP 6: Clean-up environment
			pool.releaseConnection(conn, rs, pst);

		}
	}

	/**
	 * Gathers the wanted trigger modes, which are the comma-split triggerMode of every entry, and
	 * the modes of triggers already registered under the plain table name. When a registered mode
	 * is not among the wanted ones, every registered trigger found is dropped from the pool's
	 * schema, so createTrigger can build them anew. Errors are logged and swallowed, so trigger
	 * creation still goes ahead.
	 */
	private static void checkTriggerChange(List<Map<String, Object>> nameList,
			BusinessDbPool pool) {

		Connection conn = null;
		try {
			if (nameList == null || nameList.size() == 0) {
				return;
			}

			conn = pool.getPoolConnection();
			Iterator<Map<String, Object>> it = nameList.iterator();
			PreparedStatement pst = null;
			Map<String, Object> nameMap;
			ResultSet rs = null;

			List<String> newlist = new ArrayList<String>();
			List<String> oldlist = new ArrayList<String>();
			String name = "";
			String triggerMode = "";
			Map<String, String> triggerMap = new HashMap<String, String>();

			while (it.hasNext()) {
				nameMap = it.next();

				name = (String) nameMap.get("resName");
				triggerMode = (String) nameMap.get("triggerMode");

				// Each comma-separated part becomes one wanted mode; for example, triggerMode
				// "a,b" adds a and b to newlist.
				for (int i = 0; i < triggerMode.split(",").length; i++) {

					newlist.add(triggerMode.split(",")[i]);

				}

				String sql = "select SERVICENAMEID,TRIGGERNAME from BCG_Trigger_DXP where SERVICENAMEID = ?";

				if (logger.isDebugEnabled()) {
					logger.debug("checkTriggerChange sql [" + sql + "]");
				}

				pst = conn.prepareStatement(sql);
				// The service id looked up here is the plain table name, not schema_table as in
				// doTriggerWork.
				pst.setString(1, name);
				rs = pst.executeQuery();

				while (rs.next()) {
					String triggerName = rs.getString("TRIGGERNAME");

					// The flag parsed from each trigger name is both compared with the wanted
					// modes and used as the key for finding the name to drop. Quotes are stripped
					// so the name can be used unquoted in DROP TRIGGER.
					String flag = getTriggerFlag(triggerName, name);
					oldlist.add(flag);
					triggerMap.put(flag, triggerName.replace("\"", ""));
					triggerName = null;

				}

				rs.close();
				pst.close();
			}

			// comapareList(newlist, oldlist) is false as soon as any registered mode is missing
			// from the wanted modes. No registered triggers means no drops.
			if (comapareList(newlist, oldlist) == false) {
				if (oldlist != null && oldlist.size() > 0) {
					// The drop is qualified with the business pool's schema name; a failed drop is
					// logged and the loop continues with the next one.
					String schemaName = pool.getSchemaName();
					String tName = "";
					for (String str : oldlist) {
						tName = triggerMap.get(str);
						Statement triggerSt = null;
						try {
							if (StringUtils.isNotEmpty(tName)) {
								triggerSt = conn.createStatement();
								triggerSt.execute("drop trigger " + schemaName
										+ "." + tName);

							}
						} catch (SQLException sq) {
							logger.error("drop trigger error : ", sq);
						} finally {
							if (triggerSt != null) {
								triggerSt.close();
								triggerSt = null;
							}
						}
					}
				}

			}

		} catch (final Exception th) {
			logger.error("create trigger error : ", th);
		} finally {

			pool.releaseConnection(conn, null, null);
		}
	}

	/**
	 * Returns true when every element of list2 is contained in list1, ignoring order and
	 * duplicates; an empty list2 gives true. For example, with list1 [a,b], list2 [a] gives true
	 * and list2 [c] gives false.
	 */
	public static boolean comapareList(List<String> list1, List<String> list2) {
		for (String str : list2) {
			if (!list1.contains(str)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes the text after the first match of tableName in the unquoted trigger name and returns
	 * its second underscore-separated piece. For example, "T_ORDERS_U_1" with table ORDERS splits
	 * into "T_" and "_U_1", and "_U_1" splits into "", "U" and "1", so the flag is U. A name
	 * without the table name, or with nothing after it, throws ArrayIndexOutOfBoundsException.
	 * tableName is treated as a regular expression.
	 */
	public static String getTriggerFlag(String triggerName, String tableName) {
		String flag = "";
		triggerName = triggerName.replace("\"", "");
		String flag_Num = triggerName.split(tableName)[1];
		flag = flag_Num.split("_")[1];
		return flag;

	}

	/**
	 * For each remaining entry, it packs the business pool's connection details (db type, driver,
	 * password, user, URL, schema) into a ControlRequest. It adds the table name, key column names
	 * and types, and trigger mode, then NodeManager.addTrigger creates the trigger. The table name
	 * is also used as the service name. The first failure is logged and rethrown, so later entries
	 * get no trigger.
	 */
	private static void createTrigger(List<Map<String, Object>> nameList,
			BusinessDbPool pool) throws Exception {
		if (nameList == null || nameList.size() == 0) {
			return;
		}

		try {

			final Iterator<Map<String, Object>> it = nameList.iterator();
			while (it.hasNext()) {
				final Map<String, Object> nameMap = it.next();
				final String tableName = (String) nameMap
						.get("resName");
				String pkColumnNames = (String) nameMap
						.get("PK_COL_NAMES");

				final String triggerMode = (String) nameMap
						.get("triggerMode");
				final String pkColumnTypes = (String) nameMap
						.get("PK_COL_TYPES");

				final ControlRequest req = new ControlRequest();
				final Map<String, Object> map = req.getProperties();
				map.put(ControlParameters.QueryDBSchemaParameters.DB_TYPE.toString(),
						pool.getDbType());
				
				map.put(ControlParameters.QueryDBSchemaParameters.JDBC_DRIVER_NAME.toString(),
						pool.getDriver());
				map.put(ControlParameters.QueryDBSchemaParameters.JDBC_PWD.toString(),
						pool.getPassWord());
				map.put(ControlParameters.QueryDBSchemaParameters.JDBC_USER.toString(),
						pool.getUserName());
				map.put(ControlParameters.QueryDBSchemaParameters.JDBC_URL.toString(),
						pool.getUrl());
				
				map.put(ControlParameters.QueryDBSchemaParameters.TABLENAME.toString(), tableName);
				// TABLENAMELIST carries the key column names and TABLETYPELIST their types, each
				// comma-joined as read from the query or built in checkedPubTrigger.
				map.put(ControlParameters.QueryDBSchemaParameters.TABLENAMELIST.toString(),
						pkColumnNames);
				map.put(ControlParameters.QueryDBSchemaParameters.TABLETYPELIST.toString(),
						pkColumnTypes);

				map.put(ControlParameters.QueryDBSchemaParameters.SCHEMANAME.toString(),
						pool.getSchemaName());
				map.put(ControlParameters.QueryDBSchemaParameters.SERVICENAME.toString(),
						tableName);
				map.put(ControlParameters.QueryDBSchemaParameters.TRIGGERMODE.toString(),
						triggerMode);

				NodeManager.addTrigger(req);

				logger.info("finished create trigger for tableName : [" + tableName + "]");

			}

		} catch (final Exception e) {
			logger.error("create trigger error : ", e);
			throw e;
		}
	}

	/**
	 * Throwing counterpart of queryUniqueRowFromDB. It returns the first row as a column-name map,
	 * or null when there is none, and any exception propagates after the resources are released.
	 */
	public static Map<String, Object> findOnly(final String sql,
			final Object[] parma) throws Exception {
		Connection conn = null;
		PreparedStatement pst = null;

		ResultSet rs = null;
		try {
			// STEP 2: Open a connection
			conn = getConnfromPool();

			pst = conn.prepareStatement(sql);
			if (parma != null && parma.length != 0) {
				for (int i = 0; i < parma.length; i++) {
					pst.setObject(i + 1, parma[i]);
				}
			}
			rs = pst.executeQuery();

			// 只返回一行
			Map<String, Object> keyValue = null;
			if (rs.next()) {
				final ResultSetMetaData meta = rs.getMetaData();
				final int count = meta.getColumnCount();
				keyValue = new HashMap<String, Object>(count);
				for (int i = 0; i < count; i++) {
					final String name = meta.getColumnName(i + 1);
					final Object v = rs.getObject(name);
					keyValue.put(name, v);
				}
				return keyValue;
			}
			return keyValue;

		} catch (final Exception e) {
			throw e;
		} finally {
			// STEP 6: Clean-up environment
			releaseConnection(pst, rs, conn);
		}
	}

	/**
	 * Throwing list query keyed by column label, like executeQuery4List but without error logging.
	 * getMsgCacheMaxSeq and getLocalNodeConf rely on it, so their aliases become map keys.
	 */
	public static List<Map<String, Object>> findList(final String sql,
			final Object[] parma) throws Exception {
		Connection conn = null;
		PreparedStatement pst = null;

		ResultSet rs = null;

		try {
			// STEP 2: Open a connection

			conn = getConnfromPool();

			if (logger.isDebugEnabled()) {
				logger.debug("findList sql [" + sql + "]");
			}

			pst = conn.prepareStatement(sql);

			if (parma != null && parma.length != 0) {
				for (int i = 0; i < parma.length; i++) {
					pst.setObject(i + 1, parma[i]);
				}
			}
			rs = pst.executeQuery();

			final List<Map<String, Object>> ret = new LinkedList<Map<String, Object>>();
			while (rs.next()) {
				final ResultSetMetaData meta = rs.getMetaData();
				final int count = meta.getColumnCount();
				final Map<String, Object> keyValue = new HashMap<String, Object>(
						count);
				for (int i = 0; i < count; i++) {
					final String name = meta.getColumnLabel(i + 1);
					final Object v = rs.getObject(name);
					keyValue.put(name, v);
				}
				ret.add(keyValue);
			}
			return ret;

		} catch (final Exception e) {
			throw e;

		} finally {

			// STEP 6: Clean-up environment
			releaseConnection(pst, rs, conn);

		}

	}

	/**
	 * Upsert of a run_moni_log record carrying the batch's source and destination details.
	 * updateRunMoniSelectbefor rewrites the row with the same propid and queryBatchTime, plus
	 * subId when set. If that matched nothing, a row with a fresh dbid is inserted. If the update
	 * throws, the exception skips the insert and is logged.
	 */
	@Deprecated
	public static void insertRunMonibefor(DBExchangeFlowMoniInfo rm) {
		Connection conn = null;
		PreparedStatement pst = null;
		int r = 0;
		String sql = "insert into run_moni_log (dbid,nodeid,propid,datasourceId,tableName,queryBatchTime,destNodeId,destDatasourceId,destTableName,subId,areaId,mng_node_id) values(?,?,?,?,?,?,?,?,?,?,?,?)";
		try {
			r = updateRunMoniSelectbefor(rm);
			if (r <= 0) {
				conn = getConnfromPool();
				final String dbId = FtpStringUtils.getUUIDFileName();
				rm.setDbId(dbId);
				if (logger.isDebugEnabled()) {
					logger.debug("insert sql:" + sql);
				}
				pst = conn.prepareStatement(sql);
				pst.setObject(1, rm.getDbId());
				pst.setObject(2, rm.getNodeId());
				pst.setObject(3, rm.getPropId());
				pst.setObject(4, rm.getDatasourceId());
				pst.setObject(5, rm.getTableName());
				pst.setObject(6, rm.getQueryBatchTime());
				pst.setObject(7, rm.getDestNodeId());
				pst.setObject(8, rm.getDestDatasourceId());
				pst.setObject(9, rm.getDestTableName());
				pst.setObject(10, rm.getSubId());
				pst.setObject(11, rm.getAreaId());
				pst.setObject(12, rm.getMngNodeId());
				r = pst.executeUpdate();
			}
		} catch (Throwable e) {
			logger.error("error :", e);
		} finally {

			// for gc
			rm = null;
			releaseConnection(pst, null, conn);

		}
	}

	/**
	 * 根据任务id 和 处理批次号删除对应的run_moni_log信息
	 * 
	 * @param propId
	 * @param queryBatchTime
	 */
	@Deprecated
	public static void deleteRunMoniLog(final String propId,
			final long queryBatchTime) {
		// Deletes every run_moni_log row of the batch, whatever its subId; errors are only logged.
		try {
			executeSqlupdate(
					"delete from run_moni_log where propid=? and queryBatchTime=?",
					propId, queryBatchTime);
		} catch (final Exception e) {
			logger.error("delete run_moni_log error, propId :" + propId
					+ " error :", e);
		}
	}

	@Deprecated
	private static int updateRunMoniSelectbefor(final DBExchangeFlowMoniInfo rm)
			throws Exception {
		// The subId condition is appended only for a non-empty subId, and the bind array is
		// rebuilt so that its last element fills the extra placeholder. Without a subId, the rows
		// of every subscription in that batch are updated.
		String sql = "update run_moni_log set nodeid=?,datasourceId=?,tableName=?,destNodeId=?,destDatasourceId=?,destTableName=?,mng_node_id=? where propid=? and queryBatchTime =?";
		Object[] obj = { rm.getNodeId(), rm.getDatasourceId(),
				rm.getTableName(), rm.getDestNodeId(),
				rm.getDestDatasourceId(), rm.getDestTableName(),
				rm.getMngNodeId(), rm.getPropId(), rm.getQueryBatchTime() };
		if (rm.getSubId() != null && rm.getSubId().length() > 0) {
			sql += " and subId=?";
			obj = new Object[] { rm.getNodeId(), rm.getDatasourceId(),
					rm.getTableName(), rm.getDestNodeId(),
					rm.getDestDatasourceId(), rm.getDestTableName(),
					rm.getMngNodeId(), rm.getPropId(), rm.getQueryBatchTime(),
					rm.getSubId() };
		}
		if (logger.isDebugEnabled()) {
			logger.debug("updateRunMoniSelectbefor sql [" + sql + "]");
		}
		return executeSqlupdate(sql, obj);
	}

	@Deprecated
	public static void insertRunMoni(DBExchangeFlowMoniInfo rm) {
		Connection conn = null;
		PreparedStatement pst = null;
		int r = 0;
		String sql = "insert into run_moni_log (dbid,nodeid,propid,queryBatchTime,selectNum,selectEndTime,subId,mng_node_id) values(?,?,?,?,?,?,?,?)";
		try {
			r = updateRunMoniSelect(rm);
			if (r <= 0) {
				conn = getConnfromPool();
				final String dbId = FtpStringUtils.getUUIDFileName();
				rm.setDbId(dbId);

				if (logger.isDebugEnabled()) {
					logger.debug("insertRunMoni sql [" + sql + "]");
				}

				pst = conn.prepareStatement(sql);
				pst.setObject(1, rm.getDbId());
				pst.setObject(2, rm.getNodeId());
				pst.setObject(3, rm.getPropId());
				pst.setObject(4, rm.getQueryBatchTime());
				pst.setObject(5, rm.getSelectNum());
				pst.setObject(6, rm.getSelectEndTime());
				pst.setObject(7, rm.getSubId());
				pst.setObject(8, rm.getMngNodeId());
				r = pst.executeUpdate();
			}
		} catch (Throwable e) {
			logger.error("error :", e);
		} finally {

			// for gc
			rm = null;
			releaseConnection(pst, null, conn);

		}
	}

	@Deprecated
	private static int updateRunMoniSelect(final DBExchangeFlowMoniInfo rm)
			throws Exception {
		// selectNum=selectNum+? makes the counter accumulate across calls instead of being
		// overwritten.
		String sql = "update run_moni_log set nodeid=?,selectNum=selectNum+?,selectEndTime=?,mng_node_id=? where propid=? and queryBatchTime =? ";
		Object[] obj = { rm.getNodeId(), rm.getSelectNum(),
				rm.getSelectEndTime(), rm.getMngNodeId(), rm.getPropId(),
				rm.getQueryBatchTime() };
		if (rm.getSubId() != null && rm.getSubId().length() > 0) {
			sql += " and subId=?";
			obj = new Object[] { rm.getNodeId(), rm.getSelectNum(),
					rm.getSelectEndTime(), rm.getMngNodeId(), rm.getPropId(),
					rm.getQueryBatchTime(), rm.getSubId() };
		}
		return executeSqlupdate(sql, obj);
	}

	@Deprecated
	public static void updateRunMoniSend(DBExchangeFlowMoniInfo rm) {
		Connection conn = null;
		PreparedStatement pst = null;
		int r = 0;
		String sql = "insert into run_moni_log (dbid,propid,queryBatchTime,sendNum,sendEndTime,subId,mng_node_id) values(?,?,?,?,?,?,?)";
		try {
			r = updateRunMoniSend_u(rm);
			if (r <= 0) {
				conn = getConnfromPool();
				final String dbId = FtpStringUtils.getUUIDFileName();
				rm.setDbId(dbId);
				pst = conn.prepareStatement(sql);
				pst.setObject(1, rm.getDbId());
				pst.setObject(2, rm.getPropId());
				pst.setObject(3, rm.getQueryBatchTime());
				pst.setObject(4, rm.getSendNum());
				pst.setObject(5, rm.getSendEndTime());
				pst.setObject(6, rm.getSubId());
				pst.setObject(7, rm.getMngNodeId());
				r = pst.executeUpdate();
			}
		} catch (Throwable e) {
			logger.error("error :", e);
		} finally {

			// for gc
			rm = null;
			releaseConnection(pst, null, conn);

		}
	}

	/**
	 * Returns the affected count, or -1 when the update throws. The caller treats both 0 and -1 as
	 * a reason to insert instead.
	 */
	@Deprecated
	public static int updateRunMoniSend_u(final DBExchangeFlowMoniInfo rm) {
		String sql = "update run_moni_log set sendNum=sendNum+?,sendEndTime=?,mng_node_id=? where propid=? and queryBatchTime =? ";
		Object[] obj = { rm.getSendNum(), rm.getSendEndTime(),
				rm.getMngNodeId(), rm.getPropId(), rm.getQueryBatchTime() };
		if (rm.getSubId() != null && rm.getSubId().length() > 0) {
			sql += " and subId=?";
			obj = new Object[] { rm.getSendNum(), rm.getSendEndTime(),
					rm.getMngNodeId(), rm.getPropId(), rm.getQueryBatchTime(),
					rm.getSubId() };
		}
		int r = -1;
		try {
			r = executeSqlupdate(sql, obj);
		} catch (final Exception e) {
			logger.error("error :", e);
		}
		return r;
	}

	@Deprecated
	public static void updateRunMoniRcv(DBExchangeFlowMoniInfo rm) {
		Connection conn = null;
		PreparedStatement pst = null;
		String sql = "insert into run_moni_log (dbid,propid,queryBatchTime,rcvNum,rcvEndTime,subId,mng_node_id) values(?,?,?,?,?,?,?)";
		int r = -1;
		try {
			r = updateRunMoniRcv_u(rm);
			if (r <= 0) {
				conn = getConnfromPool();
				final String dbId = FtpStringUtils.getUUIDFileName();
				rm.setDbId(dbId);
				pst = conn.prepareStatement(sql);
				pst.setObject(1, rm.getDbId());
				pst.setObject(2, rm.getPropId());
				pst.setObject(3, rm.getQueryBatchTime());
				pst.setObject(4, rm.getRcvNum());
				pst.setObject(5, rm.getRcvEndTime());
				pst.setObject(6, rm.getSubId());
				pst.setObject(7, rm.getMngNodeId());
				r = pst.executeUpdate();
			}
		} catch (Throwable e) {
			logger.error("error :", e);
		} finally {

			// for gc
			rm = null;
			releaseConnection(pst, null, conn);

		}
	}

	/**
	 * Returns the affected count, or -1 on error, so updateRunMoniRcv falls back to its insert in
	 * both cases.
	 */
	@Deprecated
	public static int updateRunMoniRcv_u(final DBExchangeFlowMoniInfo rm) {
		String sql = "update run_moni_log set rcvNum=rcvNum+?,rcvEndTime=?,mng_node_id=? where propid=? and queryBatchTime =? ";
		Object[] obj = { rm.getRcvNum(), rm.getRcvEndTime(),
				rm.getMngNodeId(), rm.getPropId(), rm.getQueryBatchTime() };
		if (rm.getSubId() != null && rm.getSubId().length() > 0) {
			sql += " and subId=?";
			obj = new Object[] { rm.getRcvNum(), rm.getRcvEndTime(),
					rm.getMngNodeId(), rm.getPropId(), rm.getQueryBatchTime(),
					rm.getSubId() };
		}
		int r = -1;
		try {
			r = executeSqlupdate(sql, obj);
		} catch (final Exception e) {
			logger.error("error :", e);
		}
		return r;
	}

	@Deprecated
	public static void updateRunMoniSplit(DBExchangeFlowMoniInfo rm) {

		Connection conn = null;
		PreparedStatement pst = null;
		String sql = "insert into run_moni_log (dbid,propid,queryBatchTime,insertNum,updateNum,deleteNum,splitEndTime,subId,mng_node_id) values(?,?,?,?,?,?,?,?,?)";
		try {
			int r = updateRunMoniSplit_u(rm);
			if (r <= 0) {
				conn = getConnfromPool();
				final String dbId = FtpStringUtils.getUUIDFileName();
				rm.setDbId(dbId);
				pst = conn.prepareStatement(sql);
				pst.setObject(1, rm.getDbId());
				pst.setObject(2, rm.getPropId());
				pst.setObject(3, rm.getQueryBatchTime());
				pst.setObject(4, rm.getInsertNum());
				pst.setObject(5, rm.getUpdateNum());
				pst.setObject(6, rm.getDeleteNum());
				pst.setObject(7, rm.getSplitEndTime());
				pst.setObject(8, rm.getSubId());
				pst.setObject(9, rm.getMngNodeId());
				r = pst.executeUpdate();
			}
		} catch (Throwable e) {
			logger.error("error :", e);
		} finally {

			// for gc
			rm = null;
			releaseConnection(pst, null, conn);

		}
	}

	/**
	 * All three split counters are added within the same UPDATE, so they change together for the
	 * matched row. Returns -1 on error.
	 */
	@Deprecated
	public static int updateRunMoniSplit_u(final DBExchangeFlowMoniInfo rm) {
		String sql = "update run_moni_log set insertNum=insertNum+?,updateNum=updateNum+?,deleteNum=deleteNum+?,splitEndTime=?,mng_node_id=? where propid=? and queryBatchTime =? ";
		Object[] obj = { rm.getInsertNum(), rm.getUpdateNum(),
				rm.getDeleteNum(), rm.getSplitEndTime(), rm.getMngNodeId(),
				rm.getPropId(), rm.getQueryBatchTime() };
		if (rm.getSubId() != null && rm.getSubId().length() > 0) {
			sql += " and subId=?";
			obj = new Object[] { rm.getInsertNum(), rm.getUpdateNum(),
					rm.getDeleteNum(), rm.getSplitEndTime(), rm.getMngNodeId(),
					rm.getPropId(), rm.getQueryBatchTime(), rm.getSubId() };
		}
		int r = -1;
		try {
			r = executeSqlupdate(sql, obj);
		} catch (final Exception e) {
			logger.error("error :", e);
		}
		return r;
	}

	@Deprecated
	public static List<DBExchangeFlowMoniInfo> findRunMoniLogs(
			final String propId, final long queryBatchTime, final String subid) {
		// queryBatchTime is a long and is concatenated into the SQL text, while propId and the
		// optional subId are bound. The subId placeholder exists, at index 2, only when subid is
		// non-empty.
		String sql = "select dbid,nodeid,propid,datasourceId,tableName,queryBatchTime,destNodeId,destDatasourceId,destTableName,subId,"
				+ "selectNum,selectEndTime,sendNum,sendEndTime,rcvNum,rcvEndTime,insertNum,updateNum,deleteNum,splitEndTime"
				+ " from run_moni_log where 1=1 " + "and propid =?"
				+ " and queryBatchTime=" + queryBatchTime;
		if (subid != null && subid.length() > 0) {
			sql += " and subId=?";
		}
		Connection conn = null;
		PreparedStatement pst = null;

		ResultSet rs = null;
		List<DBExchangeFlowMoniInfo> runMonilogs = new LinkedList<DBExchangeFlowMoniInfo>();
		try {
			conn = getConnfromPool();
			validyConn(conn);
			pst = conn.prepareStatement(sql);
			pst.setString(1, propId);
			if (subid != null && subid.length() > 0) {
				pst.setString(2, subid);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("findRunMoniLogs sql:" + sql);
			}
			rs = pst.executeQuery();
			DBExchangeFlowMoniInfo rm = null;
			while (rs.next()) {
				rm = new DBExchangeFlowMoniInfo();
				final String dbid = rs.getString("dbid");
				final String nodeid = rs.getString("nodeid");
				final String propid = rs.getString("propid");
				final String datasourceId = rs.getString("datasourceId");
				final String tableName = rs.getString("tableName");
				final long qbt = rs.getLong("queryBatchTime");
				final String destNodeId = rs.getString("destNodeId");
				final String destDatasourceId = rs.getString("destDatasourceId");
				final String destTableName = rs.getString("destTableName");
				final String subId = rs.getString("subId");
				// getInt and getLong turn NULL counters and times into 0, so a stage that has not
				// run yet reads as 0.
				final int selectNum = rs.getInt("selectNum");
				final long selectEndTime = rs.getLong("selectEndTime");
				final int sendNum = rs.getInt("sendNum");
				final long sendEndTime = rs.getLong("sendEndTime");
				final int rcvNum = rs.getInt("rcvNum");
				final long rcvEndTime = rs.getLong("rcvEndTime");
				final int insertNum = rs.getInt("insertNum");
				final int updateNum = rs.getInt("updateNum");
				final int deleteNum = rs.getInt("deleteNum");
				final long splitEndTime = rs.getLong("splitEndTime");
				rm.setDbId(dbid);
				rm.setNodeId(nodeid);
				rm.setPropId(propid);
				rm.setDatasourceId(datasourceId);
				rm.setTableName(tableName);
				rm.setQueryBatchTime(qbt);
				rm.setDestNodeId(destNodeId);
				rm.setDestDatasourceId(destDatasourceId);
				rm.setDestTableName(destTableName);
				rm.setSubId(subId);
				rm.setSelectNum(selectNum);
				rm.setSelectEndTime(selectEndTime);
				rm.setSendNum(sendNum);
				rm.setSendEndTime(sendEndTime);
				rm.setRcvNum(rcvNum);
				rm.setRcvEndTime(rcvEndTime);
				rm.setInsertNum(insertNum);
				rm.setUpdateNum(updateNum);
				rm.setDeleteNum(deleteNum);
				rm.setSplitEndTime(splitEndTime);
				runMonilogs.add(rm);
			}
		} catch (Exception e) {
			logger.error("error : ", e);
		} finally {
			releaseConnection(pst, rs, conn);
		}
		return runMonilogs;
	}

	@Deprecated
	public static List<DBExchangeFlowMoniInfo> findRunMoniLogList(
			final String sql, final Object... values) {
		// Null or empty SQL returns null rather than an empty list.
		if (sql == null || sql.length() <= 0) {
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("sql:" + sql);
		}
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		List<DBExchangeFlowMoniInfo> runMonilogs = new LinkedList<>();
		try {
			conn = getConnfromPool();
			validyConn(conn);
			// The caller's SQL must select every column read below, including areaId, mng_node_id
			// and the counters suffixed with 1. A missing column throws; the error is logged and
			// the rows mapped so far are returned.
			pst = conn.prepareStatement(sql);
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					pst.setObject(i + 1, values[i]);
				}
			}
			rs = pst.executeQuery();
			DBExchangeFlowMoniInfo rm = null;
			while (rs.next()) {
				rm = new DBExchangeFlowMoniInfo();
				final String dbid = rs.getString("dbid");
				final String nodeid = rs.getString("nodeid");
				final String propid = rs.getString("propid");
				final String datasourceId = rs.getString("datasourceId");
				final String tableName = rs.getString("tableName");
				final long qbt = rs.getLong("queryBatchTime");
				final String destNodeId = rs.getString("destNodeId");
				final String destDatasourceId = rs.getString("destDatasourceId");
				final String destTableName = rs.getString("destTableName");
				final String subId = rs.getString("subId");
				final int selectNum = rs.getInt("selectNum");
				final long selectEndTime = rs.getLong("selectEndTime");
				final int sendNum = rs.getInt("sendNum");
				final long sendEndTime = rs.getLong("sendEndTime");
				final int rcvNum = rs.getInt("rcvNum");
				final long rcvEndTime = rs.getLong("rcvEndTime");
				final int insertNum = rs.getInt("insertNum");
				final int updateNum = rs.getInt("updateNum");
				final int deleteNum = rs.getInt("deleteNum");
				final long splitEndTime = rs.getLong("splitEndTime");

				final String areaId = rs.getString("areaId");
				final String mngNodeId = rs.getString("mng_node_id");

				final int selectNum1 = rs.getInt("selectNum1");
				final int sendNum1 = rs.getInt("sendNum1");
				final int rcvNum1 = rs.getInt("rcvNum1");
				final int insertNum1 = rs.getInt("insertNum1");
				final int updateNum1 = rs.getInt("updateNum1");
				final int deleteNum1 = rs.getInt("deleteNum1");

				rm.setDbId(dbid);
				rm.setNodeId(nodeid);
				rm.setPropId(propid);
				rm.setDatasourceId(datasourceId);
				rm.setTableName(tableName);
				rm.setQueryBatchTime(qbt);
				rm.setDestNodeId(destNodeId);
				rm.setDestDatasourceId(destDatasourceId);
				rm.setDestTableName(destTableName);
				rm.setSubId(subId);
				rm.setSelectNum(selectNum);
				rm.setSelectEndTime(selectEndTime);
				rm.setSendNum(sendNum);
				rm.setSendEndTime(sendEndTime);
				rm.setRcvNum(rcvNum);
				rm.setRcvEndTime(rcvEndTime);
				rm.setInsertNum(insertNum);
				rm.setUpdateNum(updateNum);
				rm.setDeleteNum(deleteNum);
				rm.setSplitEndTime(splitEndTime);

				rm.setAreaId(areaId);
				rm.setMngNodeId(mngNodeId);

				rm.setSelectNum1(selectNum1);
				rm.setSendNum1(sendNum1);
				rm.setRcvNum1(rcvNum1);
				rm.setInsertNum1(insertNum1);
				rm.setUpdateNum1(updateNum1);
				rm.setDeleteNum1(deleteNum1);

				runMonilogs.add(rm);
			}
		} catch (Exception e) {
			logger.error("error : ", e);
		} finally {
			releaseConnection(pst, rs, conn);
		}
		return runMonilogs;
	}

	public static List<RunMoniFileLog> findRunMoniFileLogList(
			final String sql, final Object... values) {
		// Null or empty SQL returns null. Otherwise, the caller's SQL must select every column
		// read below, or the error is logged and the partial list returned.
		if (sql == null || sql.length() <= 0) {
			return null;
		}
		logger.debug("sql:" + sql);
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		List<RunMoniFileLog> runMonilogs = new LinkedList<RunMoniFileLog>();
		try {
			conn = getConnfromPool();
			validyConn(conn);
			pst = conn.prepareStatement(sql);
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					pst.setObject(i + 1, values[i]);
				}
			}
			rs = pst.executeQuery();
			RunMoniFileLog rm = null;
			while (rs.next()) {
				rm = new RunMoniFileLog();
				final String dbid = rs.getString("dbid");
				final long msgid = rs.getLong("msgid");
				final String propid = rs.getString("propid");
				final long queryBatchTime = rs.getLong("queryBatchTime");

				final String msg_type = rs.getString("msg_type");
				final String file_name = rs.getString("file_name");
				final String file_uuid = rs.getString("file_uuid");
				final long file_size = rs.getLong("file_size");

				// inTime and outTime are kept as Timestamps and may be null, unlike the numeric
				// columns, which read as 0 when NULL.
				final Timestamp inTime = rs.getTimestamp("inTime");
				final Timestamp outTime = rs.getTimestamp("outTime");
				final String nodeId = rs.getString("nodeId");
				final String srcNodeId = rs.getString("srcNodeId");
				final String destNodeId = rs.getString("destNodeId");
				final String nextnodeIp = rs.getString("nextnodeIp");
				final String send_flag = rs.getString("send_flag");
				final String mngNodeId = rs.getString("mng_node_id");

				rm.setDbid(dbid);
				rm.setMsgId(msgid);
				rm.setPropid(propid);
				rm.setQueryBatchTime(queryBatchTime);

				rm.setMsgType(msg_type);
				rm.setFile_name(file_name);
				rm.setFile_uuid(file_uuid);
				rm.setFile_size(file_size);

				rm.setInTime(inTime);
				rm.setOutTime(outTime);
				rm.setNodeId(nodeId);
				rm.setSrcNodeId(srcNodeId);
				rm.setDestNodeId(destNodeId);
				rm.setNextnodeIp(nextnodeIp);
				rm.setSendFlag(send_flag);
				rm.setMngNodeId(mngNodeId);

				runMonilogs.add(rm);
			}
		} catch (Exception e) {
			logger.error("error : ", e);
		} finally {
			releaseConnection(pst, rs, conn);
		}
		return runMonilogs;
	}

	/**
	 * Returns a one-row list whose map holds the highest seq of the batch under the alias key seq.
	 * That value is null when no cache row matches, because an aggregate over no rows still yields
	 * one row. The list itself is null on error.
	 */
	public static List<Map<String, Object>> getMsgCacheMaxSeq(
			final DBExchangeFlowMoniInfo rm) {
		List<Map<String, Object>> list = null;
		try {
			String sql = "select max(seq) as seq from msg_cache where propid=? and queryBatchTime=? ";
			if (logger.isDebugEnabled()) {
				logger.debug("getMsgCacheMaxSeq sql:" + sql);
			}
			final Object[] object = { rm.getPropId(), rm.getQueryBatchTime() };
			list = findList(sql, object);
		} catch (Exception e) {
			logger.error("error : ", e);
		}
		return list;
	}

	/**
	 * Sets tpm to -1 on the msg_cache entry with this propid, queryBatchTime and seq. Returns the
	 * updated count, or -1 on error.
	 */
	public static int updateSeq(final String propid,
			final long queryBatchTime, int seq) {
		int r;
		try {
			String updateSql = "update msg_cache set tpm=-1 where propid=? and queryBatchTime=? and seq=? ";
			if (logger.isDebugEnabled()) {
				logger.debug("updateSeq sql:" + updateSql);
			}

			final Object[] object = { propid, queryBatchTime, seq };
			r = executeSqlupdate(updateSql, object);
		} catch (Exception e) {
			logger.error("error : ", e);
			r = -1;
		}
		return r;
	}

	/**
	 * Daily exchange-record upsert. DateUtil turns the batch time into a date string, and the
	 * descriptive columns of the row keyed by processId (the prop id) and that date are rewritten.
	 * subId joins the key when it is set and is not the literal text "null". If no row matched, a
	 * new row with a random UUID id is inserted. Errors propagate to the caller.
	 */
	public static void updateDataLogSelectBerfor(
			final DBExchangeFlowMoniInfo rm) throws Exception {
		String insertSql = "insert into exchange_date_log ( "
				+ "id,processId,destTable,sourceTable,nodeId,exchangeDate,subId,datasourceId,destDatasourceId,srcTable,destNodeId,areaId "
				+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
		final String exchangeDate = DateUtil.getDateByTime(rm
				.getQueryBatchTime());
		final Object[] objectIn = { UUID.randomUUID().toString(),
				rm.getPropId(), rm.getDestTableName(), rm.getTableName(),
				rm.getNodeId(), exchangeDate, rm.getSubId(),
				rm.getDatasourceId(), rm.getDestDatasourceId(),
				rm.getTableName(), rm.getDestNodeId(), rm.getAreaId() };
		String updateSql = "update exchange_date_log set destTable=?,sourceTable=?, nodeId=?,datasourceId=?,destDatasourceId=?,srcTable=?,destNodeId=?,areaId=? where processId=? and exchangeDate=?";

		Object[] objectUp = { rm.getDestTableName(), rm.getTableName(),
				rm.getNodeId(), rm.getDatasourceId(),
				rm.getDestDatasourceId(), rm.getTableName(),
				rm.getDestNodeId(), rm.getAreaId(), rm.getPropId(),
				exchangeDate };

		// The literal text "null" counts as no subId, so such calls update the rows of every
		// subscription for that date.
		if (rm.getSubId() != null && !rm.getSubId().equals("null")
				&& rm.getSubId().length() > 0) {
			updateSql += " and subId=? ";
			objectUp = new Object[] { rm.getDestTableName(), rm.getTableName(),
					rm.getNodeId(), rm.getDatasourceId(),
					rm.getDestDatasourceId(), rm.getTableName(),
					rm.getDestNodeId(), rm.getAreaId(), rm.getPropId(),
					exchangeDate, rm.getSubId() };
		}
		int r = executeSqlupdate(updateSql, objectUp);
		if (r <= 0) {
			r = executeSqlupdate(insertSql, objectIn);
		}

	}

	/**
	 * Adds selectNum to the day's selectSum, inserting the first row of a new date. For example,
	 * two batches on the same date with 100 and 40 leave selectSum at 140, while a batch on the
	 * next date starts a new row at its own count.
	 */
	public static void updateDataLogSelect(final DBExchangeFlowMoniInfo rm)
			throws Exception {
		String insertSql = "insert into exchange_date_log ( "
				+ "id,processId,destTable,sourceTable,nodeId,exchangeDate,selectSum,subId,datasourceId,destDatasourceId,srcTable,destNodeId,areaId "
				+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
		final String exchangeDate = DateUtil.getDateByTime(rm
				.getQueryBatchTime());
		final Object[] objectIn = { UUID.randomUUID().toString(),
				rm.getPropId(), rm.getDestTableName(), rm.getTableName(),
				rm.getNodeId(), exchangeDate, rm.getSelectNum(),
				rm.getSubId(), rm.getDatasourceId(), rm.getDestDatasourceId(),
				rm.getTableName(), rm.getDestNodeId(),rm.getAreaId()};
		String updateSql = "update exchange_date_log set selectSum=selectSum+? where processId=? and exchangeDate=?";
		Object[] objectUp = { rm.getSelectNum(), rm.getPropId(), exchangeDate };
		if (rm.getSubId() != null && !rm.getSubId().equals("null")
				&& rm.getSubId().length() > 0) {
			updateSql += " and subId=? ";
			objectUp = new Object[] { rm.getSelectNum(), rm.getPropId(),
					exchangeDate, rm.getSubId() };
		}
		int r = executeSqlupdate(updateSql, objectUp);
		if (r <= 0) {
			r = executeSqlupdate(insertSql, objectIn);
		}
	}

	/**
	 * Unlike the select variants, the send stage only updates. With no row for that date and
	 * subscription, the count is not recorded, and the affected count is discarded.
	 */
	public static void updateDataLogSend(final DBExchangeFlowMoniInfo rm)
			throws Exception {
		final String exchangeDate = DateUtil.getDateByTime(rm
				.getQueryBatchTime());
		String updateSql = "update exchange_date_log set sendSum=sendSum+? where processId=? and exchangeDate=?";
		Object[] objectUp = { rm.getSendNum(), rm.getPropId(), exchangeDate };
		if (rm.getSubId() != null && !rm.getSubId().equals("null")
				&& rm.getSubId().length() > 0) {
			updateSql += " and subId=? ";
			objectUp = new Object[] { rm.getSendNum(), rm.getPropId(),
					exchangeDate, rm.getSubId() };
		}
		executeSqlupdate(updateSql, objectUp);
	}

	/**
	 * Receive-stage counterpart of updateDataLogSend: rcvSum accumulates only on an existing row
	 * for the date.
	 */
	public static void updateDataLogRcv(final DBExchangeFlowMoniInfo rm)
			throws Exception {
		final String exchangeDate = DateUtil.getDateByTime(rm
				.getQueryBatchTime());
		String updateSql = "update exchange_date_log set rcvSum=rcvSum+? where processId=? and exchangeDate=?";
		Object[] objectUp = { rm.getRcvNum(), rm.getPropId(), exchangeDate };
		if (rm.getSubId() != null && !rm.getSubId().equals("null")
				&& rm.getSubId().length() > 0) {
			updateSql += " and subId=? ";
			objectUp = new Object[] { rm.getRcvNum(), rm.getPropId(),
					exchangeDate, rm.getSubId() };
		}
		executeSqlupdate(updateSql, objectUp);
	}

	/**
	 * Split-stage counterpart: the insert, update and delete sums grow together in one UPDATE,
	 * only on an existing row.
	 */
	public static void updateDataLogSplit(final DBExchangeFlowMoniInfo rm)
			throws Exception {
		final String exchangeDate = DateUtil.getDateByTime(rm
				.getQueryBatchTime());
		String updateSql = "update exchange_date_log set splitInsertSum=splitInsertSum+?,splitUpdateSum=splitUpdateSum+?,splitDeleteSum=splitDeleteSum+? where processId=? and exchangeDate=?";
		Object[] objectUp = { rm.getInsertNum(), rm.getUpdateNum(),
				rm.getDeleteNum(), rm.getPropId(), exchangeDate };
		if (rm.getSubId() != null && !rm.getSubId().equals("null")
				&& rm.getSubId().length() > 0) {
			updateSql += " and subId=? ";
			objectUp = new Object[] { rm.getInsertNum(), rm.getUpdateNum(),
					rm.getDeleteNum(), rm.getPropId(), exchangeDate,
					rm.getSubId() };
		}
		executeSqlupdate(updateSql, objectUp);
	}

	/**
	 * Reads every local_node_conf row and keeps only three known conf_name keys with their values.
	 * Other rows are ignored, and an absent key is simply missing from the map. A row with a null
	 * conf_name raises NullPointerException; the catch below returns the keys gathered so far.
	 */
	public static Map<String, Object> getLocalNodeConf() {
		List<Map<String, Object>> list = null;
		Map<String, Object> tempMap = new HashMap<String, Object>();
		try {
			final String sql = "select * from local_node_conf";
			if (logger.isDebugEnabled()) {
				logger.debug("getMsgCacheMaxSeq sql:" + sql);
			}

			final Object[] object = {};
			// findList keys by column label, so the map keys are the table's column names
			// conf_name and conf_value.
			list = SystemJdbcTemplate.findList(sql, object);
			for (Map<String, Object> map : list) {
				if (map.get("conf_name").equals("highleve_statistics_visual")) {
					tempMap.put((String) map.get("conf_name"),
							map.get("conf_value"));
				} else if (map.get("conf_name").equals("moniByParent")) {
					tempMap.put((String) map.get("conf_name"),
							map.get("conf_value"));
				} else if (map.get("conf_name").equals(
						"sublevel_resource_visual")) {
					tempMap.put((String) map.get("conf_name"),
							map.get("conf_value"));
				}
			}
			return tempMap;
		} catch (Exception e) {
			logger.error("error : ", e);
			return tempMap;
		}
	}

	public static List<DataMonitorLog> findDataMonitorLogList(
			final String sql, final Object... values) {
		if (sql == null || sql.length() <= 0) {
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("sql:" + sql);
		}
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		List<DataMonitorLog> dataMonitorLogs = new LinkedList<DataMonitorLog>();
		try {
			conn = getConnfromPool();
			validyConn(conn);
			pst = conn.prepareStatement(sql);
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					pst.setObject(i + 1, values[i]);
				}
			}
			rs = pst.executeQuery();
			DataMonitorLog rm = null;
			while (rs.next()) {
				rm = new DataMonitorLog();
				rm.setDbid(rs.getString("dbid"));
				rm.setPropId(rs.getString("propid"));
				rm.setSubId(rs.getString("subid"));

				rm.setQueryBatchTime(rs.getLong("queryBatchTime"));
				rm.setSubBatchTime(rs.getLong("subBatchTime"));

				rm.setOperationType(rs.getString("operationType"));
				rm.setOperationTime(rs.getTimestamp("operationTime"));
				rm.setOpertionNodeId(rs.getString("operatioNodeId"));

				rm.setPacketName(rs.getString("packetName"));
				rm.setPacketSize(rs.getLong("packetSize"));
				rm.setPacketNum(rs.getLong("packetNum"));

				rm.setInsertNum(rs.getLong("insertNum"));
				rm.setUpdateNum(rs.getLong("updateNum"));
				rm.setDeleteNum(rs.getLong("deleteNum"));

				rm.setMngNodeId(rs.getString("mngNodeId"));
				rm.setSendFlag(rs.getInt("sendFlag"));
				rm.setSummerFlag(rs.getInt("summerFlag"));
				rm.setToNodeId(rs.getString("toNodeId"));
				rm.setCreateTime(rs.getTimestamp("createTime"));
				dataMonitorLogs.add(rm);
			}
		} catch (Exception e) {
			logger.error("error : ", e);
		} finally {
			releaseConnection(pst, rs, conn);
		}
		return dataMonitorLogs;
	}

	public static List<FileMonitorLog> findFileMonitorLogList(
			final String sql, final Object... values) {
		if (sql == null || sql.length() <= 0) {
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("sql:" + sql);
		}
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		List<FileMonitorLog> fileMonitorLogs = new LinkedList<FileMonitorLog>();
		try {
			conn = getConnfromPool();
			validyConn(conn);
			pst = conn.prepareStatement(sql);
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					pst.setObject(i + 1, values[i]);
				}
			}
			rs = pst.executeQuery();
			FileMonitorLog rm = null;
			while (rs.next()) {
				rm = new FileMonitorLog();
				rm.setDbid(rs.getString("dbid"));
				rm.setMsgId(rs.getLong("msgid"));
				rm.setPropId(rs.getString("propid"));
				rm.setQueryBatchTime(rs.getLong("queryBatchTime"));
				rm.setSubBatchTime(rs.getLong("subBatchTIme"));

				rm.setOperationTime(rs.getTimestamp("optime"));
				rm.setOperationType(rs.getString("msg_type"));
				rm.setFileRealName(rs.getString("file_name"));
				rm.setPacketName(rs.getString("file_uuid"));
				rm.setPacketSize(rs.getLong("file_size"));

				rm.setOpertionNodeId(rs.getString("nodeId"));
				rm.setSrcNodeId(rs.getString("srcNodeId"));
				rm.setDestNodeId(rs.getString("destNodeId"));

				rm.setSendFlag(rs.getInt("send_flag"));
				rm.setSummerFlag(rs.getInt("summer_flag"));
				rm.setMngNodeId(rs.getString("mng_node_id"));
				rm.setCreateTime(rs.getTimestamp("createTime"));
				rm.setToNodeId(rs.getString("toNodeId"));

				fileMonitorLogs.add(rm);
			}
		} catch (Exception e) {
			logger.error("error : ", e);
		} finally {
			releaseConnection(pst, rs, conn);
		}
		return fileMonitorLogs;
	}

	/**
	 * 获取所有的节点信息
	 * 
	 * @return
	 */
	public static List<NodeInfo> findAllNodeInfo() {
		// One NodeInfo per live logic_node row, carrying its id, parent id and type. On error, the
		// nodes read so far are returned.
		String sql = "select l.id,l.parent_node_id,l.type from logic_node l where l.record_state=1";
		List<NodeInfo> list = new ArrayList<NodeInfo>();
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			conn = SystemDbPool.getInstance().getConnection();
			NodeInfo nodeInfo = null;
			pst = conn.prepareStatement(sql);
			rs = pst.executeQuery();
			while (rs.next()) {
				String id = rs.getString("id");
				String parentId = rs.getString("parent_node_id");
				String type = rs.getString("type");
				nodeInfo = new NodeInfo();
				nodeInfo.setSelfId(id);
				nodeInfo.setParentId(parentId);
				nodeInfo.setType(type);
				list.add(nodeInfo);
			}
			return list;
		} catch (Exception e) {
			logger.error("error : ", e);
		} finally {
			releaseConnection(pst, rs, conn);
		}
		return list;
	}

	/**
	 * 获取 org id
	 * 
	 * @return
	 */
	public static String getOrgIdByNodeId(String nodeId) {
		// When several rows match, the loop keeps the last one. No match, or an error, leaves the
		// empty string.
		String sql = "select o.id from org o,logic_node  l  where o.id = l.org_id and l.id=?";
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		String orgId = "";
		try {
			conn = SystemDbPool.getInstance().getConnection();

			pst = conn.prepareStatement(sql);
			pst.setString(1, nodeId);
			rs = pst.executeQuery();
			while (rs.next()) {
				orgId = rs.getString("id");
			}
			return orgId;
		} catch (Exception e) {
			logger.error("error : ", e);
		} finally {
			releaseConnection(pst, rs, conn);
		}
		return orgId;
	}

	/**
	 * 获取 org code
	 * 
	 * @return
	 */
	public static String getOrgCodeByNodeId(String nodeId) {
		// Same lookup as getOrgIdByNodeId but returns the org code. The last matching row wins,
		// and the empty string means no match or an error.
		String sql = "select o.code from org o,logic_node  l  where o.id = l.org_id and l.id=?";
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		String code = "";
		try {
			conn = SystemDbPool.getInstance().getConnection();

			pst = conn.prepareStatement(sql);
			pst.setString(1, nodeId);
			rs = pst.executeQuery();
			while (rs.next()) {
				code = rs.getString("code");
			}
			return code;
		} catch (Exception e) {
			logger.error("error : ", e);
		} finally {
			releaseConnection(pst, rs, conn);
		}
		return code;
	}

	/**
	 * 获取orgcode
	 * 
	 * @param id
	 * @return
	 */
	public static String getOrgCodeById(String id) {
		// Reads code directly from org by id. The empty string is returned when nothing matches or
		// the query fails.
		String sql = "select code from org  where id=?";
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		String code = "";
		try {
			conn = SystemDbPool.getInstance().getConnection();

			pst = conn.prepareStatement(sql);
			pst.setString(1, id);
			rs = pst.executeQuery();
			while (rs.next()) {
				code = rs.getString("code");
			}
			return code;
		} catch (Exception e) {
			logger.error("error : ", e);
		} finally {
			releaseConnection(pst, rs, conn);
		}
		return code;
	}

	/**
	 * 获取orgid
	 * 
	 * @param code
	 * @return
	 */
	public static String getOrgIdByCode(String code) {
		// Reverse of getOrgCodeById. If codes repeat, the id of the last row returned wins; no
		// match or an error gives the empty string.
		String sql = "select id from org  where code=?";
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		String id = "";
		try {
			conn = SystemDbPool.getInstance().getConnection();

			pst = conn.prepareStatement(sql);
			pst.setString(1, code);
			rs = pst.executeQuery();
			while (rs.next()) {
				id = rs.getString("id");
			}
			return id;
		} catch (Exception e) {
			logger.error("error : ", e);
		} finally {
			releaseConnection(pst, rs, conn);
		}
		return id;
	}
}
