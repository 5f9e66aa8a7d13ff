/*
 * Builds the Sybase text for the change, timestamp-window, maximum-timestamp and chunk queries. As
 * with SQL Server, row caps are Top n placed right after select, and source columns are compared
 * with the message parameters without a cast. The maximum-timestamp query wraps whatever child
 * select the caller passes. The flags report fetch size as supported, max rows and update counts
 * as not supported, and a timestamp unit of 1.
 */
package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

import java.util.Map;

public class SyBaseDatabaseMeta extends AbstractDataMeta {

	@Override
	public String getDbType() {
		return "sybase";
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
			String tableName, int MSG_PARAM_NUM, String serviceName,
			int fetchSize,String tableCause) {
		// sqlBuffSize is only the buffer's initial capacity.
		StringBuffer sqlBuffer =new StringBuffer(sqlBuffSize);
		sqlBuffer.append("select Top "+fetchSize+" ");
		int filedNum=matchFileds.length;
		// Writes MSGPARAM1 to MSGPARAMn, one per match field, each followed by a comma that the
		// OperationType list closes.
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
		// The optional tableCause is appended after "where 1=1 " inside the t1 subquery and must
		// bring its own "and".
		if(tableCause!=null && !tableCause.trim().equals("")){
			sqlBuffer.append(tableCause).append(")");
		}else{
			sqlBuffer.append(")");
		}
		sqlBuffer.append(" t1" +
		" right outer join ").append("BCG_MSG_DXP t2").append(" on ");
		int matchFiledNum=1;
		for(String matchFiled:matchFileds){
			// The field at 1-based position k is compared with MsgParamk as is; for fields a and b
			// the result is "t1.a = t2.MsgParam1  and t1.b = t2.MsgParam2 " when MSG_PARAM_NUM is
			// at least 2.
			sqlBuffer.append("t1.").append(matchFiled).append(" = t2.").append("MsgParam").append(matchFiledNum).append(" ");
			matchFiledNum++;
			if( matchFiledNum <= MSG_PARAM_NUM 
			&& matchFiledNum <= matchFileds.length){
				sqlBuffer.append(" and ");
			}
		}
		sqlBuffer.append(",BCG_MsgService_DXP t3");
		// Restricts rows to the service named schemaName_serviceName; a null schemaName appears as
		// "null" in that name.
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
		// The chunk size is applied by Top ahead of the columns, so the query ends with tcause.
		sql.append("Top ").append(fetchSize).append(" ");
		if(colFiters!=null && colFiters.length!=0){
			for(String feild:colFiters){
				// Entries with a quote or " as " are copied as written and the rest get the alias
				// prefix; the final comma is then turned into a space.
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
		// "where 1=1 " lets the getTcause text, starting with "and" when present, be appended
		// directly.
		sb.append(cond.getTableName()).append(" t").append(" where 1=1 ");
		sb.append(cond.getTcause());
		// The two ? placeholders are bound in order as the inclusive lower and upper bounds, and
		// rows are returned oldest first.
		sb.append(" and t.").append(cond.getTimeStampName()).append(">=").append("?");
		sb.append(" and t.").append(cond.getTimeStampName()).append("<=").append("?");
		sb.append(" order by t.").append(cond.getTimeStampName()).append(" asc ");
		return sb.toString();
	}

	@Override
	public String getMaxTimetampFromChildSelectSql(String childSelect,TimeStampCond cond,int fetchSize) {
		// The child select becomes the derived table u, so it must return a column under the
		// timestamp name.
		return new StringBuilder("select max(u.").append(cond.getTimeStampName()).append(") from (")
		.append(childSelect).append(") u").toString();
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
