/*
 * Builds KingBase SQL text for the scheduler's change-capture reads. One query joins a business
 * table to the BCG_MSG_DXP message rows of one service. Another reads a chunk filtered by a caller
 * clause. A third reads a timestamp window through two bind placeholders, and
 * getMaxTimetampFromChildSelectSql can wrap it to get its highest timestamp. Row caps are written
 * as "Top n" right after select. Each builder only joins strings, so clauses such as tableCause
 * and tcause enter the SQL exactly as given.
 */
package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

import java.util.Map;

public class KingBaseDatabaseMeta extends AbstractDataMeta {

	@Override
	public String getMaxTimetampFromChildSelectSql(String childSelect, TimeStampCond cond, int fetchSize) {
		return new StringBuilder("select max(u.").append(cond.getTimeStampName()).append(") from (")
				.append(childSelect).append(") u").toString();
	}

	@Override
	public long getTimeStampUnit() {
		return 1l;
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
		return "KingBase";
	}

	@Override
	public String buildTriggerSelectSql(String[] matchFileds, Map<String, String> colType, int sqlBuffSize,
			String schemaName, String tableName, int MSG_PARAM_NUM, String serviceName, int fetchSize,String tableCause) {
		// The buffer is presized to sqlBuffSize, and the cap goes before the column list, so
		// fetchSize 500 starts the text with "select Top 500 ".
		StringBuffer sqlBuffer = new StringBuffer(sqlBuffSize);
				sqlBuffer.append(new StringBuilder("select ").append("Top ").append(fetchSize).append(" ").toString());
		int filedNum = matchFileds.length;
		// Emits MSGPARAM1 up to MSGPARAMn, one for each match field, ahead of OperationType, MsgId
		// and every business column.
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
            
			// tableCause is pasted right after "where 1=1" with no separator, so it must carry its
			// own leading " and ...". A null or blank clause just closes the subquery.
			if(tableCause!=null && !tableCause.trim().equals("")){
				sqlBuffer.append(tableCause).append(")");
			}else{
				sqlBuffer.append(")");	
			}
		
		sqlBuffer.append(" t1 right outer join BCG_MSG_DXP").append(" t2 on ");
		int matchFiledNum = 1;
		// Pairs the i-th match field with MsgParam i. With fields A and B and MSG_PARAM_NUM 5,
		// this gives "t1.A = t2.MsgParam1  and t1.B = t2.MsgParam2 ", because " and " is added
		// only while the next index is within both MSG_PARAM_NUM and the field count.
		for (String matchFiled : matchFileds) {
			sqlBuffer.append(new StringBuilder("t1.").append(matchFiled).append(" = t2.").append("MsgParam").append(matchFiledNum).append(" ").toString());
			matchFiledNum++;
			
			if (matchFiledNum <= MSG_PARAM_NUM && matchFiledNum<=matchFileds.length) {
				sqlBuffer.append(" and ");
			}
		}
		sqlBuffer.append(",BCG_MsgService_DXP t3");
		
		// Keeps only the service named schemaName + "_" + serviceName. String.valueOf turns a null
		// schemaName into "null", so that case gives "null_" + serviceName.
		sqlBuffer.append(" where t2.").append("MsgServiceId").append(" = ")
				.append("t3.").append("MsgServiceId")
				.append(" and t3.").append("MsgServiceName")
				.append("='").append(new StringBuilder(String.valueOf(schemaName)).append("_").append(serviceName).append("'").toString());
		if(neetOrder()){
			sqlBuffer.append(" order by ").append("MsgId").append(" asc ");
		}
		return sqlBuffer.toString();
	}


	@Override
	public String buildSignChunkSelectSql(String schemaName,String tableName,String[] colFiters,String talais, String tcause, String sign, int fetchSize){
		StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("Top ").append(fetchSize).append(" ");
        if(colFiters!=null && colFiters.length !=0){
            
			for(String feild:colFiters){
				// A field containing a quote or " as " is treated as a ready-made expression and
				// left as is. Other fields get the table alias prefix.
				if(feild.indexOf("'")==-1&&feild.indexOf(" as ")==-1){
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
            sql.append(new StringBuilder(schemaName).append(".").toString());
		}
		sql.append(tableName).append(" ").append(talais).append(" where 1=1 ").append(tcause);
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
		// Both bounds are inclusive. The caller binds the lower bound first and the upper bound
		// second, and rows come back in ascending timestamp order.
		sb.append(cond.getTimeStampName()).append(">=").append("?");
		sb.append(" and t.");
		sb.append(cond.getTimeStampName()).append("<=").append("?");
		sb.append(" order by t.").append(cond.getTimeStampName()).append(" asc ");
		return sb.toString();
	   }
      
	   @Override
	public boolean canUpdateCount(){
		return false;
	}
}
