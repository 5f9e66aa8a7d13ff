/*
 * Contract each database dialect implements. Callers get dialect-specific SQL text for chunked,
 * timestamp-range, max-timestamp and trigger-queue reads. Flags tell them whether fetch size,
 * setMaxRows and update counts can be used, and a type string identifies the dialect.
 */
package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

import java.util.Map;

public interface IDataBaseMeta{
	/**
	 * 构建分片查询语句
	 */
	String buildSignChunkSelectSql(String schemaName, String tableName, String[] colFiters, String talais,
                                   String tcause, String sign, int fetchSize);

	/**
	 * 构建根据时间戳增量查询语句
	 */
	String buildTimestampSelectSql(TimeStampCond cond, int fetchSize, String schemaName);

	/**
	 * 构建从子查询中获取最大时间戳的语句
	 */
	String getMaxTimetampFromChildSelectSql(String childSelect, TimeStampCond cond, int fetchSize);

	/**
	 * 获取时间戳单位
	 */
	long getTimeStampUnit();

	/**
	 * 构建触发器查询语句
	 */
	String buildTriggerSelectSql(String[] matchFileds, Map<String, String> colType, int sqlBuffSize,
                                 String schemaName, String tableName, int MSG_PARAM_NUM, String serviceName,
                                 int fetchSize, String tableCause);

	/**
	 * 是否支持fetchsize
	 */
	boolean isFetchSizeSupported();

	/**
	 * 是否支持setMaxRows
	 */
	boolean supportsSetMaxRows();

	/**
	 * 是否可以获取更新行数
	 */
	boolean canUpdateCount();

	/**
	 * 获取数据库类型标识
	 */
	String getDbType();
	
}
