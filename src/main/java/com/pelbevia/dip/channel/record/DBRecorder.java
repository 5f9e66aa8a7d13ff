/*
 * JDBC implementation of IRecorder over the receive_record table, whose rows hold flowId, subId,
 * msgId, compensateState, compensateTimes and supplementary. Queries use ? placeholders and add a
 * subId condition only when subId is non-empty, so an empty subId matches every subscription of
 * the flow. Writes catch exceptions and return -1, and return 0 for a null or empty map. update
 * falls back to insert when no row matched.
 */
package com.pelbevia.dip.channel.record;

import com.pelbevia.dip.channel.cons.CompensateState;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.util.StringUtil;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBRecorder implements IRecorder{

	private Logger logger = LoggerFactory.getLogger(DBRecorder.class);

	@Override
	public List<Map<String, Object>> list(String flowId, String subId, String compensateState) {
		String sql = "select flowId,subId,msgId,compensateState,compensateTimes,supplementary from receive_record rr where rr.flowId = ? and rr.compensateState = ?";
		// When subId is added, the array is rebuilt rather than appended, keeping the bind order
		// flowId, compensateState, subId aligned with the SQL.
		Object[] object = {flowId, compensateState};
		if (!StringUtil.isEmptyStr(subId)) {
			sql += " and rr.subId=?";
			object = new Object[]{flowId, compensateState, subId};
		}
		return SystemJdbcTemplate.queryRowsFromDB(sql, object);
	}

	@Override
	public Map<String, Object> get(String flowId, String subId, String compensateState) {
		String sql = "select flowId,subId,msgId,compensateState,compensateTimes,supplementary from receive_record rr where rr.flowId = ? and rr.compensateState =?";
		Object[] object = {flowId, compensateState};
		if (!StringUtil.isEmptyStr(subId)) {
			sql += " and rr.subId=?";
			object = new Object[]{flowId, compensateState, subId};
		}
		// Among the matches, the row with the highest msgId is returned.
		sql += " order by msgId desc limit 1";
		return SystemJdbcTemplate.queryUniqueRowFromDB(sql, object);
	}

	@Override
	public Map<String, Object> get(long msgId) {
		String sql = "select flowId,subId,msgId,compensateState,compensateTimes,supplementary from receive_record rr where rr.msgId = ?";
		Object[] object = {msgId};
		return SystemJdbcTemplate.queryUniqueRowFromDB(sql, object);
	}

	@Override
	public List<Map<String, Object>> list(Map<String, Object> map) {
		// With a null or empty map, no conditions are added and every row is listed.
		String sql = "select flowId,subId,msgId,compensateState,compensateTimes,supplementary from receive_record rr where 1=1";
		Object[] object = {};
		if (map != null && map.size() > 0) {
			for (String key : map.keySet()) {
				// Each key is written into the SQL as a column name. Values are bound from
				// map.values(), which iterates in the same order as keySet for an unchanged map,
				// so each ? lines up with its key.
				sql += " and " + key + "=?";
			}
			object = map.values().toArray();
		}
		return SystemJdbcTemplate.queryRowsFromDB(sql, object);
	}

	@Override
	public int insert(Map<String, Object> map) {
		if (map == null || map.size() == 0) {
			return 0;
		}
		String sql = "insert into receive_record (flowId,subId,msgId,compensateState,compensateTimes,supplementary) values (?,?,?,?,?,?)";
		// Any missing key binds null for that column.
		Object[] object = new Object[]{map.get("flowId"),map.get("subId"),map.get("msgId"),map.get("compensateState"),map.get("compensateTimes"),map.get("supplementary")};

		try {
			return SystemJdbcTemplate.executeSqlupdate(sql, object);
		} catch (Exception e) {
			logger.error("error:",e);
			return -1;
		}
	}

	@Override
	public int update(Map<String, Object> map) {
		if (map == null || map.size() == 0) {
			return 0;
		}
		// Only compensateState and compensateTimes change, and rows are matched by flowId and
		// msgId alone; subId is not part of the condition.
		String sql = "update receive_record set compensateState=?,compensateTimes=? where flowId=? and msgId =?";
		Object[] object = {map.get("compensateState"), map.get("compensateTimes"), map.get("flowId"),map.get("msgId")};
		try {
			int i = SystemJdbcTemplate.executeSqlupdate(sql, object);
			if (i >= 1) {
				return i;
			}
			// When no row matched, the record is inserted instead, so the first state change for a
			// msgId creates its row.
			return insert(map);
		} catch (Exception e) {
			logger.error("error:",e);
			return -1;
		}
	}

	@Override
	public int delete(Map<String, Object> map) {
		// This check prevents the "where 1=1" statement below from running with no conditions and
		// deleting every row.
		if (map == null || map.size() == 0) {
			return 0;
		}
		String sql = "delete from receive_record where 1=1";
		for (String key : map.keySet()) {
			sql += " and " + key + "=?";
		}
		Object[] object = map.values().toArray();
		try {
			return SystemJdbcTemplate.executeSqlupdate(sql, object);
		} catch (Exception e) {
			logger.error("error:",e);
			return -1;
		}
	}

	/**
	 * 只取前需要补偿的一条记录，因为接收处理和入库都只根据单个msgId为单位，所以这里直接取多条进行补偿接收,处理和入库没有意义
	 * @param flowId
	 * @param subId
	 * @return
	 */
	@Override
	public long compensateMsgId(String flowId, String subId) {
		// There is no order by, so when several rows need compensation, the database decides which
		// msgId comes back.
		String sql = "select msgId from receive_record rr where rr.flowId = ? and rr.compensateState = ?";

		Object[] object = {flowId, CompensateState.REQUIRE_COMPENSATE.getValue()};
		if (!StringUtil.isEmptyStr(subId)) {
			sql = sql + " and rr.subId=?";
			object = new Object[]{flowId, CompensateState.REQUIRE_COMPENSATE.getValue(), subId};
		}
		sql = sql + " limit 1";

		Map<String, Object> ret = SystemJdbcTemplate.queryUniqueRowFromDB(sql, object);
		if (ret != null && ret.size() != 0) {
			// The cast needs a Long at runtime; 0 is returned when nothing needs compensation,
			// which cannot be told apart from a msgId of 0.
			return (long) ret.get("msgId");
		}
		return 0;
	}

	/**
	 * 取一条需要补偿的接收记录
	 * @param flowId
	 * @param subId
	 * @return
	 */
	@Override
	public Map<String, Object> compensateRecord(String flowId, String subId) {
		String sql = "select msgId,compensateState,compensateTimes,supplementary from receive_record rr where rr.flowId = ? and rr.compensateState = ?";

		Object[] object = {flowId, CompensateState.REQUIRE_COMPENSATE.getValue()};
		if (!StringUtil.isEmptyStr(subId)) {
			sql = sql + " and rr.subId=?";
			object = new Object[]{flowId, CompensateState.REQUIRE_COMPENSATE.getValue(), subId};
		}
		sql = sql + " limit 1";

		return SystemJdbcTemplate.queryUniqueRowFromDB(sql, object);
	}

	/**
	 * 已有记录且该记录不处于需要补偿状态时视为重复
	 * @param msgId
	 * @return
	 */
	@Override
	public boolean isRepeatRecord(String flowId, String subId, long msgId) {
		// The first query checks whether any record exists. No row gives false, a row in
		// REQUIRE_COMPENSATE state gives false, and a row in any other state gives true.
		String sql = "select compensateState from receive_record rr where rr.flowId = ? and rr.msgId = ?";
		Object[] object = {flowId, msgId};
		if (!StringUtil.isEmptyStr(subId)) {
			sql += " and rr.subId=?";
			object = new Object[]{flowId, msgId, subId};
		}

		sql += " order by msgId desc limit 1";
		Map<String, Object> ret = SystemJdbcTemplate.queryUniqueRowFromDB(sql, object);
		if (ret == null || ret.size() < 1) {
			return false;
		}

		sql = "select compensateState from receive_record rr where rr.flowId = ? and rr.msgId = ? and rr.compensateState = ?";
		object = new Object[]{flowId, msgId, CompensateState.REQUIRE_COMPENSATE.getValue()};

		if (!StringUtil.isEmptyStr(subId)) {
			sql += " and rr.subId=?";
			object = new Object[]{flowId, msgId, CompensateState.REQUIRE_COMPENSATE.getValue(), subId};
		}
		sql += " order by msgId desc limit 1";

		ret = SystemJdbcTemplate.queryUniqueRowFromDB(sql, object);
		if (ret != null && ret.size() > 0) {
			return false;
		}
		return true;
	}

	@Override
	public long recordCount(String flowId, String subId) {
		String sql = "select count(1) as count from receive_record rr where rr.flowId = ?";
		Object[] object = {flowId};
		if (!StringUtil.isEmptyStr(subId)) {
			sql += " and rr.subId=?";
			object = new Object[]{flowId, subId};
		}

		Map<String, Object> result = SystemJdbcTemplate.queryUniqueRowFromDB(sql, object);
		if (result != null && result.size() >= 1) {
			// The count column must arrive as a Long for this cast; a missing result gives 0.
			return (long) result.get("count");
		}
		return 0;
	}

	/**
	 * 删除该公式（有订阅时限定该订阅）下msgId不大于给定值的接收记录
	 * @param flowId
	 * @param subId
	 * @param msgId
	 */
	@Override
	public int delete(String flowId, String subId, long msgId) {
		// Example: delete("f1", "", 100) removes every f1 row with msgId up to and including 100,
		// across all subscriptions.
		String sql = "delete from receive_record where flowId = ? and msgId <= ?";
		Object[] object = {flowId, msgId};
		// Unlike the other methods, this one also treats the literal text "null" as no subId.
		if (!StringUtil.isEmptyStr(subId)&&!"null".equals(subId)) {
			sql += " and subId=?";
			object = new Object[]{flowId, msgId, subId};
		}
		try {
			return SystemJdbcTemplate.executeSqlupdate(sql, object);
		} catch (Exception e) {
			logger.error(e.toString());
			return -1;
		}
	}

	@Override
	public Map<String, Object> compensateRecord0(String flowId, String subId) {
		String sql = "select msgId from receive_record rr where rr.flowId = ? and rr.compensateState = ?";
		Object[] object = {flowId, CompensateState.REQUIRE_COMPENSATE.getValue()};
		if (!StringUtil.isEmptyStr(subId)) {
			sql = sql + " and rr.subId=?";
			object = new Object[]{flowId, CompensateState.REQUIRE_COMPENSATE.getValue(), subId};
		}
		sql = sql + " limit 1";
		return SystemJdbcTemplate.queryUniqueRowFromDB(sql, object);
	}

	@Override
	public Map<String, Object> repeatRecord(String flowId, String subId, long msgId) {
		String sql = "select compensateState from receive_record rr where rr.flowId = ? and rr.msgId = ?";
		Object[] object = {flowId, msgId};
		if (!StringUtil.isEmptyStr(subId)) {
			sql = sql + " and rr.subId=?";
			object = new Object[]{flowId, msgId, subId};
		}

		sql += " order by msgId desc limit 1";
		return SystemJdbcTemplate.queryUniqueRowFromDB(sql, object);
	}

}
