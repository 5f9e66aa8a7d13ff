/*
 * Builds the SQL Server text for the same four queries as the other AbstractDataMeta subclasses:
 * change rows, timestamp windows, the maximum timestamp and row chunks. Row caps are written as
 * Top n right after select, and source columns are compared with the message parameters without a
 * cast. The maximum timestamp comes from a common table expression built from the TimeStampCond
 * and one placeholder. The flags report fetch size as supported, max rows and update counts as not
 * supported, and a timestamp unit of 1.
 */
package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

import java.util.Map;

public class SqlServerDatabaseMeta extends AbstractDataMeta{


	@Override
	public String getDbType() {
		return "sqlserver2005";
	}


	@Override
	public boolean isFetchSizeSupported() {
		return true;
	}


	@Override
	public boolean supportsSetMaxRows() {
		return false;
	}


	@Override
	public String buildTriggerSelectSql(String[] matchFileds,
			Map<String, String> colType, int sqlBuffSize, String schemaName,
			String tableName, int MSG_PARAM_NUM,
			String serviceName, int fetchSize,String tableCause) {
		// sqlBuffSize only sets the buffer's starting capacity; the buffer grows beyond it as
		// needed.
		StringBuffer sqlBuffer =new StringBuffer(sqlBuffSize);
		// Top has to come before the column list, so the fetch size caps the whole joined and
		// ordered result.
		sqlBuffer.append("select Top "+fetchSize+" ");
		int filedNum=matchFileds.length;
		for(int i=1;i<filedNum+1;i++){
			sqlBuffer.append("MSGPARAM"+i);
			sqlBuffer.append(",");
		}
		sqlBuffer.append("OperationType, MsgId");
		sqlBuffer.append(",t1.* from ");
		if(schemaName!=null && !schemaName.equals("")){
			sqlBuffer.append(" (select * from "+schemaName+".").append(tableName).append( " t1 where 1=1 ") ;
		}else{
			sqlBuffer.append(" (select * from ").append(tableName).append( " t1 where 1=1 ");
		}
		// tableCause is added after "where 1=1 " inside the t1 subquery, so a non-blank value
		// needs its own leading "and".
		if(tableCause!=null && !tableCause.trim().equals("")){
			sqlBuffer.append(tableCause).append(")");
		}else{
			sqlBuffer.append(")");
		}
		sqlBuffer.append(" t1" +
		" right outer join ").append("BCG_MSG_DXP t2").append(" on ");
		int matchFiledNum=1;
		for(String matchFiled:matchFileds){
			// Source columns are compared with MsgParamk directly, k being the field's 1-based
			// position, with no type cast.
			sqlBuffer.append("t1.").append(matchFiled).append(" = t2.").append("MsgParam").append(matchFiledNum).append(" ");
			matchFiledNum++;
			// With fields a and b and MSG_PARAM_NUM of at least 2, "and" appears only between the
			// two conditions: "t1.a = t2.MsgParam1  and t1.b = t2.MsgParam2 ".
			if( matchFiledNum <= MSG_PARAM_NUM 
			&& matchFiledNum <= matchFileds.length){
				sqlBuffer.append(" and ");
			}
		}
		sqlBuffer.append(",BCG_MsgService_DXP t3");
		// Limits the rows to the service named schemaName_serviceName; a null schemaName becomes
		// the text "null" in that name.
		sqlBuffer.append(" where t2.").append("MsgServiceId").append(" = ")
		.append("t3.").append("MsgServiceId")
		.append(" and t3.").append("MsgServiceName")
		.append("='").append(schemaName+"_"+serviceName).append("'");
		if(neetOrder()){
			sqlBuffer.append(" order by ").append("MsgId").append(" asc ");
		}
		return sqlBuffer.toString();
	}


	@Override
	public String buildSignChunkSelectSql(String schemaName, String tableName,
			String[] colFiters, String talais, String tcause, String sign,
			int fetchSize) {
		StringBuffer sql= new StringBuffer();
		sql.append("select ");
		// The cap sits before the column list, so nothing about the row count is appended after
		// tcause.
		sql.append("Top ").append(fetchSize).append(" ");
		if(colFiters!=null && colFiters.length!=0){
			for(String feild:colFiters){
				// Bare names get the alias prefix; entries with a quote or " as " are copied as
				// written, and the last comma is then replaced by a space.
				if(feild.indexOf("'")==-1  && feild.indexOf(" as ")==-1){
					sql.append(talais).append(".").append(feild).append(",");
				}else{
					sql.append(feild).append(",");
				}
			}
			sql.replace(sql.length()-1, sql.length()," ");
			colFiters=null;
		}else{
			sql.append(talais).append(".* ");
		}
		sql.append(" from ");
		if(schemaName!=null && !schemaName.equals("")){
			sql.append(schemaName+".");
		}
		sql.append(tableName).append(" ").append(talais)
								.append(" where 1=1 ").append(tcause);
		return sql.toString();
	}


	@Override
	public String buildTimestampSelectSql(TimeStampCond cond, int fetchSize,
			String schemName) {
		StringBuilder sb=new StringBuilder();
		sb.append("select ");
		String[] fields=cond.getColFields();
		if(fields!=null && fields.length!=0){
			for(String feild:fields){
				if(feild.indexOf("'")==-1  && feild.indexOf(" as ")==-1){
					sb.append("t").append(".").append(feild).append(",");
				}else{
					sb.append(feild).append(",");
				}
			}
			sb.replace(sb.length()-1, sb.length(), "");
		}else{
			sb.append(" t.*");
		}
		sb.append(" from ");
		if(schemName!=null && !schemName.equals("")){
			sb.append(schemName+".");
		}
		sb.append(cond.getTableName()).append(" t").append(" where 1=1 ");
		sb.append(cond.getTcause());
		// Two ? placeholders, bound in order as the inclusive lower and upper timestamp bounds,
		// with rows sorted oldest first.
		sb.append(" and t.").append(cond.getTimeStampName()).append(">=").append("?");
		sb.append(" and t.").append(cond.getTimeStampName()).append("<=").append("?");
		sb.append(" order by t.").append(cond.getTimeStampName()).append(" asc ");
		return sb.toString();
	}


	@Override
	public String getMaxTimetampFromChildSelectSql(String childSelect,TimeStampCond tc,int fetchSize) {
		// For timestamp ts, table T and cause " and x=1" this gives "with maxtr(ts) as (select
		// t.ts from T t where 1=1   and x=1 and t.ts>?) select max(ts) from maxtr", with one ? as
		// the exclusive lower bound.
		return new StringBuilder("with maxtr(").append(tc.getTimeStampName()).append(") as (select t.")
		.append(tc.getTimeStampName()).append(" from ").append(tc.getTableName()).append(" t where 1=1  ")
		.append(tc.getTcause()).append(" and t.").append(tc.getTimeStampName()).append(">?) select max(")
		.append(tc.getTimeStampName()).append(") from maxtr").toString();
	}

	@Override
	public long getTimeStampUnit() {
		return 1l;
	}

	@Override
	public boolean canUpdateCount() {
		return false;
	}
	
}
