/*
 * Runs SQL against the exchange_send_state table: filtered reads, insert, update by messageId,
 * filtered delete, and a check for pending compensation. Each call goes straight to
 * SystemJdbcTemplate with positional parameters, so each Object array must list its values in the
 * order of the ? marks in its SQL. Rows are passed in as maps keyed by column name.
 */
package com.pelbevia.dip.channel.utils;

import com.pelbevia.dip.channel.cons.CompensateState;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.util.StringUtil;

import java.util.List;
import java.util.Map;

public class ReceiveRecordUtil {

	/**
	 * subId is an optional filter. When StringUtil.isEmptyStr(subId) is true, only flowId and
	 * compensateState are bound. Otherwise the array is rebuilt with subId third, matching the
	 * appended clause.
	 */
	public static List<Map<String, Object>> list(String flowId, String subId, String compensateState) {
		String sql = "select messageId,flowId,subId,msgId,compensateState,compensateTimes,supplementary from exchange_send_state ess where ess.flowId = ? and ess.compensateState = ?";
		Object object[] = {flowId,compensateState};
		if(!StringUtil.isEmptyStr(subId)) {
			sql += " and ess.subId=?";
			object = new Object[] {flowId,compensateState,subId};
		}
		return SystemJdbcTemplate.queryRowsFromDB(sql, object);
	}
	
	public static List<Map<String, Object>> list(Map<String,Object> map) {
		String sql = "select messageId,flowId,subId,msgId,compensateState,compensateTimes,supplementary from exchange_send_state ess where 1=1";
		Object object[] = {};
		if(map!=null && map.size()>0) {
			// Each key adds one "and key=?" clause. values() on the same map walks in keySet()
			// order, so the bound values line up: {flowId=f1, subId=s2} binds f1 then s2. The
			// pattern allows dotted names such as ess.subId. A null or empty map returns every
			// row.
			for (String key : map.keySet()) {
				// 键直接拼入SQL,只允许列名形式
				if (key == null || !key.matches("[A-Za-z_][A-Za-z0-9_.]*")) throw new IllegalArgumentException("invalid column: " + key);
				sql += " and " + key + "=?";
			}
			object=map.values().toArray();
		}
		return SystemJdbcTemplate.queryRowsFromDB(sql, object);
	}
	
	public static int insert(Map<String, Object> map) throws Exception {
		// Keys absent from the map bind as null. An empty map returns 0 without touching the
		// database.
		if(map == null || map.size()==0) return 0;
		String sql="insert into exchange_send_state "
				+ "(messageId,flowId,subId,msgId,compensateState,compensateTimes,supplementary) "
				+ "values (?,?,?,?,?,?,?)";
		Object object[] = {
				map.get("messageId"),
				map.get("flowId"),
				map.get("subId"),
				map.get("msgId"),
				map.get("compensateState"),
				map.get("compensateTimes"),
				map.get("supplementary")
		};
		return SystemJdbcTemplate.executeSqlupdate(sql,object);
	}
	
	public static int update(Map<String, Object> map) throws Exception {
		if(map == null || map.size()==0) return 0;
		// All three state columns are overwritten, so a key missing from the map sets its column
		// to null.
		String sql="update exchange_send_state set compensateState=?,compensateTimes=?,supplementary=? "
				+ "where messageId =?";
		Object object[] = {
				map.get("compensateState"),
				map.get("compensateTimes"),
				map.get("supplementary"),
				map.get("messageId")
		};
		return SystemJdbcTemplate.executeSqlupdate(sql,object);
	}
	
	public static int delete(Map<String, Object> map) throws Exception {
		// Refusing an empty map keeps the bare "where 1=1" delete from removing every row.
		if(map == null || map.size()==0) return 0;
		String sql="delete from exchange_send_state where 1=1";
		
		for (String key : map.keySet()) {
			// 键直接拼入SQL,只允许列名形式
			if (key == null || !key.matches("[A-Za-z_][A-Za-z0-9_.]*")) throw new IllegalArgumentException("invalid column: " + key);
			sql += " and " + key + "=?";
		}
		Object object[] = map.values().toArray(); 
		return SystemJdbcTemplate.executeSqlupdate(sql,object);
	}
	
	/**
	 * True only when a REQUIRE_COMPENSATE row exists for the flow (and subId, if given) and its
	 * messageId is non-empty. "limit 1" stops at the first match.
	 */
	public static boolean isNeedCompensate(String flowId, String subId) {
		String sql = "select messageId from exchange_send_state ess where ess.flowId = ? and ess.compensateState = ?";
		Object object[] = {flowId,CompensateState.REQUIRE_COMPENSATE.getValue()};
		if(!StringUtil.isEmptyStr(subId)) {
			sql += " and ess.subId=?";
			object = new Object[] {flowId,CompensateState.REQUIRE_COMPENSATE.getValue(),subId};
		}
		sql += " limit 1";
		Map<String, Object> ret = SystemJdbcTemplate.queryUniqueRowFromDB(sql, object);
		if(ret != null && ret.size()!=0) {
			String messageId = (String) ret.get("messageId");
			if(messageId != null && messageId.length()> 0) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}
	
	
	
}
