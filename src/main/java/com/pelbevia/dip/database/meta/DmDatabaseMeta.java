/*
 * Builds DM query text in the same three shapes: trigger joins against message records, chunked
 * selects and timestamp-window selects, all concatenated into strings. Row caps go in a Top n
 * placed right after select. Capabilities reported: fetch size and setMaxRows are supported, the
 * timestamp unit is 1, the db type is DM and count updates are not allowed.
 */
package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

import java.util.Map;

public class DmDatabaseMeta extends AbstractDataMeta {
	
	

	@Override
	public String getMaxTimetampFromChildSelectSql(String childSelect, TimeStampCond cond, int fetchSize) {
		return "select max(u." + cond.getTimeStampName() + ") from ("+childSelect + ") u";
	}

	@Override
	public long getTimeStampUnit() {
		return 1;
	}

	@Override
	public boolean isFetchSizeSupported() {
		return true;
	}

	@Override
	public boolean supportsSetMaxRows() {
		return true;
	}

	@Override
	public String getDbType() {
		return "DM";
	}
	

	@Override
	public String buildTriggerSelectSql(String[] matchFileds, Map<String, String> colType, int sqlBuffSize, String schemaName,
			String tableName, int MSG_PARAM_NUM, String serviceName, int fetchSize, String tableCause) {
		StringBuffer sqlBuffer = new StringBuffer(sqlBuffSize);
		// With fetchSize 50 the text opens select Top 50 MSGPARAM1,... and the optional order by
		// MsgId asc lands at the very end, with no suffix after it.
		sqlBuffer.append("select Top "+fetchSize+" ");
		int filedNum  = matchFileds.length;
		for(int i = 1; i < filedNum+1; i++){
			sqlBuffer.append("MSGPARAM" + i);
			sqlBuffer.append(",");
		}
		sqlBuffer.append("OperationType, MsgId");
		sqlBuffer.append(",t1.* from ");
		if(schemaName != null && !schemaName.equals("")){
			sqlBuffer.append(" (select * from " + schemaName + "." + tableName + " t1 where 1=1 ");
			
		}else{
			sqlBuffer.append(" (select * from " + tableName + " t1 where 1=1 ");
		}
		// The extra condition is appended as is after where 1=1, so it needs its own leading and;
		// the paren closes the inner select.
		if(tableCause != null && !tableCause.trim().equals("")){
			
			sqlBuffer.append(tableCause).append(")");
			
		}else{
			
			sqlBuffer.append(")");
			
		}
		sqlBuffer.append(" t1 right outer join " + "BCG_MSG_DXP" + " t2 on ");
		int matchFiledNum = 1;
		for(String matchFiled : matchFileds){
			sqlBuffer.append("t1."+matchFiled +" = t2." + "MsgParam" + matchFiledNum + " ");
			matchFiledNum++;
			// and is written only between conditions: for fields {A, B} and MSG_PARAM_NUM 5, the
			// counter reaches 2 after A, giving and, and 3 after B, giving none.
			if(matchFiledNum <= MSG_PARAM_NUM && matchFiledNum <= matchFileds.length){
				sqlBuffer.append(" and ");
			}
		}
		sqlBuffer.append(","+"BCG_MsgService_DXP"+" t3");
		// Message rows are tied to the service row whose name is schema_service, for example
		// S_svc.
		sqlBuffer.append(" where t2." + "MsgServiceId" + " = " + "t3." + "MsgServiceId" + " and " +
				"t3." + "MsgServiceName" + "='" + schemaName + "_" + serviceName + "'");
		
		if(neetOrder()){
			sqlBuffer.append(" order by ").append("MsgId").append(" asc ");
		}
			
		return sqlBuffer.toString();
	}

	@Override
	public String buildSignChunkSelectSql(String schemaName, String tableName,
			String[] colFiters, String talais, String tcause,
			String sign, int fetchSize) {
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		// Top comes before the column list; for example, fetchSize 20 with no filters and alias a
		// gives select Top 20 a.* .
		sql.append("Top ").append(fetchSize).append(" ");
		
		if(colFiters == null || colFiters.length == 0){
			sql.append(talais).append(".* ");
		}else{			
			for(String feild : colFiters){
				if(feild.indexOf("'") != -1 || feild.indexOf(" as ") != -1){
					sql.append(feild).append(",");
				}else{
					sql.append(talais).append(".").append(feild).append(",");
				}
			}
			// Replaces the last comma with a space so the list ends cleanly before from.
			sql.replace(sql.length()-1, sql.length(), " ");
			colFiters = null;
		}
		
		sql.append(" from ");
		if(schemaName != null && !schemaName.equals("")){
			sql.append(schemaName + ".");
		}
		sql.append(tableName).append(" ").append(talais).append(" where 1=1 ");
		// tcause goes in raw after where 1=1 and nothing follows it, because the limit is already
		// set by Top.
		sql.append(tcause);
		
		return sql.toString();
	}
	
	@Override
	public String buildTimestampSelectSql(TimeStampCond cond, int fetchSize, String schemaName) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		String[] fields = cond.getColFields();
		if(fields == null || fields .length == 0){
			sb.append(" t.*");
		}else{
			for(String feild : fields){
				if(feild.indexOf("'") != -1 || feild.indexOf(" as ") != -1){
					sb.append(feild).append(",");
				}else{
					sb.append("t").append(".").append(feild).append(",");
				}
			}
			// Drops the trailing comma; an empty field list instead selects t.*.
			sb.replace(sb.length()-1, sb.length(), "");
		}
		sb.append(" from ");
		if(schemaName != null && !schemaName.equals("")){
			sb.append(schemaName + ".");
		}
		sb.append(cond.getTableName()).append(" t where 1=1 ");
		sb.append(cond.getTcause());
		// Inclusive window on the timestamp column, using two placeholders bound by the caller and
		// sorted ascending.
		sb.append(" and t.").append(cond.getTimeStampName()).append(">=").append("?");
		sb.append(" and t.").append(cond.getTimeStampName()).append("<=").append("?");
		sb.append(" order by t.").append(cond.getTimeStampName()).append(" asc ");
		return sb.toString();
	}
	
	/**
	 * Overrides the base default of true.
	 */
	@Override
	public boolean canUpdateCount() {
		return false;
	}
}
