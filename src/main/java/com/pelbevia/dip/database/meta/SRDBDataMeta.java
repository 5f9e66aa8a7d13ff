/*
 * Builds the SQL text for a database identified as "sr": change rows from the message tables, rows
 * inside a timestamp window, the maximum timestamp of a child query, and plain row chunks. The
 * change query wraps the source table in a filtered subquery t1, right-joins it to BCG_MSG_DXP
 * rows, and then keeps only the rows of one service listed in BCG_MsgService_DXP. Rows are capped
 * by a trailing limit clause. The flags report fetch size and max rows as not supported, and the
 * change and chunk queries are logged at info level.
 */
package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SRDBDataMeta extends AbstractDataMeta {

	private static Logger logger =  LoggerFactory.getLogger(SRDBDataMeta.class);
	@Override
	public String getDbType() {
		return "sr";
	}

	@Override
	public String buildTriggerSelectSql(String[] matchFileds,
			Map<String, String> colType, int sqlBuffSize, String schemaName,
			String tableName, int MSG_PARAM_NUM,
			String serviceName, int fetchSize,String tableCause) {
		StringBuffer sqlBuffer =new StringBuffer();
		sqlBuffer.append("select ");
		int filedNum=matchFileds.length;
		// Writes one MSGPARAM column per match field, numbered from 1; for two fields it writes
		// "MSGPARAM1,MSGPARAM2," and the trailing comma is closed by the OperationType list that
		// follows.
		for(int i=1;i<filedNum+1;i++){
			sqlBuffer.append("MSGPARAM"+i);
			sqlBuffer.append(",");
		}
		sqlBuffer.append("OperationType, MsgId");
		sqlBuffer.append(",t1.* from ");
		// tableCause goes straight after "where 1=1 ", so a non-blank value must start with its
		// own "and"; a blank one just closes the subquery.
		if(schemaName!=null && !schemaName.equals("")){
			sqlBuffer.append(" (select * from "+schemaName+".").append(tableName).append( " t1 where 1=1 ") ;
		}else{
			sqlBuffer.append(" (select * from ").append(tableName).append( " t1 where 1=1 ");
		}
		if(tableCause!=null && !tableCause.trim().equals("")){
			sqlBuffer.append(tableCause).append(")");
		}else{
			sqlBuffer.append(")");
		}
		sqlBuffer.append(" t1" +
		" right outer join ").append("BCG_MSG_DXP t2").append(" on ");
		int matchFiledNum=1;
		for(String matchFiled:matchFileds){
			// Each source column is cast with ::varchar so it compares as text with MsgParamk,
			// where k is the field's 1-based position.
			sqlBuffer.append("t1.").append(matchFiled).append("::varchar =  t2.").append("MsgParam").append(matchFiledNum).append(" ");
			matchFiledNum++;
			// With fields a and b and MSG_PARAM_NUM of at least 2, "and" is written after the
			// first condition only, giving "t1.a::varchar =  t2.MsgParam1  and t1.b::varchar =
			// t2.MsgParam2 ".
			if( matchFiledNum <= MSG_PARAM_NUM 
			&& matchFiledNum <= matchFileds.length){
				sqlBuffer.append(" and ");
			}
		}
		sqlBuffer.append(",BCG_MsgService_DXP t3");
		// Only messages of the service named schemaName_serviceName are read; Java concatenation
		// turns a null schemaName into the text "null".
		sqlBuffer.append(" where t2.").append("MsgServiceId").append(" = ")
		.append("t3.").append("MsgServiceId")
		.append(" and t3.").append("MsgServiceName")
		.append("='").append(schemaName+"_"+serviceName).append("'");
		if(neetOrder()){
			sqlBuffer.append(" order by ").append("MsgId").append(" asc ");
		}
		// The row cap is written last, after the optional order by.
		sqlBuffer.append(" limit ").append(fetchSize);
		logger.info(new StringBuilder("build trigger sql : [").append(sqlBuffer.toString()).append("]").toString());
		return sqlBuffer.toString();
	}

	@Override
	public String buildTimestampSelectSql(TimeStampCond cond, int fetchSize,
			String schemName) {
		StringBuilder sb=new StringBuilder();
		sb.append("select ");
		String[] fields=cond.getColFields();
		if(fields!=null && fields.length!=0){
			for(String feild:fields){
				// Bare column names get the t. prefix, while any entry holding a quote or " as "
				// is copied as written.
				if(feild.indexOf("'")==-1  && feild.indexOf(" as ")==-1){
					sb.append("t").append(".").append(feild).append(",");
				}else{
					sb.append(feild).append(",");
				}
			}
			// Removes the comma left after the last field.
			sb.replace(sb.length()-1, sb.length(), "");
		}else{
			sb.append(" t.*");
		}
		sb.append(" from ");
		if(schemName!=null && !schemName.equals("")){
			sb.append(schemName+".");
		}
		// The "where 1=1 " lets the getTcause text, which must begin with "and" when present, be
		// appended without checking for earlier conditions.
		sb.append(cond.getTableName()).append(" t").append(" where 1=1 ");
		sb.append(cond.getTcause());
		// Two ? placeholders, bound in order as the inclusive lower and upper timestamp bounds;
		// rows come back oldest first.
		sb.append(" and t.").append(cond.getTimeStampName()).append(">=").append("?");
		sb.append(" and t.").append(cond.getTimeStampName()).append("<=").append("?");
		sb.append(" order by t.").append(cond.getTimeStampName()).append(" asc ");
		return sb.toString();
	}

	@Override
	public String getMaxTimetampFromChildSelectSql(String childSelect,TimeStampCond cond,int fetchSize) {
		// The child select is aliased u, so it must expose a column under the timestamp name for
		// max(u.name) to resolve.
		return new StringBuilder("select max(u.").append(cond.getTimeStampName()).append(") from (")
		.append(childSelect).append(") u").toString();
	}

	@Override
	public long getTimeStampUnit() {
		return 0l;
	}

	@Override
	public boolean isFetchSizeSupported() {
		return false;
	}

	@Override
	public boolean supportsSetMaxRows() {
		return false;
	}

	@Override
	public String buildSignChunkSelectSql(String schemaName, String tableName,
			String[] colFiters, String talais, String tcause, String sign,
			int fetchSize) {
		StringBuffer sql= new StringBuffer();
		sql.append("select ");
		// Uses the same prefix rule as the timestamp query, but the last comma becomes a space and
		// the row cap is a trailing limit.
		if(colFiters!=null && colFiters.length!=0){
			for(String feild:colFiters){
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
		sql.append(" from ").append((schemaName!=null && !schemaName.equals(""))?schemaName+".":"").append(tableName).append(" ").append(talais).append(" where 1=1 ")
		.append(tcause).append(" limit ").append(fetchSize);
		logger.info(new StringBuilder("build signChunk sql : [").append(sql.toString()).append("]").toString());
		return sql.toString();
	}

}
