/*
 * Builds DB2 query text for three cases: reading a table joined to message records, fetching rows
 * in chunks, and selecting rows in a timestamp window. Each builder concatenates names, conditions
 * and counts into one string, and row caps use DB2's trailing fetch first n rows only clause. The
 * remaining overrides report capabilities: fetch size is supported, setMaxRows is not, the
 * timestamp unit is 1 and row counts cannot be updated.
 */
package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DB2DatabaseMeta extends AbstractDataMeta {

	private static Logger logger = LoggerFactory.getLogger(DB2DatabaseMeta.class);
	
	@Override
	public String getDbType() {
		return "db2";
	}

	@Override
	public boolean isFetchSizeSupported() {
		return true;
	}

	@Override
	public boolean supportsSetMaxRows() {
		return false;
	}

	/**
	 * Example: fields {ID, CODE}, schema S, table T, service svc, fetchSize 100, no extra clause
	 * and no ordering give select MSGPARAM1,MSGPARAM2,OperationType, MsgId,t1.* from (select *
	 * from S.T t1 where 1=1 ) t1 right outer join BCG_MSG_DXP t2 on t1.ID = t2.MsgParam1 and
	 * t1.CODE = t2.MsgParam2 ,BCG_MsgService_DXP t3 where t2.MsgServiceId = t3.MsgServiceId and
	 * t3.MsgServiceName='S_svc' fetch first 100 rows only.
	 */
	@Override
	public String buildTriggerSelectSql(String[] matchFileds, Map<String, String> colType, int sqlBuffSize, String schemaName,
			String tableName, int MSG_PARAM_NUM, String serviceName, int fetchSize, String tableCause) {
		StringBuffer sqlBuffer = new StringBuffer(sqlBuffSize);
		sqlBuffer.append("select ");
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
		// tableCause follows where 1=1 directly, so it must begin with a connector such as and;
		// either branch closes the subquery.
		if(tableCause != null && !tableCause.trim().equals("")){
			
			sqlBuffer.append(tableCause).append(")");
			
		}else{
			
			sqlBuffer.append(")");
			
		}
		// The right outer join keeps every message row and leaves t1 columns null where no table
		// row matches.
		sqlBuffer.append(" t1 right outer join " + "BCG_MSG_DXP" + " t2 on ");
		int matchFiledNum = 1;
		for(String matchFiled : matchFileds){
			sqlBuffer.append( "t1."+matchFiled +" = t2." + "MsgParam" + matchFiledNum + " ");
			matchFiledNum++;
			// With 2 fields and MSG_PARAM_NUM 5, the counter is 2 after the first condition, so
			// and is added; after the second it is 3, above the field count, so nothing is added.
			if(matchFiledNum <= MSG_PARAM_NUM && matchFiledNum <= matchFileds.length){
				sqlBuffer.append(" and ");
			}
		}
		sqlBuffer.append(","+"BCG_MsgService_DXP"+" t3");
		// The service name is matched as schema, underscore, service; a null schema gives the text
		// null followed by _ and the service.
		sqlBuffer.append(" where t2." + "MsgServiceId" + " = " + "t3." + "MsgServiceId" + " and " +
				"t3." + "MsgServiceName" + "='" + schemaName + "_" + serviceName + "'");
		
		if(neetOrder()){
			sqlBuffer.append(" order by ").append("MsgId").append(" asc ");
		}
		
		sqlBuffer.append(" fetch first "+fetchSize+" rows only "); 
		logger.info("build trigger sql : [" + sqlBuffer.toString() + "]");
		return sqlBuffer.toString();
	}

	@Override
	public String buildSignChunkSelectSql(String schemaName, String tableName,
			String[] colFiters, String talais, String tcause,
			String sign, int fetchSize) {
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		
		if(colFiters == null || colFiters.length == 0){
			sql.append(talais).append(".* ");
		}else{			
			for(String feild : colFiters){
				// Entries that contain a quote or the word as between spaces are treated as
				// expressions and copied verbatim; every other entry gets the alias prefix.
				if(feild.indexOf("'") != -1 || feild.indexOf(" as ") != -1){
					sql.append(feild).append(",");
				}else{
					sql.append(talais).append(".").append(feild).append(",");
				}
			}
			// Swaps the trailing comma for a space; for example, {a, 'x' as k} with alias t gives
			// t.a,'x' as k followed by a space.
			sql.replace(sql.length()-1, sql.length(), " ");
			colFiters = null;
		}
		
		sql.append(" from ");
		if(schemaName != null && !schemaName.equals("")){
			sql.append(schemaName + ".");
		}
		sql.append(tableName).append(" ").append(talais).append(" where 1=1 ");
		sql.append(tcause);
		sql.append(" fetch first "+fetchSize+" rows only "); 
		logger.info("build signChunk sql : [" + sql.toString() + "]");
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
			sb.replace(sb.length()-1, sb.length(), "");
		}
		
		sb.append(" from ");
		if(schemaName != null && !schemaName.equals("")){
			sb.append(schemaName + ".");
		}
		sb.append(cond.getTableName()).append(" t where 1=1 ");
		sb.append(cond.getTcause());
		// Both bounds are inclusive, and the caller binds the two placeholders, lower bound first.
		sb.append(" and t.").append(cond.getTimeStampName()).append(">=").append("?");
		sb.append(" and t.").append(cond.getTimeStampName()).append("<=").append("?");
		sb.append(" order by t.").append(cond.getTimeStampName()).append(" asc ");
		return sb.toString();
	}

	@Override
	public String getMaxTimetampFromChildSelectSql(String childSelect, TimeStampCond tscond, int fetchSize) {
		// Wraps the child select as subquery u and takes the maximum of its timestamp column.
		return "select max(u." + tscond.getTimeStampName() + ") from ("+childSelect + ") u";
	}

	@Override
	public long getTimeStampUnit() {
		return 1;
	}
	@Override
	public boolean canUpdateCount() {
		return false;
	}
}
