/*
 * Builds MySQL SQL text for the scheduler's change-capture reads and logs each trigger and chunk
 * query at info level before returning it. Row caps are a trailing "limit fetchSize", so they
 * apply after any ordering. The trigger query joins a subquery on the business table to
 * BCG_MSG_DXP message rows, and to BCG_MsgService_DXP by service name. The timestamp query selects
 * an inclusive window between two bound parameters, and getMaxTimetampFromChildSelectSql wraps
 * such a query to read its highest timestamp.
 */
package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySql5DatabaseMeta extends AbstractDataMeta {
	private static Logger logger = LoggerFactory.getLogger(MySql5DatabaseMeta.class);

	@Override
	public boolean isFetchSizeSupported() {
		return true;
	}

	@Override
	public boolean supportsSetMaxRows() {
		// Reports setMaxRows as unsupported, while fetch size is reported as supported.
		return false;
	}

	@Override
	public String getDbType() {
		return "mysql5";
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
		
		// The schema prefix is added only when schemaName is non-empty; otherwise the bare table
		// name is used.
		if(schemaName!=null && !schemaName.equals("")){
			sqlBuffer.append(" (select * from ").append(new StringBuilder(schemaName).append(".").toString()).append(tableName).append(" t1").append(" where 1=1 ");;
		}else{
			sqlBuffer.append(" (select * from ").append(tableName).append(" t1").append(" where 1=1 ");;
		}
		
		if(tableCause!=null && !tableCause.trim().equals("")){
			sqlBuffer.append(tableCause).append(")");
		}else{
			sqlBuffer.append(")");	
		}

		sqlBuffer.append(" t1 right outer join BCG_MSG_DXP").append(" t2 on ");
		int matchFiledNum = 1;
		// Each match field is set equal to the message parameter at the same position (t1.field =
		// t2.MsgParamN), and the conditions are joined with " and ".
		for (String matchFiled : matchFileds) {
			sqlBuffer.append(new StringBuilder("t1.").append(matchFiled).append(" = t2.").append("MsgParam").append(matchFiledNum).append(" ").toString());
			matchFiledNum++;
			if (matchFiledNum <= MSG_PARAM_NUM && matchFiledNum<=matchFileds.length) {
				sqlBuffer.append(" and ");
			}
		}
		sqlBuffer.append(",BCG_MsgService_DXP t3");
		sqlBuffer.append(" where t2.").append("MsgServiceId").append(" = ")
		.append("t3.").append("MsgServiceId")
		.append(" and t3.").append("MsgServiceName")
		.append("='").append(new StringBuilder(String.valueOf(schemaName)).append("_").append(serviceName).append("'").toString());
		// When neetOrder() is true, rows are sorted by MsgId ascending before the limit takes the
		// first fetchSize of them.
		if(neetOrder()){
			sqlBuffer.append(" order by ").append("MsgId").append(" asc ");	
		}
		// The limit comes last so it caps the joined and ordered result; fetchSize 100 ends the
		// text with " limit 100".
		sqlBuffer.append(" limit ").append(fetchSize);
		logger.info(new StringBuilder("build trigger sql : [").append(sqlBuffer.toString()).append("]").toString());
		return sqlBuffer.toString();
	}


	@Override
	public String buildSignChunkSelectSql(String schemaName,String tableName,String[] colFiters,String talais, String tcause, String sign, int fetchSize){
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		if(colFiters!=null && colFiters.length !=0){

			for(String feild:colFiters){
				// With alias "a" and fields {"ID", "'Y' as FLAG"}, this yields "select a.ID,'Y' as
				// FLAG ", because quoted or aliased entries are not prefixed.
				if(feild.indexOf("'")==-1&&feild.indexOf(" as ")==-1){
					sql.append(talais).append(".").append(feild).append(",");
				}else{
					sql.append(feild).append(",");
				}
			}
			// Replaces the trailing comma with a space. A null or empty column list selects
			// alias.* instead.
			sql.replace(sql.length()-1,sql.length()," ");
			colFiters = null;
		}else{
			sql.append(talais).append(".* ");
		}
		sql.append(" from ");
		if(schemaName!=null && !schemaName.equals("")){
			sql.append(schemaName).append(".");
		}
		// tcause follows "where 1=1" directly, so it must begin with its own " and ...". The limit
		// is appended after it.
		sql.append(tableName)
		.append(" ")
		.append(talais)
		.append(" where 1=1 ").append(tcause)
		.append(" limit ")
		.append(fetchSize);
		logger.info(new StringBuilder("build signChunk sql : [").append(sql.toString()).append("]").toString());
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
			// Here the trailing comma is removed outright, so plain fields ID and NAME give
			// "select t.ID,t.NAME from ...".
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
		sb.append(cond.getTimeStampName()).append(">=").append("?");
		sb.append(" and t.");
		sb.append(cond.getTimeStampName()).append("<=").append("?");
		sb.append(" order by t.").append(cond.getTimeStampName()).append(" asc ");
		return sb.toString();
	}

	@Override
	public String getMaxTimetampFromChildSelectSql(String childSelect, TimeStampCond tscond, int fetchSize) {
		return new StringBuilder("select max(u.").append(tscond.getTimeStampName()).append(") from (")
				.append(childSelect).append(") u").toString();
	}


	@Override
	public long getTimeStampUnit() {
		// Reports a factor of 1000, whereas the KingBase and Oracle variants report 1.
		return 1000l;
	}

	@Override
	public boolean canUpdateCount(){
		return false;
	}
}
