/*
 * Reads and writes rows of exchange_send_state with the same statements as ReceiveRecordUtil. It
 * offers queries filtered by flow, state and optional subId or by a column map, an insert, an
 * update by messageId, a filtered delete and a pending-compensation check. All SQL goes through
 * SystemJdbcTemplate with ? parameters, so every argument array must follow the order of its
 * placeholders.
 */
package com.pelbevia.dip.channel.utils;

import com.pelbevia.dip.channel.cons.CompensateState;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.util.StringUtil;

import java.util.List;
import java.util.Map;

public class SendRecordUtil {

	/**
	 * When StringUtil.isEmptyStr(subId) is true, the query binds two values. Otherwise it appends
	 * a third clause and a three-value array in matching order.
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
			// Clauses are built in keySet() order, and values() walks the same map in that order,
			// so {compensateState=1, flowId=f} binds 1 then f. With a null or empty map, no clause
			// is added and all rows come back.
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
		// Returns 0 for a null or empty map. Keys not present bind as null.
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
		// Keyed on messageId. A state key absent from the map writes null into that column.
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
		// The empty-map guard stops a bare "where 1=1" delete, which would clear the table.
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
	 * Looks up one REQUIRE_COMPENSATE row for the flow, narrowed by subId when one is given. A
	 * missing row or an empty messageId gives false.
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
