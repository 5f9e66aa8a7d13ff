/*
 * Runs SQL through SystemJdbcTemplate.executeSqlQuery, each time passing an anonymous
 * QueryCallback that prepares a statement on the supplied connection, binds parameters by position
 * with setParam, executes it, and closes the statement and connection itself in a finally block.
 * find fills a list shared with its callback through DBUtils.mapper, and findOne takes that list's
 * first element. The batch save turns each object into a column map with DBUtils.objToMap, builds
 * one insert from the first map and adds one batch entry per map. Failures are logged and reported
 * as null for queries or false for writes, never thrown.
 */
package com.pelbevia.config.dao.impl;

import com.pelbevia.config.dao.BaseDao;
import com.pelbevia.config.util.DBUtils;
import com.pelbevia.config.util.StringHelper;
import com.pelbevia.dip.database.QueryCallback;
import com.pelbevia.dip.database.SystemJdbcTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供了数据库数据保存，数据查询，数据删除等方法
 *
 */
public class BaseDaoImpl implements BaseDao {

	private static Logger logger = LoggerFactory.getLogger(BaseDaoImpl.class);

	@Override
	public List find(String sql, Object[] values, final Class clazz) {
		logger.debug("The select sql[{}] by params [{}] for [{}].", sql, StringUtils.join(values, ","), clazz.getName());
		// Final so that the anonymous callback can fill it. A null return from the callback marks a
		// failed query.
		final List<Object> result = new ArrayList<>();
		try {
			// The callback hands back the same list it filled, so rows is either result or null;
			// only its nullness is checked, and the mapped rows are read from result.
			List<Object> rows = SystemJdbcTemplate.executeSqlQuery(sql, values, new QueryCallback<List<Object>>(){
				public List<Object> callback(String sql, Object[] param, Connection conn) {
					PreparedStatement stmt = null;
					ResultSet rs = null;
					try {
						stmt = conn.prepareStatement(sql);
						setParam(param,stmt);
						rs = stmt.executeQuery();
						logger.debug("change resultSet to entity.");
						DBUtils.mapper(clazz,rs,result);
						return result;
					} catch (SQLException e) {
						logger.error("error:" + e);
						return null;
					} finally {
						close(conn, stmt, rs);
					}
				}
			});
			// Null here means the callback caught an SQLException, so a failed query returns null
			// while a query matching nothing returns an empty list.
			if (rows == null) {
				return null;
			}
		} catch (Exception e) {
			logger.error("error:" + e);
			return null;
		} 
		return result;
	}

	@Override
	public Object findOne(String sql, Object[] values, Class clazz) {
		// Null covers both a failed query and no matching row; with several rows, only the first
		// in result-set order is returned.
		List<Object> result = find(sql, values, clazz);
		if (result != null && result.size() > 0) {
			return result.get(0);
		}
		return null;
	}

	@Override
	public boolean save(List<Object> objs, String tableName) {
		boolean res = true;
		try {
			// A null or empty list counts as success and never reaches the database.
			if (objs == null || objs.size() == 0) {
				return true;
			}
			logger.debug("save table[{}],dataSize[{}].", tableName,objs.size());
			List<Map<String, Object>> maps = objsToMaps(objs, tableName);
			// The insert is built from the first map only, so every later map's values() must come
			// out in the same column order for the positional binding in setSaveParams to line up.
			final String sql = DBUtils.getInsertSql(maps.get(0), tableName);
			logger.debug("insert sql:[{}].",sql);
			Integer innerRes = null;
			// The maps themselves are passed as the parameter array; setSaveParams casts each
			// element back to a Map and adds one batch row per object.
			innerRes = SystemJdbcTemplate.executeSqlQuery(sql, maps.toArray(), new QueryCallback<Integer>() {

				public Integer callback(String sql, Object[] params, Connection conn) {
					Integer innerResult = 1;
					PreparedStatement stmt = null;
					try {
						stmt = conn.prepareStatement(sql);
						setSaveParams(params, stmt);
						stmt.executeBatch();
						logger.debug("save into db success.");
					} catch (SQLException | IllegalStateException e) {
						innerResult = null;
						logger.error("the sql [{}],params [{}],error:" + e,sql,params);
						return innerResult;
					} finally {
						close(conn, stmt, null);
					}
					return innerResult;
				}
			});
			if (innerRes == null) {
				res = false;
			}
		} catch (Exception e) {
			res = false;
			logger.error("save table [{}],error:" + e,tableName);
			return res;
		} finally {
			logger.debug("save table [{}] end,isSuccess:[{}].",tableName,res);
		}
		return res;
	}

	@Override
	public void save(Object obj, String tableName) {
		List<Object> objs = new ArrayList<>();
		objs.add(obj);
		save(objs, tableName);
	}

	@Override
	public boolean deleteByIds(String tableName, String idName, Object[] ids) {
		logger.debug("start deleteByIds.");
		// The in list is sized from ids.length, and setParam then binds the ids in array order.
		final String sql = "delete from " + tableName + " where " + idName
				+ " in ("+ StringHelper.mergeSeparator(ids.length,"?",",") +")";
		// Stays false when executeSqlQuery throws.
		Boolean bool = false;
		try {
			bool = SystemJdbcTemplate.executeSqlQuery(sql, ids, new QueryCallback<Boolean>() {
				@Override
				public Boolean callback(String sql, Object[] param, Connection conn) {
					PreparedStatement stmt = null;
					try {
						logger.debug("del sql:" + sql);
						stmt = conn.prepareStatement(sql);
						setParam(param, stmt);
						stmt.executeUpdate();
						return true;
					} catch (SQLException e) {
						logger.error("error:" + e);
						return false;
					} finally {
						close(conn, stmt, null);
					}
				}
			});
		} catch (Exception e) {
			logger.error("deleteByIds error:"+e);
		} 
		return bool;
	}

	private List<Map<String, Object>> objsToMaps(List<Object> objs,
			String tableName) {
		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		for (Object object : objs) {
			Map<String, Object> map = DBUtils.objToMap(object, tableName);
			maps.add(map);
		}
		return maps;
	}

	private void setSaveParams(Object[] params, PreparedStatement stmt) {
		try {
			if (params != null && params.length > 0) {
				for (Object temp : params) {
					@SuppressWarnings ("unchecked")
					Map<String, Object> map = (Map<String, Object>) temp;
					Object[] param = map.values().toArray();
					setParam(param, stmt);
					stmt.addBatch();
				}
			}
		} catch (SQLException e) {
			logger.error("error:" , e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * JDBC parameters are 1-based, hence i + 1: param[0] fills the first placeholder. A binding
	 * SQLException is logged here and not rethrown.
	 */
	private void setParam(Object[] param, PreparedStatement stmt) {
		try {
			if (param != null && param.length > 0) {
				for (int i = 0; i < param.length; i++) {
					stmt.setObject((i + 1), param[i]);
				}
			}
		} catch (SQLException e) {
			logger.error("error:" , e);
		}
	}

	/**
	 * Each resource is closed in its own try, so a failure closing one still lets the others
	 * close; the order is result set, statement, then connection.
	 */
	private void close(Connection conn, PreparedStatement stmt, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			logger.error("error:" ,e);
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			logger.error("error:" ,e);
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.error("error:" ,e);
		}
	}

}
