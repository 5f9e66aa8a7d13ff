package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

import java.util.Map;

/**
 * Builds Informix-dialect SQL text. The trigger and chunk queries are capped with "Top N" directly
 * after select, and the timestamp-range and max-timestamp queries carry no cap. The flags report
 * that fetch size and setMaxRows are usable but update counts are not. MsgId ordering follows
 * neetOrder() from AbstractDataMeta, and the builders log nothing.
 */
public class InfomixDataMeta extends AbstractDataMeta{

	@Override
	public String getDbType() {
		return "informix";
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
		
		StringBuffer sqlBuffer = new StringBuffer(sqlBuffSize);
		sqlBuffer.append("select ");
		// The cap comes first, so fetchSize 50 gives "select Top 50 " before the MSGPARAM columns.
		sqlBuffer.append("Top ").append(fetchSize+" ");
		
		// select MSGPARAM1, MSGPARAM2
		int filedNum = matchFileds.length;
		// Adds one MSGPARAMi column per match field, numbered from 1.
		for(int i =1; i< filedNum+1;i++){
			sqlBuffer.append("MSGPARAM".concat(String.valueOf(i)));
			sqlBuffer.append(",");
		}
		
		sqlBuffer.append("OperationType, MsgId");
		
		// select MSGPARAM1,MSGPARAM2,...,t1.*
		sqlBuffer.append(",t1.* from ");
		
		// "where 1=1" inside derived table t1 lets tableCause be appended verbatim.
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
		// Only a non-blank tableCause is added, and the derived table is closed in both branches.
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
			// Conditions are joined with " and " only while the next index is within both
			// MSG_PARAM_NUM and the field count, which leaves no dangling " and " after the last
			// one.
			if(++matchFiledNum <= MSG_PARAM_NUM && matchFiledNum <= matchFileds.length){
				sqlBuffer.append(" and ");
			}
		}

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
		// The MsgServiceName compared above is schemaName + "_" + serviceName, and a null schema
		// yields null; ascending MsgId order applies only when neetOrder() is true.
		if(neetOrder()){
			sqlBuffer.append(" order by ")
					 .append("MsgId")
					 .append(" asc ");
		}

		return sqlBuffer.toString();
	}
	@Override
	public String buildSignChunkSelectSql(String schemaName, String tableName, String[] colFiters, String talais,
			String tcause, String sign, int fetchSize) {
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		// Same "Top N" cap, placed before the column list.
		sql.append("Top ").append(fetchSize+" ");
		if(colFiters==null||colFiters.length==0){
			sql.append(talais).append(".").append("* ");
		}else{
			for(String feild:colFiters){
				// Plain names are prefixed with talais, while entries with a quote or " as " pass
				// through; talais "a" with {"id"} gives "a.id ".
				if(feild.indexOf("'")==-1&&feild.indexOf(" as ")==-1){
					sql.append(talais).append(".").append(feild).append(",");
				}else{
					sql.append(feild).append(",");
				}
			}
			// Replaces the last comma with a space.
			sql.replace(sql.length() - 1, sql.length(), " ");
			colFiters=null;
		}
		sql.append(" from ");
		if(schemaName!=null&&!schemaName.equals("")){
			sql.append(new StringBuilder(schemaName).append(".").toString());
		}
		// tcause ends the statement, since the cap is already in the select list.
		sql.append(tableName)
		.append(" ").append(talais)
		.append(" where 1=1 ")
		.append(tcause);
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
		sb.append(cond.getTcause());
		sb.append(" and t")
		.append(".").append(cond.getTimeStampName())
		.append(">=").append("?")
		.append(" and t")
		.append(".").append(cond.getTimeStampName())
		.append("<=").append("?");
		sb.append(" order by t")
			.append(".").append(cond.getTimeStampName()).append(" asc ");
		return sb.toString();
	}
	@Override
	public boolean canUpdateCount() {
		return false;
	}
}
