/*
 * Builds Oracle SQL text for the scheduler's change-capture reads. Row caps use rownum, not a
 * limit clause. The trigger query joins a business-table subquery to BCG_MSG_DXP message rows of
 * one service. When colType marks a match column as a date or timestamp type, it compares that
 * column through to_char. Chunk and timestamp-window builders add the alias prefix to plain
 * columns, and getMaxTimetampFromChildSelectSql wraps a window query to read its highest
 * timestamp.
 */
package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

import java.util.Map;

public class OracleDatabaseMeta extends AbstractDataMeta {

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
		return "oracle";
	}

	@Override
	public String buildTriggerSelectSql(String[] matchFileds, Map<String, String> colType, int sqlBuffSize,
			String schemaName, String tableName, int MSG_PARAM_NUM, String serviceName, int fetchSize, String tableCause) {
		// The buffer is presized to sqlBuffSize, and the select list carries MSGPARAM1 to
		// MSGPARAMn, one for each match field.
		StringBuffer sqlBuffer = new StringBuffer(sqlBuffSize);
		sqlBuffer.append("select ");
		int filedNum = matchFileds.length;
		for (int i = 1; i < filedNum+1; i++) {
			sqlBuffer.append(new StringBuilder("MSGPARAM").append(i).toString());
			sqlBuffer.append(",");
		}
		sqlBuffer.append("OperationType, MsgId");
		sqlBuffer.append(",t1.* from ");
		if(schemaName!=null && !schemaName.equals("")){
			sqlBuffer.append(" (select * from ").append(new StringBuilder(schemaName).append(".").toString()).append(tableName).append(" t1").append(" where 1=1 ");;
		}else{
			sqlBuffer.append(" (select * from ").append(tableName).append(" t1").append(" where 1=1 ");;
		}

		// tableCause lands right after "where 1=1" inside the subquery and must carry its own
		// leading " and ...". A null or blank value adds nothing.
		if(tableCause!=null && !tableCause.trim().equals("")){
			sqlBuffer.append(tableCause).append(")");
		}else{
			sqlBuffer.append(")");	
		}


		sqlBuffer.append(" t1 right outer join BCG_MSG_DXP").append(" t2 on ");
		int matchFiledNum = 1;
		for (String matchFiled : matchFileds) {
			String ct = null;
			// Without a colType map, or without an entry for the field, the column is compared
			// directly.
			if(colType!=null){
				ct = colType.get(matchFiled); 
			}
			// date/timestamp columns are compared as formatted text against the message parameter
			if(ct!=null&&(ct.equalsIgnoreCase("date")||ct.toLowerCase().indexOf("timestamp")>-1)){
				sqlBuffer.append(new StringBuilder(" to_char(t1.").append(matchFiled).append(",'yyyy-mm-dd hh24:mi:ss') = t2.").append("MsgParam").append(matchFiledNum).append(" ").toString());	
			}else{
				sqlBuffer.append(new StringBuilder("t1.").append(matchFiled).append(" = t2.").append("MsgParam").append(matchFiledNum).append(" ").toString());
			}
			matchFiledNum++;

			// With three fields and MSG_PARAM_NUM 5, " and " follows the first two conditions and
			// not the third, because 4 <= 3 fails.
			if (matchFiledNum <= MSG_PARAM_NUM && matchFiledNum<=matchFileds.length) {
				sqlBuffer.append(" and ");
			}
		}
		sqlBuffer.append(",BCG_MsgService_DXP t3");
		// Keeps only the service named schemaName + "_" + serviceName. A null schemaName becomes
		// "null" through String.valueOf.
		sqlBuffer.append(" where t2.").append("MsgServiceId").append(" = ")
		.append("t3.").append("MsgServiceId")
		.append(" and t3.").append("MsgServiceName")
		.append("='").append(new StringBuilder(String.valueOf(schemaName)).append("_").append(serviceName).append("'").toString());
		// When ordering is needed, the sorted query is wrapped so that rownum caps the rows after
		// the order by, and the fetchSize oldest rows are picked.
		if(neetOrder()){
			sqlBuffer.append(" order by ").append("MsgId").append(" asc ");	
			sqlBuffer.insert(0, "select * from (").append(") where rownum <= ").append(fetchSize);
		}else{
			// Without ordering, rownum is simply another condition in the same where clause. For
			// example, fetchSize 200 adds " and rownum <= 200".
			sqlBuffer.append(" and rownum <= ").append(fetchSize);
		}
		return sqlBuffer.toString();
	}

	@Override
	public String buildSignChunkSelectSql(String schemaName,String tableName,String[] colFiters,String talais, String tcause, String sign, int fetchSize){
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		if(colFiters!=null && colFiters.length !=0){

			for(String feild:colFiters){
				// Quoted or aliased entries are left as written; other names get the talais
				// prefix.
				if(feild.indexOf("'")==-1&&feild.indexOf(" as ")==-1){
					sql.append(talais).append(".").append(feild).append(",");
				}else{
					sql.append(feild).append(",");

				}

			}
			// Swaps the last comma for a space. A null or empty list selects talais.* instead.
			sql.replace(sql.length()-1,sql.length()," ");
			colFiters = null;
		}else{
			sql.append(talais).append(".* ");
		}

		sql.append(" from ");
		if(schemaName!=null && !schemaName.equals("")){
			sql.append(new StringBuilder(schemaName).append(".").toString());
		}
		// tcause follows "where 1=1" verbatim, and the cap is added as an extra "and
		// rownum<=fetchSize" condition.
		sql.append(tableName).append(" ").append(talais).append(" where 1=1 ").append(tcause)
		.append(" and rownum<=")
		.append(fetchSize);
		return sql.toString();
	}

	@Override
    public String buildTimestampSelectSql(TimeStampCond cond,int fetchSize,String schemaName){
		StringBuilder sb= new StringBuilder();
		sb.append("select ");
		String[] fields = cond.getColFields();
		if(fields!=null&&fields.length!=0){
			for( String feild:fields){
				if(feild.indexOf("'")==-1&&feild.indexOf(" as ")==-1){
					sb.append("t").append(".").append(feild).append(",");
				}else{
					sb.append(feild).append(",");
				}
			}
			// Removes the trailing comma, so fields ID and NAME give "select t.ID,t.NAME from
			// ...".
			sb.replace(sb.length()-1,sb.length(),"");
		}else{
			sb.append(" t.*");
		}

		sb.append(" from ");
		if(schemaName!=null && !schemaName.equals("")){
			sb.append(new StringBuilder(schemaName).append(".").toString());
		}
		sb.append(cond.getTableName()).append(" t where 1=1 ");
		sb.append(cond.getTcause());
		sb.append(" and t.");
		// Both window bounds are inclusive. The lower bound binds to the first placeholder and the
		// upper bound to the second.
		sb.append(cond.getTimeStampName()).append(">=").append("?");
		sb.append(" and t.");
		sb.append(cond.getTimeStampName()).append("<=").append("?");
		sb.append(" order by t.").append(cond.getTimeStampName()).append(" asc ");
		return sb.toString();
	}

	@Override
	public String getMaxTimetampFromChildSelectSql(String childSelect, TimeStampCond cond, int fetchSize) {
		return new StringBuilder("select max(u.").append(cond.getTimeStampName()).append(") from (")
		.append(childSelect).append(") u").toString();
	}

	@Override
	public long getTimeStampUnit() {
		return 1l;
	}
}
