/*
 * Builds MySQL SQL text the same way as MySql5DatabaseMeta, with no logging and with setMaxRows
 * reported as supported. Trigger and chunk queries cap rows with a trailing "limit fetchSize". The
 * timestamp-window query has no cap and relies on two bound parameters for its inclusive lower and
 * upper bounds. getMaxTimetampFromChildSelectSql wraps any such query to read the largest
 * timestamp it returns.
 */
package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

import java.util.Map;

public class MysqlDatabaseMeta extends AbstractDataMeta {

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
		return "mysql";
	}
        
    @Override
	public String buildTriggerSelectSql(String[] matchFileds, Map<String, String> colType, int sqlBuffSize,
			String schemaName, String tableName, int MSG_PARAM_NUM, String serviceName, int fetchSize,String tableCause) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("select ");
		int filedNum = matchFileds.length;
		for (int i = 1; i < filedNum+1; i++) {
			sqlBuffer.append(new StringBuilder("MSGPARAM").append(i).toString());
			sqlBuffer.append(",");
		}
		sqlBuffer.append("OperationType, MsgId");
		sqlBuffer.append(",t1.* from ");
		// Filters the business table inside a subquery, so tableCause applies before the right
		// outer join with the message rows.
		if(schemaName!=null && !schemaName.equals("")){
			sqlBuffer.append(" (select * from ").append(new StringBuilder(schemaName).append(".").toString()).append(tableName).append(" t1").append(" where 1=1 ");;
		}else{
			sqlBuffer.append(" (select * from ").append(tableName).append(" t1").append(" where 1=1 ");;
		}
        
		// tableCause is appended straight after "where 1=1" and must supply its own leading " and
		// ...". A null or blank clause adds nothing.
		if(tableCause!=null && !tableCause.trim().equals("")){
			sqlBuffer.append(tableCause).append(")");
		}else{
			sqlBuffer.append(")");	
		}
		sqlBuffer.append(" t1 right outer join BCG_MSG_DXP").append(" t2 on ");
		int matchFiledNum = 1;
		// Position decides pairing: the first match field is compared with MsgParam1, the second
		// with MsgParam2. " and " goes between conditions while the next index stays within
		// MSG_PARAM_NUM and the field count.
		for (String matchFiled : matchFileds) {
			sqlBuffer.append(new StringBuilder("t1.").append(matchFiled).append(" = t2.").append("MsgParam").append(matchFiledNum).append(" ").toString());
			matchFiledNum++;
			if (matchFiledNum <= MSG_PARAM_NUM && matchFiledNum<=matchFileds.length) {
				sqlBuffer.append(" and ");
			}
		}
		sqlBuffer.append(",BCG_MsgService_DXP t3");
		// Ties messages to their service row and keeps only the service named schemaName + "_" +
		// serviceName.
		sqlBuffer.append(" where t2.").append("MsgServiceId").append(" = ")
		.append("t3.").append("MsgServiceId")
		.append(" and t3.").append("MsgServiceName")
		.append("='").append(new StringBuilder(String.valueOf(schemaName)).append("_").append(serviceName).append("'").toString());
		if(neetOrder()){
			sqlBuffer.append(" order by ").append("MsgId").append(" asc ");	
		}
		// The cap follows the optional order by, so it picks the first fetchSize rows after
		// sorting.
		sqlBuffer.append(" limit ").append(fetchSize);
		return sqlBuffer.toString();
	}

	@Override
	public String buildTimestampSelectSql(TimeStampCond cond,int fetchSize,String schemaName){
		StringBuilder sb= new StringBuilder();
		sb.append("select ");
		String[] fields = cond.getColFields();
		if(fields!=null&&fields.length!=0){
			for( String feild:fields){
				// Entries with a quote or " as " are kept verbatim as expressions; plain column
				// names get the "t." prefix.
				if(feild.indexOf("'")==-1&&feild.indexOf(" as ")==-1){
					sb.append("t").append(".").append(feild).append(",");
				}else{
					sb.append(feild).append(",");
				}
			}
			// Drops the trailing comma. When no fields are configured, " t.*" is used instead.
			sb.replace(sb.length()-1,sb.length(),"");
		}else{
			sb.append(" t.*");
		}

		sb.append(" from ");
		if(schemaName!=null && !schemaName.equals("")){
			sb.append(new StringBuilder(schemaName).append(".").toString());
		}
		sb.append(cond.getTableName()).append(" t where 1=1 ");
		// The caller's condition is inserted before the window bounds, which are both inclusive
		// and bound lower-first.
		sb.append(cond.getTcause());
		sb.append(" and t.");
		sb.append(cond.getTimeStampName()).append(">=").append("?");
		sb.append(" and t.");
		sb.append(cond.getTimeStampName()).append("<=").append("?");
		sb.append(" order by t.").append(cond.getTimeStampName()).append(" asc ");
		return sb.toString();
	}

	@Override
	public String buildSignChunkSelectSql(String schemaName,String tableName,String[] colFiters,String talays, String tcause, String sign, int fetchSize) {
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		if(colFiters!=null && colFiters.length !=0){

			for(String feild:colFiters){
				// Plain names get the talays alias prefix, so talays "x" and field ID give "x.ID".
				if(feild.indexOf("'")==-1&&feild.indexOf(" as ")==-1){
					sql.append(talays).append(".").append(feild).append(",");
				}else{
					sql.append(feild).append(",");
				}

			}
			// Replaces the final comma with a space. An empty or null column list falls back to
			// talays.*.
			sql.replace(sql.length()-1,sql.length()," ");
			colFiters = null;
		}else{
			sql.append(talays).append(".* ");
		}

		sql.append(" from ");
		if(schemaName!=null && !schemaName.equals("")){
			sql.append(new StringBuilder(schemaName).append(".").toString());
		}
		// tcause is pasted verbatim after "where 1=1", followed by the limit.
		sql.append(tableName).append(" ").append(talays).append(" where 1=1 ").append(tcause)
		.append(" limit ")
		.append(fetchSize);
		return sql.toString();
	}

	@Override
	public String getMaxTimetampFromChildSelectSql(String childSelect, TimeStampCond tscond, int fetchSize) {
		return new StringBuilder("select max(u.").append(tscond.getTimeStampName()).append(") from (")
				.append(childSelect).append(") u").toString();
	}

	@Override
	public long getTimeStampUnit() {
		return 1000l;
	}

	@Override
	public boolean canUpdateCount(){
		return false;
	}
}
