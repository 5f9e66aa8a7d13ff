/*
 * Default base for database-specific SQL builders. The three build methods return null unless a
 * subclass overrides them, and canUpdateCount defaults to true. neetOrder reads the boolean
 * tongdxp.order from the system configuration, false when unset, so that subclasses can decide
 * whether to add an order by.
 */
package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

import java.util.Map;

public abstract class AbstractDataMeta implements IDataBaseMeta {
	@Override
	public String buildSignChunkSelectSql(String SchemaName, String tableName, String[] colFiters, String talays,
			String tcause, String sign, int fetchSize) {
		return null;
	}

	@Override
	public String buildTimestampSelectSql(TimeStampCond cond, int fetchSize, String schemaName) {
		return null;
	}

	@Override
	public String buildTriggerSelectSql(String[] matchFileds, Map<String, String> colType, int sqlBuffSize, String schemaName,
			String tableName, int MSG_PARAM_NUM, String serviceName, int fetchSize, String tableCause) {
		return null;
	}
	
	public boolean neetOrder(){
		return MngAgent.getSysConfiger().getBoolean("tongdxp.order", false);
	}

	@Override
	public boolean canUpdateCount() {
		return true;
	}
}
