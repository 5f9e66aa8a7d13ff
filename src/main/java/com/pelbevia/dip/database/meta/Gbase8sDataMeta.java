/*
 * Builds Gbase 8s dialect SQL text for the sync jobs. The queries cover trigger-queue reads that
 * right-join a source table to BCG_MSG_DXP and BCG_MsgService_DXP, chunk reads, timestamp-window
 * reads and max-timestamp lookups. The trigger and chunk queries end with a trailing limit clause.
 * The flags tell callers that fetch size and setMaxRows can be used, while neetOrder() and
 * canUpdateCount() come from AbstractDataMeta. Each builder returns a new string and shares no
 * state except the logger.
 */
package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Gbase8sDataMeta extends AbstractDataMeta{
	
	/**
	 * Used by the trigger and chunk builders to log the SQL they produce.
	 */
	private static Logger logger = LoggerFactory.getLogger(Gbase8sDataMeta.class);

	@Override
	public String getDbType() {
		return "gbase8s";
	}
	@Override
	public String getMaxTimetampFromChildSelectSql(String childSelect, TimeStampCond cond,int fetchSize){
		return new StringBuilder("select max(u.")
			.append(cond.getTimeStampName())
			.append(") from (")
			.append(childSelect)
			.append(") u").toString();
	}
	@Override
	public long getTimeStampUnit(){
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
	public String buildTriggerSelectSql(String[] matchFileds, Map<String, String> colType, int sqlBuffSize,
			String schemaName, String tableName, int MSG_PARAM_NUM, String serviceName, int fetchSize,
			String tableCause) {
		// sqlBuffSize only presizes the buffer, and the text can grow past it.
		StringBuffer sqlBuffer = new StringBuffer(sqlBuffSize);
		sqlBuffer.append("select ");

		// select MSGPARAM1, MSGPARAM2,...
		int filedNum = matchFileds.length;
		// One MSGPARAMi column per match field, numbered from 1, so two fields give
		// "MSGPARAM1,MSGPARAM2," ahead of OperationType, MsgId.
		for(int i =1; i< filedNum+1;i++){
			sqlBuffer.append("MSGPARAM".concat(String.valueOf(i)));
			sqlBuffer.append(",");
		}
		sqlBuffer.append("OperationType, MsgId");

		// select MSGPARAM1,MSGPARAM2,...,t1.*
		sqlBuffer.append(",t1.* from ");
		// from (select * from tableName t1) t1
		if(schemaName!=null&&!schemaName.equals("")){
			sqlBuffer.append(" (select * from ")
			.append((new StringBuilder(schemaName)).append(".").toString())
			.append(tableName)
			.append(" t1 where 1=1 ");
		}else{
			sqlBuffer.append(" (select * from ")
			.append(tableName)
			.append(" t1 where 1=1 ");
		}
		// A null, empty or whitespace-only tableCause adds nothing, and either way the derived
		// table is closed here.
		if(tableCause!=null&&!tableCause.trim().equals("")){
			sqlBuffer.append(tableCause).append(")");
		}else{
			sqlBuffer.append(")");
		}
		sqlBuffer.append(" t1 right outer join BCG_MSG_DXP")
				 .append(" t2 on ");

		int matchFiledNum=1;
		for(String matchFiled : matchFileds){
			sqlBuffer.append((new StringBuilder("t1."))
					.append(matchFiled)
					.append(" = t2.")
					.append("MsgParam").append(matchFiledNum).append(" ")
					.toString());
			// The joiner is written only while the next index is within both MSG_PARAM_NUM and the
			// field count, so the last condition has no trailing " and "; fields {A,B} with
			// MSG_PARAM_NUM 5 give "t1.A = t2.MsgParam1  and t1.B = t2.MsgParam2 ".
			if(++matchFiledNum <= MSG_PARAM_NUM && matchFiledNum <= matchFileds.length){
				sqlBuffer.append(" and ");
			}
		}
		// , BCG_MsgService_DXP t3 where t2.MsgServiceId = t3.MsgServiceId and t3.MsgServiceName=schemaName_serviceName
		sqlBuffer.append(",BCG_MsgService_DXP t3")
				 .append(" where t2.")
				 .append("MsgServiceId")
				 .append(" = ")
				 .append("t3.")
				 .append("MsgServiceId")
				 .append(" and t3.")
				 .append("MsgServiceName")
				 .append("='")
				 .append((new StringBuilder(String.valueOf(schemaName)))
						 .append("_")
						 .append(serviceName)
						 .append("'")
						 .toString()
						);
		// The service filter above compares MsgServiceName with schemaName + "_" + serviceName,
		// and String.valueOf turns a null schema into the text null; ordering by MsgId is added
		// only when neetOrder() is true.
		if(neetOrder()){
			sqlBuffer.append(" order by ")
					 .append("MsgId")
					 .append(" asc ");
		}
		// The limit follows any order by, so with ordering the fetchSize lowest MsgIds are taken.
		sqlBuffer.append(" limit ").append(fetchSize);
		logger.info((new StringBuilder("build trigger sql : [")).append(sqlBuffer.toString()).append("]").toString());
		return sqlBuffer.toString();
	}
	@Override
	public String buildSignChunkSelectSql(String schemaName, String tableName, String[] colFiters, String talais,
										  String tcause, String sign, int fetchSize) {
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		// With no column filters every column of alias talais is selected.
		if(colFiters==null||colFiters.length==0){
			sql.append(talais).append(".").append("* ");
		}else{
			for(String feild:colFiters){
				// A field with no quote and no " as " is treated as a bare column and prefixed
				// with talais, and anything else is copied unchanged; talais "a" with {"id","'x'
				// as k"} gives "a.id,'x' as k,".
				if(feild.indexOf("'")==-1&&feild.indexOf(" as ")==-1){
					sql.append(talais).append(".").append(feild).append(",");
				}else{
					sql.append(feild).append(",");
				}
			}
			// Turns the final comma into a space.
			sql.replace(sql.length() - 1, sql.length(), " ");
			colFiters=null;
		}
		sql.append(" from ");
		if(schemaName!=null&&!schemaName.equals("")){
			sql.append(new StringBuilder(schemaName).append(".").toString());
		}
		// tcause is appended unchanged after "where 1=1", and the limit then closes the statement.
		sql.append(tableName)
		.append(" ").append(talais)
		.append(" where 1=1 ")
		.append(tcause)
		.append(" limit "+fetchSize);
		logger.info(new StringBuilder("build signChunk sql : [").append(sql.toString()).append("]").toString());
		return sql.toString();
	}
	@Override
	public String buildTimestampSelectSql(TimeStampCond cond,int fetchSize,String schemaName){
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		String[] fields = cond.getColFields();
		if(fields==null||fields.length==0){
			sb.append(" t").append(".*");
		}else{
			for(String feild:fields){
				if(feild.indexOf("'")==-1&&feild.indexOf(" as ")==-1){
					sb.append("t").append(".").append(feild).append(",");
				}else{
					sb.append(feild).append(",");
				}
			}
			// drop the trailing comma
			sb.replace(sb.length() - 1, sb.length(), "");
		}
		sb.append(" from ");
		if(schemaName!=null&&!schemaName.equals("")){
			sb.append(new StringBuilder(schemaName).append(".").toString());
		}
		sb.append(cond.getTableName())
		.append(" t where 1=1 ");
		// getTcause() is appended as is, before the two timestamp bounds.
		sb.append(cond.getTcause());
		sb.append(" and t")
		.append(".").append(cond.getTimeStampName())
		.append(">=").append("?")
		.append(" and t")
		.append(".").append(cond.getTimeStampName())
		.append("<=").append("?");
		sb.append(" order by t").append(".").append(cond.getTimeStampName()).append(" asc ");
		return sb.toString();
	}

}
